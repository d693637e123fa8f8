// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit;

public final class NamespacedKey implements java.io.Serializable {
    private final String namespace;
    private final String key;

    /**
     * No check of the characters and no equals or hashCode, unlike Bukkit, whose keys are
     * validated and compare by value.
     */
    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public String getKey() { return key; }
}
