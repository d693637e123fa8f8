// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.block;

/** A sign's four lines as read by getState(); update() writes changed lines back to the block. */
public class Sign extends BlockState {
    private final String[] lines;

    public Sign(Block block) {
        super(block);
        this.lines = block.lines();
    }

    public String getLine(int index) { return lines[index]; }

    public void setLine(int index, String line) { lines[index] = line == null ? "" : line; }

    public String[] getLines() { return lines.clone(); }

    @Override
    public boolean update() { return block.writeLines(lines); }
}
