package com.velvator.autosortchest;
import java.util.List;
import java.util.UUID;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Turns "[asc]" signs on chests into trash, rest, input or target chests. Chest data goes to MySQL
 * when that is enabled and a manager exists, and to playerData otherwise.
 */
public class Main extends JavaPlugin implements Listener, CommandExecutor {

    private TrashChestManager trashChestManager; // For trash chests
    private FileConfiguration playerData;
    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;
    /**
     * When this is null, no world is blocked.
     */
    private List<String> worldBlacklist; // Blacklisted worlds for sign creation

    // Whether chest limits are checked
    private boolean chestLimitsEnabled = true;

    /**
     * HIGHEST priority with ignoreCancelled means this runs after lower-priority listeners and
     * never sees a sign they already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        org.bukkit.block.Block signBlock = event.getBlock();
        String[] lines = event.getLines();
        org.bukkit.World world = player.getWorld();

        // Check if world is blacklisted for sign creation
        if (worldBlacklist != null && worldBlacklist.contains(world.getName())) {
            // This cancels every sign in a listed world, not only "[asc]" signs.
            event.setCancelled(true);
            player.sendMessage(getMessage("world-blacklisted"));
            return;
        }

        // Security check - if the sign contains [asc] but player doesn't have permission, cancel it
        if (lines.length >= 2 && lines[0].equalsIgnoreCase("[asc]")) {
            if (!player.hasPermission("autosortchest.use")) {
                event.setCancelled(true);
                player.sendMessage(getMessage("no-permission"));
                return;
            }
        }

        // Trash chest flow
        if (lines.length >= 2 && lines[0].equalsIgnoreCase("[asc]") && isMuell(lines[1])) {

            // Allow the event to pass through first, then modify
            event.setCancelled(false);
            org.bukkit.block.Block chestBlock = null;

            // Try to get the chest the sign is placed on
            if (signBlock.getBlockData() instanceof org.bukkit.block.data.type.WallSign wallSign) {
                // A wall sign faces away from the block it hangs on, so the opposite face gives
                // the supporting block. Standing signs never match and end with the no-chest
                // message.
                org.bukkit.block.BlockFace attachedFace = wallSign.getFacing().getOppositeFace();
                org.bukkit.block.Block attachedBlock = signBlock.getRelative(attachedFace);
                if (attachedBlock.getState() instanceof org.bukkit.block.Chest) {
                    chestBlock = attachedBlock;
                }
            }

            // The event is left uncancelled here, so the sign keeps the text the player typed and
            // no chest is registered.
            if (chestBlock == null) {
                player.sendMessage(getMessage("no-chest-near-sign"));
                return;
            }

            // A trash sign is refused only when both the input and the target limit are 0. A
            // nonzero input limit alone lets it through.
            if (chestLimitsEnabled && getChestLimitForPlayer(player, "input") == 0) {
                // Check if player has any limit for target chests (Muell is a target)
                if (getChestLimitForPlayer(player, "target") == 0) {
                    player.sendMessage(getMessage("limit-no-permission"));
                    event.setCancelled(true);
                    return;
                }
            }

            // Format the sign
            if (isCleanSignMode()) {
                // In clean mode the first line holds the owner's name instead of "[asc]", and a
                // dark gray type marker on the last line carries the chest type.
                event.setLine(0, getCleanSignColor("trash", "line1") + player.getName());
                event.setLine(1, getCleanSignColor("trash", "line2") + getSignLabel("trash_clean"));
                event.setLine(2, "");
                event.setLine(3, "§8[asc:trash]");
            } else {
                event.setLine(0, getSignColor("trash", "line1") + "[asc]");
                event.setLine(1, getSignColor("trash", "line2") + lines[1]);
                event.setLine(2, "");
                event.setLine(3, getSignColor("trash", "line4") + player.getName());
            }

            // Register the trash chest
            trashChestManager.setTrashChestLocation(playerUUID, chestBlock.getLocation());

            player.sendMessage(getMessage("trash-chest-set"));
            player.sendMessage(getMessage("trash-chest-hint"));

            return;
        }

        // Rest chest flow
        if (lines.length >= 2 && lines[0].equalsIgnoreCase("[asc]") && lines[1].equalsIgnoreCase("rest")) {

            // Allow the event to pass through first, then modify
            event.setCancelled(false);
            org.bukkit.block.Block chestBlock = null;

            // Try to get the chest the sign is placed on
            if (signBlock.getBlockData() instanceof org.bukkit.block.data.type.WallSign wallSign) {
                org.bukkit.block.BlockFace attachedFace = wallSign.getFacing().getOppositeFace();
                org.bukkit.block.Block attachedBlock = signBlock.getRelative(attachedFace);
                if (attachedBlock.getState() instanceof org.bukkit.block.Chest) {
                    chestBlock = attachedBlock;
                }
            }

            if (chestBlock == null) {
                player.sendMessage(getMessage("no-chest-near-sign"));
                return;
            }

            // Check rest chest limit (if enabled)
            if (chestLimitsEnabled) {
                int maxRest = getChestLimitForPlayer(player, "rest");
                int currentRest = 0;
                org.bukkit.block.Block finalChestBlockRest = chestBlock;
                boolean alreadyRest = false;

                if (mysqlEnabled && mysqlManager != null) {
                    currentRest = mysqlManager.countRestChests(playerUUID.toString());
                    // A slot index of 0 or higher means this location is already one of the
                    // player's rest chests.
                    alreadyRest = mysqlManager.getRestSlotForLocation(playerUUID.toString(),
                            finalChestBlockRest.getWorld().getName(), finalChestBlockRest.getX(), finalChestBlockRest.getY(), finalChestBlockRest.getZ()) >= 0;
                } else {
                    String basePath = "players." + playerUUID + ".rest-chests";
                    if (playerData.contains(basePath)) {
                        // Each key under rest-chests is one slot holding world, x, y and z. A
                        // match on all four means the chest is already registered.
                        for (String slotKey : playerData.getConfigurationSection(basePath).getKeys(false)) {
                            String rPath = basePath + "." + slotKey;
                            if (finalChestBlockRest.getWorld().getName().equals(playerData.getString(rPath + ".world"))
                                    && finalChestBlockRest.getX() == playerData.getInt(rPath + ".x")
                                    && finalChestBlockRest.getY() == playerData.getInt(rPath + ".y")
                                    && finalChestBlockRest.getZ() == playerData.getInt(rPath + ".z")) {
                                alreadyRest = true;
                                break;
                            }
                        }
                        if (!alreadyRest) {
                            // The count is only taken when the chest is new. Otherwise it stays 0
                            // and is not used.
                            currentRest = playerData.getConfigurationSection(basePath).getKeys(false).size();
                        }
                    }
                    // An older single rest-chest entry with no slot section counts as one chest.
                    // For example, with maxRest 1 and only that entry present, a new rest sign is
                    // refused.
                    if (!alreadyRest && currentRest == 0 && playerData.contains("players." + playerUUID + ".rest-chest")) {
                        currentRest = 1;
                    }
                }

                // A chest that is already registered as rest skips the limit, so a sign can be
                // replaced at the limit. With maxRest 2 and two slots stored, the sign is allowed
                // only if one of those slots is this chest.
                if (!alreadyRest && currentRest >= maxRest) {
                    player.sendMessage(getMessage("limit-rest-reached").replace("%max%", String.valueOf(maxRest)));
                    event.setCancelled(true);
                    return;
                }
            }

            // Format the rest chest sign (always private, no public functionality)
            if (isCleanSignMode()) {
                event.setLine(0, getCleanSignColor("rest", "line1") + player.getName());
                event.setLine(1, getCleanSignColor("rest", "line2") + "Rest");
                event.setLine(2, getCleanSignColor("rest", "line3") + getSignLabel("private"));
                event.setLine(3, "§8[asc:rest]");
            } else {
                event.setLine(0, getSignColor("rest", "line1") + "[asc]");
                event.setLine(1, getSignColor("rest", "line2") + "rest");
                event.setLine(3, getSignColor("rest", "line4") + player.getName());
            }

            // Register the rest chest
            setRestChestLocation(playerUUID, chestBlock.getLocation());

            player.sendMessage(getMessage("rest-chest-set"));
            return;
        }

        // Input chest flow
        if (lines.length >= 2 && lines[0].equalsIgnoreCase("[asc]") && lines[1].equalsIgnoreCase("input")) {

            // Allow the event to pass through first, then modify
            event.setCancelled(false);
            org.bukkit.block.Block chestBlock = null;

            // Try to get the chest the sign is placed on
            if (signBlock.getBlockData() instanceof org.bukkit.block.data.type.WallSign wallSign) {
                org.bukkit.block.BlockFace attachedFace = wallSign.getFacing().getOppositeFace();
                org.bukkit.block.Block attachedBlock = signBlock.getRelative(attachedFace);
                if (attachedBlock.getState() instanceof org.bukkit.block.Chest) {
                    chestBlock = attachedBlock;
                }
            }

            if (chestBlock == null) {
                player.sendMessage(getMessage("no-chest-near-sign"));
                return;
            }

            // Check input chest limit (if enabled)
            if (chestLimitsEnabled) {
                int maxInput = getChestLimitForPlayer(player, "input");
                int currentInput = 0;

                if (mysqlEnabled && mysqlManager != null) {
                    currentInput = mysqlManager.getInputChests(playerUUID.toString()).size();
                } else {
                    String basePath = "players." + playerUUID + ".input-chests";
                    if (playerData.contains(basePath)) {
                        currentInput = playerData.getConfigurationSection(basePath).getKeys(false).size();
                    }
                }

                org.bukkit.block.Block finalChestBlock = chestBlock;
                boolean alreadyInput = false;
                if (mysqlEnabled && mysqlManager != null) {
                    // Entries with no world are skipped, so they never count as a match.
                    alreadyInput = mysqlManager.getInputChests(playerUUID.toString()).stream().anyMatch(c -> {
                        String cWorld = c.get("world");
                        return cWorld != null && cWorld.equals(finalChestBlock.getWorld().getName())
                                && (int)c.get("x") == finalChestBlock.getX()
                                && (int)c.get("y") == finalChestBlock.getY()
                                && (int)c.get("z") == finalChestBlock.getZ();
                    });
                } else {
                    String basePath = "players." + playerUUID + ".input-chests";
                    if (playerData.contains(basePath)) {
                        for (String chestId : playerData.getConfigurationSection(basePath).getKeys(false)) {
                            String p = basePath + "." + chestId;
                            if (finalChestBlock.getWorld().getName().equals(playerData.getString(p + ".world"))
                                    && finalChestBlock.getX() == playerData.getInt(p + ".x")
                                    && finalChestBlock.getY() == playerData.getInt(p + ".y")
                                    && finalChestBlock.getZ() == playerData.getInt(p + ".z")) {
                                alreadyInput = true;
                                break;
                            }
                        }
                    }
                }

                // Like the rest check, an input chest already stored at this location is never
                // blocked. With maxInput 3 and three stored, only a fourth new location is
                // refused.
                if (!alreadyInput && currentInput >= maxInput) {
                    player.sendMessage(getMessage("limit-input-reached").replace("%max%", String.valueOf(maxInput)));
                    event.setCancelled(true);
                    return;
                }
            }

            // Check if this is a public chest by looking for [public] in line 3
            boolean isPublic = false;
            // The match ignores case and colour codes and may sit anywhere on the fourth line, so
            // "Steve [PUBLIC]" counts as public.
            if (lines.length >= 4 && lines[3] != null) {
                String line3Stripped = org.bukkit.ChatColor.stripColor(lines[3]).toLowerCase();
                if (line3Stripped.contains("[public]")) {
                    isPublic = true;
                }
            }

            // Format the input chest sign (public or private based on [public] in line 3)
            if (isCleanSignMode()) {
                event.setLine(0, getCleanSignColor("input", "line1") + player.getName());
                event.setLine(1, getCleanSignColor("input", "line2") + getSignLabel("input_clean"));
                event.setLine(2, getCleanSignColor("input", "line3") + (isPublic ? getSignLabel("public") : getSignLabel("private")));
                // The public flag is kept on the marker line, because the third line holds only a
                // display label.
                event.setLine(3, "§8[asc:input]" + (isPublic ? "[Public]" : ""));
            } else {
                event.setLine(0, getSignColor("input", "line1") + "[asc]");
                event.setLine(1, getSignColor("input", "line2") + "input");
                if (isPublic) {
                    // In plain mode the public flag follows the owner's name on the fourth line.
                    event.setLine(3, getSignColor("input", "line4") + player.getName() + " [Public]");
                } else {
                    event.setLine(3, getSignColor("input", "line4") + player.getName());
                }
            }

            // Register as input chest 
            setInputChestLocation(playerUUID, chestBlock.getLocation(), isPublic);

            player.sendMessage(getMessage("input-chest-set"));
            return;
        }

        // Target chest flow
        if (lines.length >= 2 && lines[0].equalsIgnoreCase("[asc]") && isZiel(lines[1])) {

            // Allow the event to pass through first, then modify
            event.setCancelled(false);
            org.bukkit.block.Block chestBlock = null;

            // Try to get the chest the sign is placed on
            if (signBlock.getBlockData() instanceof org.bukkit.block.data.type.WallSign wallSign) {
                org.bukkit.block.BlockFace attachedFace = wallSign.getFacing().getOppositeFace();
                org.bukkit.block.Block attachedBlock = signBlock.getRelative(attachedFace);
                if (attachedBlock.getState() instanceof org.bukkit.block.Chest) {
                    chestBlock = attachedBlock;
                }
            }

            if (chestBlock == null) {
                player.sendMessage(getMessage("no-chest-near-sign"));
                return;
            }

            // Format target chest sign
            event.setLine(0, getSignColor("target", "line1") + "[asc]");
            event.setLine(1, getSignColor("target", "line2") + lines[1]);
            event.setLine(2, "");
            event.setLine(3, "");
        }
    }

}
