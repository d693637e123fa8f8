// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Writes objects such as item stacks; hands on to Java's object streams. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    /**
     * Unlike Bukkit, no ConfigurationSerializable wrapping.
     */
    public BukkitObjectOutputStream(OutputStream out) throws IOException { super(out); }
}
