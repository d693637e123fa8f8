// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.profile;

import java.io.Serializable;
import java.util.UUID;

/** A player's profile: id, name and skin textures. */
public class PlayerProfile implements Serializable {
    private final UUID uniqueId;
    private final String name;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    /**
     * Bukkit's textures are live; here edits need setTextures.
     */
    public PlayerTextures getTextures() { return textures.copy(); }

    public void setTextures(PlayerTextures textures) { this.textures = textures.copy(); }
}
