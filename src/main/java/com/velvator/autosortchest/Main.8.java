package com.velvator.autosortchest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Main extends JavaPlugin implements Listener, CommandExecutor {

    private TrashChestManager trashChestManager;
    private FileConfiguration playerData;

    private FileConfiguration config;

    // MySQL (optional)
    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;

    // Tracks, per player, the location of the real chest behind an open custom inventory
    private final Map<UUID, Location> openCustomInventories = new HashMap<>();

    // Centralized Removal for Input Chest
    private void removeInputChestByLocation(UUID uuid, Location loc) {
        if (mysqlEnabled && mysqlManager != null) {
            // Get all input chests for this player and find the matching one
            List<Map<String, Object>> chests = mysqlManager.getInputChests(uuid.toString());
            for (Map<String, Object> chest : chests) {
                if (chest == null) continue;
                String w = (String) chest.get("world");
                if (w != null && w.equals(loc.getWorld().getName()) &&
                    loc.getBlockX() == (int) chest.get("x") && loc.getBlockY() == (int) chest.get("y") && loc.getBlockZ() == (int) chest.get("z")) {
                    mysqlManager.removeInputChest(uuid.toString(), (String) chest.get("chest_id"));
                    return;
                }
            }
            return;
        }
        String basePath = "players." + uuid + ".input-chests";
        String oldPath = "players." + uuid + ".input-chest";

        if (playerData.contains(basePath)) {
            for (String chestId : playerData.getConfigurationSection(basePath).getKeys(false)) {
                String path = basePath + "." + chestId;
                Location savedLoc = getLocationFromPath(path);
                if (savedLoc != null && savedLoc.equals(loc)) {
                    playerData.set(path, null);
                    savePlayerData();
                    return;
                }
            }
        }
        if (playerData.contains(oldPath)) {
            Location oldLoc = getLocationFromPath(oldPath);
            if (oldLoc != null && oldLoc.equals(loc)) {
                playerData.set(oldPath, null);
                savePlayerData();
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();
        Block signBlock = null;
        String signOwner = "";

        // Determine if broken block is [asc]/clean Sign or Chest
        boolean isAscChest = false;
        if (block.getState() instanceof Sign sign) {
            String[] lines = sign.getLines();
            boolean isCleanTs = isAnyCleanSign(sign);
            if (isCleanTs) {
                signBlock = block;
                signOwner = getCleanSignOwnerAny(sign);
            } else if (lines.length >= 2 && ChatColor.stripColor(lines[0] != null ? lines[0] : "").equalsIgnoreCase("[asc]")
                    && (ChatColor.stripColor(lines[1] != null ? lines[1] : "").equalsIgnoreCase("input") || isZiel(ChatColor.stripColor(lines[1] != null ? lines[1] : "")) || ChatColor.stripColor(lines[1] != null ? lines[1] : "").equalsIgnoreCase("rest") || isMuell(ChatColor.stripColor(lines[1] != null ? lines[1] : "")))) {
                signBlock = block;
                signOwner = ChatColor.stripColor(lines[3] != null ? lines[3] : "");
            }
        }
        if (block.getState() instanceof Chest chestBlock) {
            List<Block> blocks = getChestBlocks(chestBlock);
            Outer: for (Block b : blocks) {
                // Check all 4 horizontal faces for an ASC sign
                for (Block face : new Block[]{b.getRelative(1, 0, 0), b.getRelative(-1, 0, 0), b.getRelative(0, 0, 1), b.getRelative(0, 0, -1)}) {
                    if (face.getState() instanceof Sign sign && isSignAttachedToChest(face, b)) {
                        String[] lines = sign.getLines();
                        boolean isCleanTs = isAnyCleanSign(sign);
                        if (isCleanTs) {
                            signBlock = face;
                            signOwner = getCleanSignOwnerAny(sign);
                            isAscChest = true;
                            break Outer;
                        }
                        if (lines.length >= 2 && ChatColor.stripColor(lines[0] != null ? lines[0] : "").equalsIgnoreCase("[asc]")
                                && (ChatColor.stripColor(lines[1] != null ? lines[1] : "").equalsIgnoreCase("input") || isZiel(ChatColor.stripColor(lines[1] != null ? lines[1] : "")) || ChatColor.stripColor(lines[1] != null ? lines[1] : "").equalsIgnoreCase("rest") || isMuell(ChatColor.stripColor(lines[1] != null ? lines[1] : "")))) {
                            signBlock = face;
                            signOwner = ChatColor.stripColor(lines[3] != null ? lines[3] : "");
                            isAscChest = true;
                            break Outer;
                        }
                    }
                }
            }
        }
        if (signBlock == null) return;

        // --- Ownership check ---
        boolean isOwner = signOwner.isEmpty() || signOwner.equalsIgnoreCase(player.getName());
        if (!isOwner && !isAdmin(player)) {
            player.sendMessage(getMessage("not-your-chest"));
            event.setCancelled(true);
            return;
        }

        // Non-admins need to sneak unless they have the bypass permission.
        if (!player.isSneaking() && !isAdmin(player) && !player.hasPermission("autosortchest.bypass")) {
            player.sendMessage(getMessage("sign-break-denied"));
            event.setCancelled(true);
            return;
        }

        // --- Data Removal Logic ---
        String[] lines = (isAscChest ? (Sign) signBlock.getState() : (Sign) block.getState()).getLines();
        Sign breakSign = (Sign) (isAscChest ? signBlock.getState() : block.getState());
        String cleanBreakType = getCleanSignType(breakSign);
        String line1 = cleanBreakType != null ? cleanBreakType : ChatColor.stripColor(lines[1]);

        if ("target".equalsIgnoreCase(line1)) line1 = "ziel";

        Location chestLoc;
        if (isAscChest) {
            chestLoc = block.getLocation(); 
        } else {
            BlockData bd = ((Sign) block.getState()).getBlockData();
            if (!(bd instanceof WallSign)) return;
            chestLoc = ((Sign) block.getState()).getBlock().getRelative(((WallSign) bd).getFacing().getOppositeFace()).getLocation();
        }

        // Finde Owner
        UUID ownerUUID = null;
        
        // Try names first
        String pureOwnerName = signOwner.replace("[Public]", "").replace("[public]", "").trim();
        if (!pureOwnerName.isEmpty() && !pureOwnerName.equalsIgnoreCase("Unknown")) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(pureOwnerName); 
            if (op.hasPlayedBefore()) ownerUUID = op.getUniqueId(); // Only use if they exist
        }

        // Fallback search if name lookup failed
        if (ownerUUID == null && playerData.getConfigurationSection("players") != null) {
            for (String uuidString : playerData.getConfigurationSection("players").getKeys(false)) {
                UUID uuid = UUID.fromString(uuidString);
                
                // 1. Check Input
                String inputListPath = "players." + uuidString + ".input-chests";
                if (playerData.contains(inputListPath)) {
                    for (String chestId : playerData.getConfigurationSection(inputListPath).getKeys(false)) {
                        if (chestLoc.equals(getLocationFromPath(inputListPath + "." + chestId))) {
                            ownerUUID = uuid; break;
                        }
                    }
                }
                if (ownerUUID != null) break;
                
                // 2. Check Target
                String targetPath = "players." + uuidString + ".target-chests";
                if (playerData.contains(targetPath)) {
                    for (String itemType : playerData.getConfigurationSection(targetPath).getKeys(false)) {
                        for (Location tLoc : getTargetChestSlotsYaml(uuid, itemType)) {
                            if (chestLoc.equals(tLoc)) { ownerUUID = uuid; break; }
                        }
                        if (ownerUUID != null) break;
                    }
                }
                if (ownerUUID != null) break;

                // 3. Check Rest
                    for (Location restLoc : getRestChestLocations(uuid)) {
                        if (chestLoc.equals(restLoc)) { ownerUUID = uuid; break; }
                    }
                if (ownerUUID != null) break;

                // 4. Check Trash
                UUID trashOwner = trashChestManager.getTrashChestOwner(chestLoc);
                if (trashOwner != null && trashOwner.equals(uuid)) { ownerUUID = uuid; break; }
            }
        }
        
        // If the owner can't be determined, use the breaker
        UUID uuidToDelete = (ownerUUID != null) ? ownerUUID : player.getUniqueId();

        // Löschen
        if (line1.equalsIgnoreCase("rest")) {
            // Remove -> Find and Remove
            if (mysqlEnabled && mysqlManager != null) {
                mysqlManager.removeRestChestByLocation(uuidToDelete.toString(), chestLoc.getWorld().getName(), chestLoc.getBlockX(), chestLoc.getBlockY(), chestLoc.getBlockZ());
            } else {
                boolean removedFromNew = false;
                String basePath = "players." + uuidToDelete + ".rest-chests";
                if (playerData.contains(basePath)) {
                    for (String slotKey : new ArrayList<>(playerData.getConfigurationSection(basePath).getKeys(false))) {
                        String rPath = basePath + "." + slotKey;
                        if (chestLoc.getWorld().getName().equals(playerData.getString(rPath + ".world")) &&
                            chestLoc.getBlockX() == playerData.getInt(rPath + ".x") &&
                            chestLoc.getBlockY() == playerData.getInt(rPath + ".y") &&
                            chestLoc.getBlockZ() == playerData.getInt(rPath + ".z")) {
                            playerData.set(rPath, null);
                            removedFromNew = true;
                            break;
                        }
                    }
                }
                if (!removedFromNew) playerData.set("players." + uuidToDelete + ".rest-chest", null);
                savePlayerData();
            }
        } else if (line1.equalsIgnoreCase("input")) {
            removeInputChestByLocation(uuidToDelete, chestLoc);
        } else if (isZiel(line1)) {
            // Parse Item name
            boolean isCleanBreakSign = cleanBreakType != null;
            String line2 = isCleanBreakSign
                    ? (findItemForChestLocation(uuidToDelete, chestLoc) != null ? findItemForChestLocation(uuidToDelete, chestLoc) : "")
                    : ChatColor.stripColor(lines[2]);
            if (!line2.isEmpty()) {
                Material mat = Material.matchMaterial(line2);
                if (mat != null) {
                    if (mysqlEnabled && mysqlManager != null) {
                        // find slot id by location
                        List<Map<String, Object>> itemSlots = mysqlManager.getTargetChestsForItem(uuidToDelete.toString(), mat.name());
                        int slotToRemove = -1;
                        for (Map<String, Object> s : itemSlots) {
                            String w = (String) s.get("world");
                            if (w != null && w.equals(chestLoc.getWorld().getName()) && ((int) s.get("x") == chestLoc.getBlockX()) && ((int) s.get("y") == chestLoc.getBlockY()) && ((int) s.get("z") == chestLoc.getBlockZ())) {
                                slotToRemove = (int) s.get("slot");
                                break;
                            }
                        }
                        if (slotToRemove >= 0) mysqlManager.removeTargetChestSlot(uuidToDelete.toString(), mat.name(), slotToRemove);
                    } else {
                        removeTargetChestSlotYaml(uuidToDelete, mat.name(), chestLoc);
                    }
                }
            }
        } else if (isMuell(line1)) {
            trashChestManager.removeTrashChest(uuidToDelete);
        }
    }

    // --- INVENTORY CLOSE ---
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        UUID pid = event.getPlayer().getUniqueId();
        // Flush live items from the custom inventory to the real chest
        Location customLoc = openCustomInventories.remove(pid);
        if (customLoc != null) {
            BlockState bs = customLoc.getBlock().getState();
            if (bs instanceof Chest realChest) {
                realChest.getInventory().setContents(event.getInventory().getContents().clone());
            }
        }
        InventoryHolder holder = event.getInventory().getHolder();
        List<Chest> chestsToCheck = new ArrayList<>();
        if (holder instanceof Chest) {
            chestsToCheck.add((Chest) holder);
        } else if (holder instanceof DoubleChest dc) {
            if (dc.getLeftSide() instanceof Chest) chestsToCheck.add((Chest) dc.getLeftSide());
            if (dc.getRightSide() instanceof Chest) chestsToCheck.add((Chest) dc.getRightSide());
        } else return;
        Player player = (Player) event.getPlayer();
        for (Chest chest : chestsToCheck) {
            Block chestBlock = chest.getBlock();

            // Trash chest: process one tick later, no sign state changes needed
            UUID trashOwner = trashChestManager.getTrashChestOwner(chestBlock.getLocation());
            if (trashOwner != null) {
                UUID finalTrashOwner = trashOwner;
                Location finalLoc = chestBlock.getLocation();
                new BukkitRunnable() {
                    @Override public void run() {
                        if (finalLoc.getBlock().getState() instanceof Chest freshChest) {
                            trashChestManager.processTrashChestInventory(finalTrashOwner, freshChest.getInventory());
                        }
                    }
                }.runTaskLater(this, 1L);
                continue;
            }

            Block signBlock = null;
            String signType = "target";
            for (Block face : new Block[]{chestBlock.getRelative(1, 0, 0), chestBlock.getRelative(-1, 0, 0), chestBlock.getRelative(0, 0, 1), chestBlock.getRelative(0, 0, -1)}) {
                if (face.getState() instanceof Sign sign && isSignAttachedToChest(face, chestBlock)) {
                    String[] lines = sign.getLines();
                    String line1 = ChatColor.stripColor(lines[1] != null ? lines[1] : "");
                    if (isCleanTargetSign(sign)) { signBlock = face; break; }
                    else if (isCleanRestSign(sign)) { signBlock = face; signType = "rest"; break; }
                    else if (lines.length >= 2 && ChatColor.stripColor(lines[0] != null ? lines[0] : "").equalsIgnoreCase("[asc]")
                            && (isZiel(line1) || line1.equalsIgnoreCase("rest"))) {
                        signBlock = face;
                        if (line1.equalsIgnoreCase("rest")) signType = "rest";
                        break;
                    }
                }
            }
            if (signBlock == null) continue;

            Sign sign = (Sign) signBlock.getState();
            String[] lines = sign.getLines();

            boolean isCleanInvSign = isAnyCleanSign(sign);
            String cleanInvType = getCleanSignType(sign);
            String signOwner = isCleanInvSign ? getCleanSignOwnerAny(sign) : ChatColor.stripColor(lines[3] != null ? lines[3] : "");
            boolean isPublic = isChestPublic(sign);

            if (!signOwner.equalsIgnoreCase(player.getName()) && !isPublic && !isAdmin(player)) continue;
            boolean isFull = isInventoryFull(chest.getInventory());

            if ("target".equals(cleanInvType)) {
                String itemName = org.bukkit.ChatColor.stripColor(sign.getLine(0));
                applyCleanTargetSign(sign, itemName, signOwner, isPublic, isFull);
                sign.update();
                continue;
            }
            if ("rest".equals(cleanInvType)) {
                applyCleanRestSign(sign, signOwner, isPublic, isFull);
                sign.update();
                continue;
            }

            String configType = signType.equalsIgnoreCase("rest") ? "rest" : "target";
            String colorType = isFull ? "full" : configType;
            String currentLine1 = ChatColor.stripColor(lines[1] != null ? lines[1] : "");
            String currentLine3 = ChatColor.stripColor(lines[3] != null ? lines[3] : "");

            if (ChatColor.stripColor(lines[0] != null ? lines[0] : "").equalsIgnoreCase("[asc]") && (isZiel(currentLine1) || currentLine1.equalsIgnoreCase("rest"))) {
                sign.setLine(0, getSignColor(colorType, "line1") + "[asc]");
                sign.setLine(1, getSignColor(colorType, "line2") + currentLine1);
                sign.setLine(2, getSignColor(colorType, "line3") + ChatColor.stripColor(lines[2] != null ? lines[2] : ""));
                sign.setLine(3, getSignColor(colorType, "line4") + currentLine3);
                sign.update();
            }
        }
    }

    private void removeOldTargetEntry(UUID uuid, Location loc, String newItemType) {
        if (mysqlEnabled && mysqlManager != null) {
            List<Map<String, Object>> existing = mysqlManager.getTargetChests(uuid.toString());
            for (Map<String, Object> e : existing) {
                String existingItem = (String) e.get("item");
                if (existingItem.equalsIgnoreCase(newItemType)) continue;
                String w = (String) e.get("world");
                if (w.equals(loc.getWorld().getName()) && (int) e.get("x") == loc.getBlockX() && (int) e.get("y") == loc.getBlockY() && (int) e.get("z") == loc.getBlockZ()) {
                    mysqlManager.removeTargetChest(uuid.toString(), existingItem);
                }
            }
            return;
        }
        String basePath = "players." + uuid + ".target-chests";
        if (!playerData.contains(basePath)) return;
        for (String existingType : playerData.getConfigurationSection(basePath).getKeys(false)) {
            if (existingType.equalsIgnoreCase(newItemType)) continue;
            String itemBase = basePath + "." + existingType;
            if (playerData.contains(itemBase + ".world")) {
                String savedWorld = playerData.getString(itemBase + ".world");
                if (savedWorld != null && savedWorld.equals(loc.getWorld().getName()) && playerData.getInt(itemBase + ".x") == loc.getBlockX() && playerData.getInt(itemBase + ".y") == loc.getBlockY() && playerData.getInt(itemBase + ".z") == loc.getBlockZ()) {
                    playerData.set(itemBase, null);
                    savePlayerData();
                    return;
                }
            } else if (playerData.isConfigurationSection(itemBase)) {
                removeTargetChestSlotYaml(uuid, existingType, loc);
                return;
            }
        }
    }

    // --- TRANSFER EFFECT ---
    private void spawnTransferParticles(Location start, Location end) {
        if (!config.getBoolean("effects.enabled", true)) return;
        if (end == null || end.getWorld() == null) return;

        // Sound an Ziel
        if (config.getBoolean("effects.sound", true)) {
            end.getWorld().playSound(end, Sound.ENTITY_ITEM_PICKUP, 0.2f, 1.2f);
        }

        // Ziel Mitte
        Location center = end.clone().add(0.5, 0.5, 0.5);

        // Kreis: Anzahl Punkte und Radius
        int count = 12;
        double radius = 0.8;

        // Größe
        float size = 1.2f;

        Color[] colors = {
            Color.fromRGB(255, 0, 0),    // Rot
            Color.fromRGB(0, 255, 0),    // Grün
            Color.fromRGB(0, 0, 255),    // Blau
            Color.fromRGB(255, 255, 0),  // Gelb
            Color.fromRGB(0, 255, 255),  // Cyan
            Color.fromRGB(255, 0, 255)   // Magenta
        };

        for (int i = 0; i < count; i++) {
            // Winkel berechnen
            double angle = (2 * Math.PI / count) * i;
            double x = Math.cos(angle) * radius;
            double z = Math.sin(angle) * radius;

            // Partikel etwas unter der Mitte starten
            Location particleLoc = center.clone().add(x, 0.0 - 0.1, z);

            // Zufällige Farbe aus der Liste
            Color color = colors[(int)(Math.random() * colors.length)];

            // Zufällig versetzte Partikel
            double offsetX = (Math.random() - 0.5) * 0.2; // +/- 0.1 Block Abweichung
            double offsetZ = (Math.random() - 0.5) * 0.2;

            Particle.DustOptions options = new Particle.DustOptions(color, size);

            // Senden
            end.getWorld().spawnParticle(
                Particle.DUST,
                particleLoc.clone().add(offsetX, 0, offsetZ),
                1, // Anzahl: 1 pro Kreisposition
                0, 0, 0,
                0.02, // Speed
                options
            );
        }
    }

}
