package com.velvator.autosortchest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Main extends JavaPlugin implements Listener, CommandExecutor {
    private boolean serverCrosslink = true;
    private String serverName = "";
    private BukkitTask sortTask = null;
    private BukkitTask cleanTask = null;
    private BukkitTask heartbeatTask = null;
    private BukkitTask restResortTask = null;
    private TrashChestManager trashChestManager;

    private File playerDataFile;
    private FileConfiguration playerData;
    private FileConfiguration config;

    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUser;
    private String mysqlPassword;

    private List<String> worldBlacklist;
    private int sortIntervalTicks;
    private int restResortIntervalTicks;
    private Map<String, Map<String, Integer>> chestLimits;

    private void loadOptionalSettings() {
        serverCrosslink = config.getBoolean("server_crosslink", true);

        mysqlEnabled = config.getBoolean("mysql.enabled", false);
        mysqlHost = config.getString("mysql.host", "localhost");
        mysqlPort = config.getInt("mysql.port", 3306);
        mysqlDatabase = config.getString("mysql.database", "autosortchest");
        mysqlUser = config.getString("mysql.user", "root");
        mysqlPassword = config.getString("mysql.password", "");

        worldBlacklist = config.getStringList("world_blacklist");
        sortIntervalTicks = config.getInt("sort_interval_ticks", 20);
        // Values below 1 are raised to 1, so the sort timer's fallback period of 20 is only used
        // if this method has not run.
        if (sortIntervalTicks < 1) {
            getLogger().warning("sort_interval_ticks war zu niedrig (" + sortIntervalTicks + ")! Wird auf 1 gesetzt.");
            sortIntervalTicks = 1;
        }
        // 0 or less leaves the rest re-sort timer off (see startTasks).
        restResortIntervalTicks = config.getInt("rest_resort_interval_ticks", 0);

        // The value is trimmed, so a name of only spaces counts as empty. An empty name turns off
        // incoming cross-server transfers and the heartbeat.
        serverName = config.getString("server_name", "").trim();
        if (!serverName.isEmpty()) {
            getLogger().info("[BungeeCord] server_name = \"" + serverName + "\"");
        }

        chestLimitsEnabled = config.getBoolean("chest_limits.enabled", true);
        chestLimits = new HashMap<>();
        if (config.isConfigurationSection("chest_limits")) {
            for (String group : config.getConfigurationSection("chest_limits").getKeys(false)) {
                // "enabled" is a switch that lives in the same section as the groups, so it is
                // skipped here. A group cannot be named "enabled".
                if (group.equals("enabled")) {
                    continue;
                }
                Map<String, Integer> limits = new HashMap<>();
                // A group given as a section supplies each limit, with defaults input 1, rest 1,
                // target 50 and target_per_item 1. Any other value takes the legacy path below.
                if (config.isConfigurationSection("chest_limits." + group)) {
                    limits.put("input", config.getInt("chest_limits." + group + ".input", 1));
                    limits.put("rest", config.getInt("chest_limits." + group + ".rest", 1));
                    limits.put("target", config.getInt("chest_limits." + group + ".target", 50));
                    limits.put("target_per_item", config.getInt("chest_limits." + group + ".target_per_item", 1));
                } else {
                    // Legacy format: a plain number is the target chest limit
                    int legacy = config.getInt("chest_limits." + group, 50);
                    limits.put("input", 1);
                    limits.put("rest", 1);
                    limits.put("target", legacy);
                    limits.put("target_per_item", 1);
                }
                chestLimits.put(group, limits);
            }
        }
    }

    private void startTasks() {
        // Any running timers are cancelled first, so calling this again does not leave two copies
        // of each task running.
        if (sortTask != null) { sortTask.cancel(); sortTask = null; }
        if (cleanTask != null) { cleanTask.cancel(); cleanTask = null; }
        if (heartbeatTask != null) { heartbeatTask.cancel(); heartbeatTask = null; }
        if (restResortTask != null) { restResortTask.cancel(); restResortTask = null; }
        // The first run comes after 20 ticks, then repeats every sortIntervalTicks. Incoming
        // transfers are handled on the same tick, right after the local input chests.
        sortTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkInputChests();
                if (mysqlEnabled && mysqlManager != null && !serverName.isEmpty()) {
                    processIncomingTransfers();
                }
            }
        }.runTaskTimer(this, 20L, sortIntervalTicks > 0 ? sortIntervalTicks : 20L);
        // Runs every 1200 ticks, which is 60 s at 20 ticks per second. It prunes the message
        // tracker and writes pending player data.
        cleanTask = new BukkitRunnable() {
            @Override
            public void run() { cleanMessageTracker(); flushPlayerData(); }
        }.runTaskTimer(this, 1200L, 1200L);
        if (mysqlEnabled && mysqlManager != null && !serverName.isEmpty()) {
            // Runs off the main thread every 600 ticks (30 s). It is only scheduled when MySQL is
            // on, a manager exists and a server name is set.
            heartbeatTask = new BukkitRunnable() {
                @Override
                public void run() { mysqlManager.heartbeat(serverName); }
            }.runTaskTimerAsynchronously(this, 20L, 600L);
        }
        if (restResortIntervalTicks > 0) {
            // The first rest re-sort runs after 100 ticks (5 s).
            restResortTask = new BukkitRunnable() {
                @Override
                public void run() { resortRestChests(); }
            }.runTaskTimer(this, 100L, (long) restResortIntervalTicks);
        }
        if (trashChestManager != null) {
            trashChestManager.startAutoTrashTask();
        }
    }

    /**
     * When this server and the chest both name a server, the names decide. Otherwise a chest
     * counts as remote when its world is not loaded here. A chest with no "server" entry is
     * treated as "".
     */
    private boolean isRemoteChest(Map<String, Object> chestMap) {
        if (chestMap == null) return false;
        // The "server" value must be a String when present, or the cast throws.
        String chestServer = (String) chestMap.getOrDefault("server", "");
        if (!serverName.isEmpty() && !chestServer.isEmpty()) {
            return !chestServer.equals(serverName);
        }
        String worldName = (String) chestMap.get("world");
        return Bukkit.getWorld(worldName) == null;
    }

    private String getChestServer(Map<String, Object> chestMap) {
        if (chestMap == null) return "";
        return (String) chestMap.getOrDefault("server", "");
    }

    private int getChestLimitForPlayer(Player player, String type) {
        if (isAdmin(player) || player.hasPermission("autosortchest.limit.bypass")) {
            // Admins and bypass holders get Integer.MAX_VALUE, so a count compared against it
            // never reaches the cap. Adding anything to this value overflows.
            return Integer.MAX_VALUE;
        }
        // Check groups with the highest target limit first
        List<String> groups = new java.util.ArrayList<>(chestLimits.keySet());
        // Groups are tried in order of their "target" limit, highest first, so a player holding
        // several group permissions gets the group with the largest target limit. Every type
        // ("input", "rest", "target_per_item") is then read from that same group. Example: vip has
        // target 100 and default has 50; a player with both gets all of vip's values.
        groups.sort((groupA, groupB) -> {
            int limitA = chestLimits.getOrDefault(groupA, new java.util.HashMap<>()).getOrDefault("target", 0);
            int limitB = chestLimits.getOrDefault(groupB, new java.util.HashMap<>()).getOrDefault("target", 0);
            return Integer.compare(limitB, limitA);
        });
        for (String group : groups) {
            if (player.hasPermission("autosortchest.limit." + group)) {
                Map<String, Integer> limits = chestLimits.get(group);
                if (limits != null) {
                    // A type key missing from the matched group counts as 1.
                    return limits.getOrDefault(type, 1);
                }
            }
        }
        // A player with no matching autosortchest.limit.<group> permission gets 0, not the
        // built-in default of 1.
        return 0;
    }

    private int getChestLimitForPlayer(Player player) {
        return getChestLimitForPlayer(player, "target");
    }

    private boolean chestLimitsEnabled = true;
    private final Map<UUID, Map<Material, Long>> fullChestMessageTracker = new HashMap<>();
    /**
     * 300000 ms = 5 minutes between "chest full" messages for the same player and material.
     */
    private static final long MESSAGE_COOLDOWN = 300000L;
    private final Map<String, Long> fullChestLocationCache = new HashMap<>();
    /**
     * 10000 ms = 10 s.
     */
    private static final long FULL_CHEST_CACHE_DURATION = 10000L;

    private final Map<String, Boolean> chestPublicCache = new HashMap<>();
    private final Map<String, Long> chestPublicCacheTimestamps = new HashMap<>();
    /**
     * 5000 ms = 5 s.
     */
    private static final long CHEST_PUBLIC_CACHE_TTL = 5000L;

    /**
     * Keys take the form "world:x:y:z" and only public locations are stored. A missing key means
     * not public.
     */
    private final Map<String, Boolean> yamlPublicLocationCache = new HashMap<>();
    private boolean isPublicInYamlCache(String world, int x, int y, int z) {
        return yamlPublicLocationCache.getOrDefault(world + ":" + x + ":" + y + ":" + z, false);
    }
    private void updateYamlPublicCache(String world, int x, int y, int z, boolean isPublic) {
        String key = world + ":" + x + ":" + y + ":" + z;
        // A false value is removed rather than stored, so the map holds only public entries.
        if (isPublic) yamlPublicLocationCache.put(key, true);
        else yamlPublicLocationCache.remove(key);
    }
    private void removeFromYamlPublicCache(String world, int x, int y, int z) {
        yamlPublicLocationCache.remove(world + ":" + x + ":" + y + ":" + z);
    }
    /**
     * Rebuilt from scratch out of players.yml. Only entries under input-chests, target-chests and
     * rest-chests are read.
     */
    private void buildYamlPublicCache() {
        yamlPublicLocationCache.clear();
        if (playerData == null || playerData.getConfigurationSection("players") == null) return;
        for (String uuidString : playerData.getConfigurationSection("players").getKeys(false)) {
            String inputBase = "players." + uuidString + ".input-chests";
            if (playerData.contains(inputBase)) {
                for (String chestId : playerData.getConfigurationSection(inputBase).getKeys(false)) {
                    String p = inputBase + "." + chestId;
                    if (playerData.getBoolean(p + ".public", false)) {
                        // A missing world yields an empty world part in the key.
                        updateYamlPublicCache(playerData.getString(p + ".world", ""), playerData.getInt(p + ".x"), playerData.getInt(p + ".y"), playerData.getInt(p + ".z"), true);
                    }
                }
            }
            String targetBase = "players." + uuidString + ".target-chests";
            if (playerData.contains(targetBase)) {
                for (String item : playerData.getConfigurationSection(targetBase).getKeys(false)) {
                    String itemBase = targetBase + "." + item;
                    // A target item is either a section of numbered slots, or a single flat entry
                    // with world and coordinates directly under the item.
                    if (playerData.isConfigurationSection(itemBase)) {
                        for (String slotKey : playerData.getConfigurationSection(itemBase).getKeys(false)) {
                            String p = itemBase + "." + slotKey;
                            if (playerData.getBoolean(p + ".public", false)) {
                                updateYamlPublicCache(playerData.getString(p + ".world", ""), playerData.getInt(p + ".x"), playerData.getInt(p + ".y"), playerData.getInt(p + ".z"), true);
                            }
                        }
                    } else {
                        if (playerData.getBoolean(itemBase + ".public", false)) {
                            updateYamlPublicCache(playerData.getString(itemBase + ".world", ""), playerData.getInt(itemBase + ".x"), playerData.getInt(itemBase + ".y"), playerData.getInt(itemBase + ".z"), true);
                        }
                    }
                }
            }
            String restBase = "players." + uuidString + ".rest-chests";
            if (playerData.contains(restBase)) {
                for (String slotKey : playerData.getConfigurationSection(restBase).getKeys(false)) {
                    String p = restBase + "." + slotKey;
                    if (playerData.getBoolean(p + ".public", false)) {
                        updateYamlPublicCache(playerData.getString(p + ".world", ""), playerData.getInt(p + ".x"), playerData.getInt(p + ".y"), playerData.getInt(p + ".z"), true);
                    }
                }
            }
        }
        if (isDebug()) {
            getLogger().info("[YamlPublicCache] " + yamlPublicLocationCache.size() + " öffentliche Locations geladen.");
        }
    }

    /**
     * Keyed entries expire after 300 ms.
     */
    private final Map<String, Long> signInteractCooldown = new HashMap<>();
    private static final long SIGN_INTERACT_COOLDOWN_MS = 300L;

    private final Map<UUID, Location> openCustomInventories = new HashMap<>();
    /**
     * These are volatile, so a change made on one thread is seen by the others.
     */
    private volatile boolean playerDataDirty = false;
    private volatile boolean saveInProgress = false;
    private static final String CONFIG_VERSION = "2.4";
    private boolean updateAvailable = false;
    private String latestVersion = "";
    private static final String HELP_DE = "&6&l=== AutoSortChest Hilfe ===\n&eEingangstruhe erstellen:\n&f1. Platziere ein Schild an einer Truhe.\n&f2. Schreibe:\n   &7[asc]\n   &7input\n&f3. F\u00fclle die Truhe mit Items.\n&eZieltruhe erstellen:\n&f1. Platziere ein Schild an einer Truhe.\n&f2. Schreibe:\n   &7[asc]\n   &7ziel\n&f3. Rechtsklicke mit einem Item in der Hand.\n&eRest-Truhe (Fallback) erstellen:\n&f1. Platziere ein Schild an einer Truhe.\n&f2. Schreibe:\n   &7[asc]\n   &7rest\n&eM\u00fclltruhe erstellen:\n&f1. Platziere ein Schild an einer Truhe.\n&f2. Schreibe:\n   &7[asc]\n   &7trash\n&f3. Rechtsklicke das Schild zum Konfigurieren.\n&eBungeeCord:\n&fSetze 'server_name' in config.yml f\u00fcr server\u00fcbergreifendes Sortieren.\n&eBefehle:\n&f- &b/asc help &f- Zeigt diese Hilfe.\n&f- &b/asc info &f- Zeigt Plugin-Informationen.\n&f- &b/asc reload &f- L\u00e4dt die Konfiguration neu (OP).\n&f- &b/asc import &f- Importiert Daten aus players.yml in MySQL (OP).\n&f- &b/asc export &f- Exportiert Daten aus MySQL in players.yml (OP).\n&f- &b/asc list <Spieler> &f- Zeigt Truhen-\u00dcbersicht eines Spielers (Admin).\n&6&l========================";
    private static final String HELP_EN = "&6&l=== AutoSortChest Help ===\n&eCreate Input Chest:\n&f1. Place a sign on a chest.\n&f2. Write:\n   &7[asc]\n   &7input\n&f3. Fill the chest with items.\n&eCreate Target Chest:\n&f1. Place a sign on a chest.\n&f2. Write:\n   &7[asc]\n   &7target\n&f3. Right-click with an item in hand.\n&eCreate Rest Chest (Fallback):\n&f1. Place a sign on a chest.\n&f2. Write:\n   &7[asc]\n   &7rest\n&eCreate Trash Chest:\n&f1. Place a sign on a chest.\n&f2. Write:\n   &7[asc]\n   &7trash\n&f3. Right-click the sign to configure.\n&eBungeeCord:\n&fSet 'server_name' in config.yml for cross-server sorting.\n&eCommands:\n&f- &b/asc help &f- Shows this help.\n&f- &b/asc info &f- Shows plugin info.\n&f- &b/asc reload &f- Reloads the config (OP only).\n&f- &b/asc import &f- Imports data from players.yml into MySQL (OP only).\n&f- &b/asc export &f- Exports data from MySQL into players.yml (OP only).\n&f- &b/asc list <player> &f- Shows chest overview of a player (Admin).\n&6&l========================";
    private static final String INFO_DE = "&6&l=== AutoSortChest Info ===\n&ePlugin: &fAutoSortChest\n&eVersion: &f%version%\n&eConfig-Version: &f%config_version%\n&eServer-Name: &f%server_name%\n&eErsteller: &fExample_Dev\n&eBeschreibung: &fAutomatisches Sortieren von Items in Truhen.\n&6&l========================";
    private static final String INFO_EN = "&6&l=== AutoSortChest Info ===\n&ePlugin: &fAutoSortChest\n&eVersion: &f%version%\n&eConfig-Version: &f%config_version%\n&eServer Name: &f%server_name%\n&eAuthor: &fExample_Dev\n&eDescription: &fAutomatically sorts items into chests.\n&6&l========================";
    /**
     * Each marker starts with the section-sign colour code 8 (dark grey), so it is matched
     * together with its colour prefix.
     */
    private static final String CLEAN_SIGN_MARKER = "\u00A78[asc:target]";
    private static final String CLEAN_SIGN_MARKER_INPUT = "\u00A78[asc:input]";
    private static final String CLEAN_SIGN_MARKER_REST = "\u00A78[asc:rest]";
    private static final String CLEAN_SIGN_MARKER_TRASH = "\u00A78[asc:trash]";

    public FileConfiguration getPlayerData() { return playerData; }

    public void savePlayerDataPublic() { savePlayerData(); }

    public boolean isMysqlEnabled() { return mysqlEnabled; }

    public MySQLManager getMysqlManager() { return mysqlManager; }

    public String getServerName() { return serverName; }

    /**
     * Copies every player's YAML entries into MySQL. players.yml itself is left unchanged.
     */
    private void migrateYamlToMySQL() {
        if (playerData == null || mysqlManager == null) return;
        if (playerData.getConfigurationSection("players") == null) return;

        for (String uuidString : playerData.getConfigurationSection("players").getKeys(false)) {
            String name = uuidString;
            // The stored name falls back to the UUID string when the key is not a valid UUID or
            // the server knows no name for it.
            try {
                UUID uuid = UUID.fromString(uuidString);
                OfflinePlayer offline = getServer().getOfflinePlayer(uuid);
                if (offline != null && offline.getName() != null) name = offline.getName();
            } catch (Exception ignored) {}
            mysqlManager.savePlayer(uuidString, name);

            String inputListPath = "players." + uuidString + ".input-chests";
            if (playerData.contains(inputListPath)) {
                for (String chestId : playerData.getConfigurationSection(inputListPath).getKeys(false)) {
                    String path = inputListPath + "." + chestId;
                    String world = playerData.getString(path + ".world");
                    int x = playerData.getInt(path + ".x");
                    int y = playerData.getInt(path + ".y");
                    int z = playerData.getInt(path + ".z");
                    boolean isPublic = playerData.getBoolean(path + ".public", false);
                    mysqlManager.addInputChest(uuidString, chestId, world, x, y, z, isPublic);
                }
            }

            String targetPath = "players." + uuidString + ".target-chests";
            if (playerData.contains(targetPath)) {
                for (String item : playerData.getConfigurationSection(targetPath).getKeys(false)) {
                    String itemBase = targetPath + "." + item;
                    // A flat entry with world directly under the item is stored as slot 0.
                    if (playerData.contains(itemBase + ".world")) {
                        String world = playerData.getString(itemBase + ".world");
                        int x = playerData.getInt(itemBase + ".x");
                        int y = playerData.getInt(itemBase + ".y");
                        int z = playerData.getInt(itemBase + ".z");
                        boolean isPublic = playerData.getBoolean(itemBase + ".public", false);
                        mysqlManager.setTargetChest(uuidString, item, 0, world, x, y, z, isPublic, "");
                    } else if (playerData.isConfigurationSection(itemBase)) {
                        for (String slotKey : playerData.getConfigurationSection(itemBase).getKeys(false)) {
                            String slotPath = itemBase + "." + slotKey;
                            if (!playerData.contains(slotPath + ".world")) continue;
                            String world = playerData.getString(slotPath + ".world");
                            int x = playerData.getInt(slotPath + ".x");
                            int y = playerData.getInt(slotPath + ".y");
                            int z = playerData.getInt(slotPath + ".z");
                            boolean isPublic = playerData.getBoolean(slotPath + ".public", false);
                            int slot = 0;
                            // A slot key that is not a number is stored as slot 0.
                            try { slot = Integer.parseInt(slotKey); } catch (NumberFormatException ignored) {}
                            mysqlManager.setTargetChest(uuidString, item, slot, world, x, y, z, isPublic, "");
                        }
                    }
                }
            }

            String restBasePath = "players." + uuidString + ".rest-chests";
            // When rest-chests exists, the older single rest-chest entry is not read.
            if (playerData.contains(restBasePath)) {
                for (String slotKey : playerData.getConfigurationSection(restBasePath).getKeys(false)) {
                    String rPath = restBasePath + "." + slotKey;
                    String world = playerData.getString(rPath + ".world");
                    int x = playerData.getInt(rPath + ".x");
                    int y = playerData.getInt(rPath + ".y");
                    int z = playerData.getInt(rPath + ".z");
                    boolean isPublic = playerData.getBoolean(rPath + ".public", false);
                    mysqlManager.setRestChest(uuidString, world, x, y, z, isPublic);
                }
            } else {
                String restPath = "players." + uuidString + ".rest-chest";
                if (playerData.contains(restPath)) {
                    String world = playerData.getString(restPath + ".world");
                    int x = playerData.getInt(restPath + ".x");
                    int y = playerData.getInt(restPath + ".y");
                    int z = playerData.getInt(restPath + ".z");
                    boolean isPublic = playerData.getBoolean(restPath + ".public", false);
                    mysqlManager.setRestChest(uuidString, world, x, y, z, isPublic);
                }
            }

            String trashPath = "players." + uuidString + ".trash-chest";
            if (playerData.contains(trashPath + ".world")) {
                String world = playerData.getString(trashPath + ".world");
                int x = playerData.getInt(trashPath + ".x");
                int y = playerData.getInt(trashPath + ".y");
                int z = playerData.getInt(trashPath + ".z");
                // The trash chest is tagged with this server's name, which may be empty.
                mysqlManager.setTrashChest(uuidString, world, x, y, z, serverName);
            }

            java.util.List<String> trashItems = playerData.getStringList("players." + uuidString + ".trash-items");
            // Bukkit returns an empty list for a missing path, so players without trash items are
            // skipped.
            if (!trashItems.isEmpty()) {
                mysqlManager.setTrashItems(uuidString, trashItems);
            }
        }
        getLogger().info("Migration der YAML-Daten nach MySQL abgeschlossen.");
    }
}
