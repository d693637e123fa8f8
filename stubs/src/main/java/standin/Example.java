// Stand-in (stubs/): plays the host's part for one short example run of a plug-in jar; it is not
// a Minecraft server.
package standin;

import java.io.File;
import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Usage: java -jar bukkit-stand-in.jar PLUGIN.jar [PLUGINS_FOLDER]
 * <p>
 * Loads the plug-in as a server does and enables it. Player Alex (not op) places two chests with a
 * wall sign each, writes "[asc]"/"input" and "[asc]"/"target", right-clicks the target sign holding
 * a diamond, and puts diamonds and cobblestone into the input chest. The clock then runs for two
 * seconds; what both chests hold, both signs and Alex's messages are printed, and the plug-in is
 * disabled.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar bukkit-stand-in.jar PLUGIN.jar [PLUGINS_FOLDER]");
            System.exit(2);
        }
        Server server = new Server();
        World world = server.createWorld("world");
        JavaPlugin plugin = server.loadPlugin(new File(args[0]), new File(args.length > 1 ? args[1] : "plugins"));
        Player alex = server.join("Alex");

        Block inputChest = placeChestWithSign(world, 0, 0);
        Block targetChest = placeChestWithSign(world, 4, 0);
        Block inputSign = inputChest.getRelative(BlockFace.SOUTH);
        Block targetSign = targetChest.getRelative(BlockFace.SOUTH);
        alex.editSign(inputSign, "[asc]", "input");
        alex.editSign(targetSign, "[asc]", "target");
        alex.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND));
        alex.rightClick(targetSign);
        alex.getInventory().setItemInMainHand(null);
        ((Chest) inputChest.getState()).getInventory()
                .addItem(new ItemStack(Material.DIAMOND, 10), new ItemStack(Material.COBBLESTONE, 32));

        server.tick(40);

        print("Input chest", inputChest, inputSign);
        print("Target chest", targetChest, targetSign);
        System.out.println("Messages to Alex:");
        alex.getMessages().forEach(m -> System.out.println("  " + ChatColor.stripColor(m)));
        server.disablePlugin(plugin);
        server.shutdown();
    }

    /** Places a chest at (x, 64, z) and a wall sign south of it, facing away from it. */
    public static Block placeChestWithSign(World world, int x, int z) {
        Block chest = world.getBlockAt(x, 64, z);
        chest.setType(Material.CHEST);
        Block sign = chest.getRelative(BlockFace.SOUTH);
        sign.setType(Material.OAK_WALL_SIGN);
        WallSign data = (WallSign) sign.getBlockData();
        data.setFacing(BlockFace.SOUTH);
        sign.setBlockData(data);
        return chest;
    }

    private static void print(String label, Block chest, Block signBlock) {
        Inventory inventory = ((Chest) chest.getState()).getInventory();
        System.out.println(label + " at " + chest.getX() + ", " + chest.getY() + ", " + chest.getZ() + " holds: "
                + Arrays.toString(Arrays.stream(inventory.getContents()).filter(i -> i != null).toArray()));
        Sign sign = (Sign) signBlock.getState();
        System.out.println("  sign: " + String.join(" | ", Arrays.stream(sign.getLines()).map(ChatColor::stripColor).toList()));
    }
}
