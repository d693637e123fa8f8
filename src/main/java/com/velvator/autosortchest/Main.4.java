package com.velvator.autosortchest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener, CommandExecutor {

    // Sammlungen
    private final Map<UUID, Map<Material, Long>> fullChestMessageTracker = new HashMap<>();
    /**
     * Keyed by locKey. The value is the time the chest was marked full.
     */
    private final Map<String, Long> fullChestLocationCache = new HashMap<>();
    /**
     * Entries here expire together with their timestamps after 5 seconds in cleanMessageTracker.
     */
    private final Map<String, Boolean> chestPublicCache = new HashMap<>();
    private final Map<String, Long> chestPublicCacheTimestamps = new HashMap<>();

    /**
     * Passed with every MySQL chest write.
     */
    private String serverName = "";
// Datenspeicher
    private FileConfiguration playerData;

// MySQL
    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;

    // --- Hilfsmethoden (nutzen MySQL oder YAML) -------------------------------------------------------

    /** Input-Kiste setzen (YAML oder MySQL). Bestehender Ort = nur public-Flag aktualisieren. */
    private void setInputChestLocation(UUID playerUUID, Location location, boolean isPublic) {
        // MySQL is used only when enabled and the manager exists. Otherwise everything goes to the
        // YAML player data.
        if (mysqlEnabled && mysqlManager != null) {
            String chestId = null;
            List<Map<String, Object>> chests = mysqlManager.getInputChests(playerUUID.toString());
            for (Map<String, Object> chest : chests) {
                String chestWorld = (String) chest.get("world");
                if (chestWorld != null && chestWorld.equals(location.getWorld().getName()) &&
                    (int) chest.get("x") == location.getBlockX() &&
                    (int) chest.get("y") == location.getBlockY() &&
                    (int) chest.get("z") == location.getBlockZ()) {
                    chestId = (String) chest.get("chest_id");
                    break;
                }
            }
            // A chest already stored at this block keeps its id. Only a new block gets a fresh
            // random id.
            if (chestId == null) {
                chestId = UUID.randomUUID().toString();
            }
            mysqlManager.addInputChest(playerUUID.toString(), chestId, location.getWorld().getName(),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ(), isPublic, serverName);
            // The player's current name is stored with every MySQL write.
            mysqlManager.savePlayer(playerUUID.toString(), Bukkit.getOfflinePlayer(playerUUID).getName());
        } else {
            String basePath = "players." + playerUUID + ".input-chests";
            // An entry counts as the same chest when world name and block coordinates all match.
            // Such an entry only has its public flag changed and keeps its id.
            if (playerData.contains(basePath)) {
                for (String chestId : playerData.getConfigurationSection(basePath).getKeys(false)) {
                    String path = basePath + "." + chestId;
                    if (location.getWorld().getName().equals(playerData.getString(path + ".world")) &&
                        location.getBlockX() == playerData.getInt(path + ".x") &&
                        location.getBlockY() == playerData.getInt(path + ".y") &&
                        location.getBlockZ() == playerData.getInt(path + ".z")) {
                        playerData.set(path + ".public", isPublic);
                        // The public cache is updated together with the stored flag.
                        updateYamlPublicCache(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), isPublic);
                        savePlayerData();
                        return;
                    }
                }
            }
            String id = UUID.randomUUID().toString();
            String path = basePath + "." + id;
            playerData.set(path + ".world", location.getWorld().getName());
            playerData.set(path + ".x", location.getBlockX());
            playerData.set(path + ".y", location.getBlockY());
            playerData.set(path + ".z", location.getBlockZ());
            playerData.set(path + ".public", isPublic);
            updateYamlPublicCache(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), isPublic);
            savePlayerData();
        }
    }

    /** Target-Kiste speichern (nicht öffentlich). */
    private void setTargetChestLocation(UUID playerUUID, Location location, Material itemType) {
        setTargetChestLocation(playerUUID, location, itemType, false);
    }

    /** Target-Kiste speichern (ein Kistenort pro Slot). Bestehender Ort = aktualisiere; neuer Ort = neuer Slot. */
    private void setTargetChestLocation(UUID playerUUID, Location location, Material itemType, boolean isPublic) {
        // Null or AIR creates no target chest. Only a warning is logged.
        if (itemType == null || itemType == Material.AIR) {
            getLogger().warning("setTargetChestLocation: Kein gültiges Item (AIR) – Zieltruhe wird nicht angelegt!");
            return;
        }
        if (mysqlEnabled && mysqlManager != null) {
            int slot = 0;
            List<Map<String, Object>> existing = mysqlManager.getTargetChestsForItem(playerUUID.toString(), itemType.name());
            boolean isUpdate = false;
            for (Map<String, Object> e : existing) {
                String w = (String) e.get("world");
                if (w.equals(location.getWorld().getName()) && (int) e.get("x") == location.getBlockX() &&
                    (int) e.get("y") == location.getBlockY() && (int) e.get("z") == location.getBlockZ()) {
                    slot = (int) e.get("slot");
                    isUpdate = true;
                    break;
                }
            }
            // Only a new location asks the database for a new slot. A matching location reuses its
            // slot.
            if (!isUpdate) {
                slot = mysqlManager.getNextTargetSlot(playerUUID.toString(), itemType.name());
            }
            mysqlManager.setTargetChest(playerUUID.toString(), itemType.name(), slot, location.getWorld().getName(),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ(), isPublic, serverName);
            mysqlManager.savePlayer(playerUUID.toString(), Bukkit.getOfflinePlayer(playerUUID).getName());
        } else {
            String base = "players." + playerUUID + ".target-chests." + itemType.name();
            // The old entry is migrated before the slot scan, so its location is found as slot 0
            // instead of a new slot being added.
            if (isOldTargetFormat(playerUUID, itemType.name())) {
                migrateOldTargetChestEntry(playerUUID, itemType.name());
            }
            int slot = -1;
            String slotsBase = base;
            if (playerData.contains(slotsBase) && playerData.isConfigurationSection(slotsBase)) {
                for (String slotKey : playerData.getConfigurationSection(slotsBase).getKeys(false)) {
                    // Old-format field names are not slot keys, so they are neither matched nor
                    // counted as slots.
                    if (slotKey.equals("world") || slotKey.equals("x") || slotKey.equals("y") || slotKey.equals("z") || slotKey.equals("public")) continue;
                    String p = slotsBase + "." + slotKey;
                    if (location.getWorld().getName().equals(playerData.getString(p + ".world")) &&
                        location.getBlockX() == playerData.getInt(p + ".x") && location.getBlockY() == playerData.getInt(p + ".y") &&
                        location.getBlockZ() == playerData.getInt(p + ".z")) {
                        try {
                            slot = Integer.parseInt(slotKey);
                            break;
                        } catch (NumberFormatException e) {
                            break;
                        }
                    }
                }
            }
            // A new location gets the highest numeric slot key plus one. Keys 0 and 2 give 3, and
            // no keys give 0. Non-numeric keys are ignored.
            if (slot < 0) {
                slot = 0;
                if (playerData.contains(slotsBase) && playerData.isConfigurationSection(slotsBase)) {
                    for (String sk : playerData.getConfigurationSection(slotsBase).getKeys(false)) {
                        if (sk.equals("world") || sk.equals("x") || sk.equals("y") || sk.equals("z") || sk.equals("public")) continue;
                        try {
                            slot = Math.max(slot, Integer.parseInt(sk) + 1);
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
            String path = slotsBase + "." + slot;
            playerData.set(path + ".world", location.getWorld().getName());
            playerData.set(path + ".x", location.getBlockX());
            playerData.set(path + ".y", location.getBlockY());
            playerData.set(path + ".z", location.getBlockZ());
            playerData.set(path + ".public", isPublic);
            updateYamlPublicCache(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), isPublic);
            savePlayerData();
        }
    }

    /** Erkenne altes Format: target-chests.<MATERIAL>.world/x/y/z (ein Ort pro Item) → Migration auf Slot 0. */
    private boolean isOldTargetFormat(UUID playerUUID, String itemName) {
        String path = "players." + playerUUID + ".target-chests." + itemName;
        // The old format is recognised only by a world value sitting directly under the item name.
        return playerData.contains(path + ".world");
    }

    /** Migriert altes YAML-Format (target-chests.<MAT>.world/x/y/z) zu neuem Format (target-chests.<MAT>.0.world, ...). */
    private void migrateOldTargetChestEntry(UUID playerUUID, String itemName) {
        String base = "players." + playerUUID + ".target-chests." + itemName;
        String w = playerData.getString(base + ".world");
        if (w == null) return;
        int x = playerData.getInt(base + ".x");
        int y = playerData.getInt(base + ".y");
        int z = playerData.getInt(base + ".z");
        boolean pub = playerData.getBoolean(base + ".public", false);
        // The flat keys are cleared before the slot-0 copy is written, so the item section holds
        // only slot keys afterwards. Example: target-chests.STONE.x becomes
        // target-chests.STONE.0.x.
        playerData.set(base + ".world", null);
        playerData.set(base + ".x", null);
        playerData.set(base + ".y", null);
        playerData.set(base + ".z", null);
        playerData.set(base + ".public", null);
        playerData.set(base + ".0.world", w);
        playerData.set(base + ".0.x", x);
        playerData.set(base + ".0.y", y);
        playerData.set(base + ".0.z", z);
        playerData.set(base + ".0.public", pub);
        savePlayerData();
        if (isDebug()) {
            getLogger().info("[YAML-Migration] target-chests." + itemName + " → Slot 0 für " + playerUUID);
        }
    }

    /** Alle Zieltruhen für ein Item (YAML). */
    private List<Location> getTargetChestSlotsYaml(UUID playerUUID, String itemName) {
        List<Location> result = new ArrayList<>();
        if (playerData == null) return result;
        String base = "players." + playerUUID + ".target-chests." + itemName;
        // Reading also migrates and saves an old-format entry, so this lookup can write the player
        // file.
        if (playerData.contains(base) && isOldTargetFormat(playerUUID, itemName)) {
            migrateOldTargetChestEntry(playerUUID, itemName);
        }
        if (!playerData.contains(base) || !playerData.isConfigurationSection(base)) return result;
        for (String slotKey : playerData.getConfigurationSection(base).getKeys(false)) {
            String p = base + "." + slotKey;
            // Slots whose world is not loaded are left out of the result but stay stored.
            World w = Bukkit.getWorld(playerData.getString(p + ".world", ""));
            if (w == null) continue;
            result.add(new Location(w, playerData.getInt(p + ".x"), playerData.getInt(p + ".y"), playerData.getInt(p + ".z")));
        }
        return result;
    }

    /** Alle Ziel-Slots für alle Items (YAML). */
    private Map<String, List<Location>> getAllTargetChestSlotsYaml(UUID playerUUID) {
        Map<String, List<Location>> map = new HashMap<>();
        if (playerData == null) return map;
        String base = "players." + playerUUID + ".target-chests";
        if (!playerData.contains(base) || !playerData.isConfigurationSection(base)) return map;
        for (String itemName : playerData.getConfigurationSection(base).getKeys(false)) {
            List<Location> locs = getTargetChestSlotsYaml(playerUUID, itemName);
            // Items with no loadable slot are left out of the map.
            if (!locs.isEmpty()) map.put(itemName, locs);
        }
        return map;
    }

    /** Entferne einen einzelnen Ziel-Slot aus dem YAML. */
    private void removeTargetChestSlotYaml(UUID playerUUID, String itemName, Location loc) {
        if (playerData == null) return;
        String base = "players." + playerUUID + ".target-chests." + itemName;
        if (!playerData.contains(base)) return;
        if (isOldTargetFormat(playerUUID, itemName)) {
            migrateOldTargetChestEntry(playerUUID, itemName);
        }
        if (!playerData.isConfigurationSection(base)) return;
        // Iterates over a copy of the keys because a slot is removed inside the loop.
        for (String slotKey : new ArrayList<>(playerData.getConfigurationSection(base).getKeys(false))) {
            String p = base + "." + slotKey;
            if (loc.getWorld().getName().equals(playerData.getString(p + ".world")) &&
                loc.getBlockX() == playerData.getInt(p + ".x") && loc.getBlockY() == playerData.getInt(p + ".y") &&
                loc.getBlockZ() == playerData.getInt(p + ".z")) {
                playerData.set(p, null);
                // Removing the last slot also removes the item section, so no empty item key is
                // left behind.
                if (playerData.isConfigurationSection(base) && playerData.getConfigurationSection(base).getKeys(false).isEmpty()) {
                    playerData.set(base, null);
                }
                savePlayerData();
                // Only the first slot at this block is removed.
                return;
            }
        }
    }

    /** Rest-Kiste speichern (nicht öffentlich). */
    private void setRestChestLocation(UUID playerUUID, Location location) {
        setRestChestLocation(playerUUID, location, false);
    }

    /** Rest-Kiste speichern (mehrere möglich). */
    private void setRestChestLocation(UUID playerUUID, Location location, boolean isPublic) {
        if (mysqlEnabled && mysqlManager != null) {
            mysqlManager.setRestChest(playerUUID.toString(), location.getWorld().getName(),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ(), isPublic, serverName);
            mysqlManager.savePlayer(playerUUID.toString(), Bukkit.getOfflinePlayer(playerUUID).getName());
        } else {
            String basePath = "players." + playerUUID + ".rest-chests";
            if (playerData.contains(basePath)) {
                for (String slotKey : playerData.getConfigurationSection(basePath).getKeys(false)) {
                    String path = basePath + "." + slotKey;
                    if (location.getWorld().getName().equals(playerData.getString(path + ".world")) &&
                        location.getBlockX() == playerData.getInt(path + ".x") &&
                        location.getBlockY() == playerData.getInt(path + ".y") &&
                        location.getBlockZ() == playerData.getInt(path + ".z")) {
                        playerData.set(path + ".public", isPublic);
                        updateYamlPublicCache(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), isPublic);
                        savePlayerData();
                        return;
                    }
                }
            }
            // The next rest slot is the highest numeric key plus one. Non-numeric keys are ignored
            // and an empty section gives 0.
            int nextSlot = 0;
            if (playerData.contains(basePath)) {
                for (String sk : playerData.getConfigurationSection(basePath).getKeys(false)) {
                    try {
                        nextSlot = Math.max(nextSlot, Integer.parseInt(sk) + 1);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            String path = basePath + "." + nextSlot;
            playerData.set(path + ".world", location.getWorld().getName());
            playerData.set(path + ".x", location.getBlockX());
            playerData.set(path + ".y", location.getBlockY());
            playerData.set(path + ".z", location.getBlockZ());
            playerData.set(path + ".public", isPublic);
            updateYamlPublicCache(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), isPublic);
            savePlayerData();
        }
    }

    /** Alle Rest-Kisten eines Spielers abrufen. */
    private List<Location> getRestChestLocations(UUID playerUUID) {
        List<Location> result = new ArrayList<>();
        if (mysqlEnabled && mysqlManager != null) {
            List<Map<String, Object>> maps = mysqlManager.getRestChests(playerUUID.toString());
            for (Map<String, Object> map : maps) {
                // Rows flagged by isRemoteChest are skipped, as are rows whose world is not loaded
                // here.
                if (isRemoteChest(map)) continue;
                World w = Bukkit.getWorld((String) map.get("world"));
                if (w == null) continue;
                result.add(new Location(w, (int) map.get("x"), (int) map.get("y"), (int) map.get("z")));
            }
        } else {
            String basePath = "players." + playerUUID + ".rest-chests";
            if (playerData.contains(basePath)) {
                for (String slotKey : playerData.getConfigurationSection(basePath).getKeys(false)) {
                    String path = basePath + "." + slotKey;
                    String worldName = playerData.getString(path + ".world");
                    World world = getServer().getWorld(worldName);
                    if (world == null) continue;
                    result.add(new Location(world, playerData.getInt(path + ".x"), playerData.getInt(path + ".y"), playerData.getInt(path + ".z")));
                }
            }
            // Legacy Single-Rest-Chest Unterstützung
            String legacyPath = "players." + playerUUID + ".rest-chest";
            // The old single rest-chest entry is used only when no slot entry produced a location.
            if (result.isEmpty() && playerData.contains(legacyPath)) {
                String worldName = playerData.getString(legacyPath + ".world");
                World world = getServer().getWorld(worldName);
                if (world != null) {
                    result.add(new Location(world, playerData.getInt(legacyPath + ".x"), playerData.getInt(legacyPath + ".y"), playerData.getInt(legacyPath + ".z")));
                }
            }
        }
        return result;
    }

    /** Liefert die erste Rest-Kiste zurück */
    private Location getRestChestLocation(UUID playerUUID) {
        List<Location> locs = getRestChestLocations(playerUUID);
        // Returns the first location in the order the storage delivers them, or null when there is
        // none.
        return locs.isEmpty() ? null : locs.get(0);
    }
/**
 * Returns one target chest for the item, or null when none is stored, the row is remote or its
 * world is not loaded. Under YAML this is the first slot.
 */
private Location getTargetChestLocation(UUID playerUUID, Material itemType) {
        if (mysqlEnabled && mysqlManager != null) {
            Map<String, Object> map = mysqlManager.getTargetChest(playerUUID.toString(), itemType.name());
            if (map == null) return null;
            if (isRemoteChest(map)) return null;
            World w = Bukkit.getWorld((String) map.get("world"));
            if (w == null) return null;
            return new Location(w, (int) map.get("x"), (int) map.get("y"), (int) map.get("z"));
        }
        List<Location> slots = getTargetChestSlotsYaml(playerUUID, itemType.name());
        return slots.isEmpty() ? null : slots.get(0);
    }

    /**
     * Periodic cleanup. Message-cooldown entries older than 5 minutes are dropped, and so are
     * players left with none. Full-chest entries older than 10 seconds are dropped, and
     * public-flag entries older than 5 seconds.
     */
    private void cleanMessageTracker() {
        long currentTime = System.currentTimeMillis();
        fullChestMessageTracker.entrySet().removeIf(entry -> {
            var messages = entry.getValue();
            // 5 Minuten Nachrichten-Cooldown
            messages.entrySet().removeIf(msg -> (currentTime - msg.getValue()) > 300000L);
            return messages.isEmpty();
        });
        cleanFullChestCache();
        // public-Cache: 5 Sekunden gültig
        chestPublicCacheTimestamps.entrySet().removeIf(e -> {
            // Removing the value here keeps chestPublicCache and its timestamp map holding the
            // same keys.
            if (currentTime - e.getValue() >= 5000L) {
                chestPublicCache.remove(e.getKey());
                return true;
            }
            return false;
        });
    }

    /**
     * Block key such as "world:10:64:-3". Two locations in the same block give the same key.
     */
    private String locKey(Location loc) {
        return loc.getWorld().getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }

    /**
     * A chest counts as full for 10 seconds after markChestFull.
     */
    private boolean isChestCachedFull(Location loc) {
        Long ts = fullChestLocationCache.get(locKey(loc));
        // volle Kisten 10 Sekunden cachen
        return ts != null && (System.currentTimeMillis() - ts) < 10000L;
    }

    private void markChestFull(Location loc) {
        fullChestLocationCache.put(locKey(loc), System.currentTimeMillis());
    }

    private void cleanFullChestCache() {
        long now = System.currentTimeMillis();
        // Uses the same 10-second window as isChestCachedFull, so only entries that no longer
        // count are removed.
        fullChestLocationCache.entrySet().removeIf(e -> (now - e.getValue()) >= 10000L);
    }

    /**
     * Returns true and stamps the time only when a message may be sent, so the 5-minute cooldown
     * counts from the last sent message. Example: sent at 0 s, a check at 200 s is refused and one
     * at 301 s is allowed.
     */
    private boolean canSendFullChestMessage(UUID playerUUID, Material material) {
        // The first check for a player creates that player's map, even when it ends up refusing.
        Map<Material, Long> playerMessages = fullChestMessageTracker.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Long lastMessageTime = playerMessages.get(material);
        long currentTime = System.currentTimeMillis();
        // Strictly greater than 300000 ms, matching the cleanup in cleanMessageTracker, so an
        // entry is never dropped while it would still block a message.
        if (lastMessageTime == null || currentTime - lastMessageTime > 300000L) {
            playerMessages.put(material, currentTime);
            return true;
        }
        return false;
    }

}
