// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

/** The meta of a player head, which may show the skin of a profile. */
public class SkullMeta extends ItemMeta {
    private PlayerProfile ownerProfile;

    public void setOwnerProfile(PlayerProfile profile) { this.ownerProfile = profile; }
}
