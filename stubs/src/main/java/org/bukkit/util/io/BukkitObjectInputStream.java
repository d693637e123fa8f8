// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Reads objects written by BukkitObjectOutputStream; hands on to Java's object streams. */
public class BukkitObjectInputStream extends ObjectInputStream {
    /**
     * Reads no Bukkit serialization wrappers.
     */
    public BukkitObjectInputStream(InputStream in) throws IOException { super(in); }
}
