/*
 * Sorts items between chests marked by wall signs: a sign reading [asc] plus input, target/ziel,
 * rest or trash/müll gives the chest behind it a role, and a repeating task moves each input
 * chest's items into the owner's matching target chests, then rest chests, the trash chest, or a
 * MySQL transfer row for another server. Chest records live in the players.yml tree or, when MySQL
 * connects, behind MySQLManager, and nearly every accessor branches on mysqlEnabled &&
 * mysqlManager != null. Event handlers create, open, toggle and remove chests, while time-stamped
 * caches throttle full-chest checks and messages. Startup and reload load settings, then the
 * backend, then player data, and only then restyle signs and start timers.
 */
package com.velvator.autosortchest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plugin entry point that also handles the /asc command: help, info, reload, list, and moving
 * chest data in both directions between players.yml and MySQL.
 *
 * Turns "[asc]" signs on chests into trash, rest, input or target chests. Chest data goes to MySQL
 * when that is enabled and a manager exists, and to playerData otherwise.
 */
public class Main extends JavaPlugin implements Listener, CommandExecutor {
    /**
     * When true, checkInputChests also handles input rows that belong to other servers, and
     * distributeItemsForOwner may write transfer rows for items whose target or rest chest is
     * remote. loadOptionalSettings overwrites this initial value from server_crosslink.
     */
    private boolean serverCrosslink = true;
    /**
     * Identity of this server among servers sharing one database. Empty means legacy mode:
     * isRemoteChest then calls a chest remote only when its world is not loaded here, and
     * startTasks neither sends heartbeats nor polls incoming transfers.
     */
    private String serverName = "";
    /**
     * Handles for the four repeating tasks. startTasks, /asc reload and onDisable cancel and null
     * each one before anything new is scheduled, so a reload never leaves two copies of a timer
     * running side by side.
     */
    private BukkitTask sortTask = null;
    private BukkitTask cleanTask = null;
    private BukkitTask heartbeatTask = null;
    private BukkitTask restResortTask = null;
    /**
     * Owns the per-player trash chest and its item filter. It is created in onEnable and replaced
     * by a new instance on reload, after the old instance's auto-trash task was stopped.
     */
    private TrashChestManager trashChestManager;

    /**
     * Target of every players.yml write. loadPlayerData sets it to null when the file cannot be
     * parsed, and both flushPlayerData and savePlayerDataSync return early on null, so the
     * unreadable file is left on disk as it was.
     */
    private File playerDataFile;
    /**
     * In-memory YAML tree keyed players.<uuid>.<kind>; changes are made in place and only reach
     * disk through flushPlayerData, savePlayerDataSync or an export, which replaces the whole
     * object.
     */
    private FileConfiguration playerData;
    /**
     * Cached result of getConfig(), refreshed by /asc reload right after reloadConfig. Some
     * helpers such as isCleanSignMode and mergeSection call getConfig() directly, which returns
     * the same object once this field has been refreshed.
     */
    private FileConfiguration config;

    /**
     * Database gateway. After a failed connect in onEnable the object stays assigned while
     * mysqlEnabled turns false, which is why every MySQL branch tests both values; reload instead
     * sets it to null when connecting fails.
     */
    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUser;
    private String mysqlPassword;

    /**
     * World names compared with List.contains, so matching is exact and case-sensitive.
     * Blacklisted worlds reject sign creation and are skipped by input sorting and by rest
     * resorting.
     */
    private List<String> worldBlacklist;
    /**
     * Period of the sort timer in ticks, at least 1 after loadOptionalSettings; at 20 ticks per
     * second the default of 20 sorts every input chest once a second.
     */
    private int sortIntervalTicks;
    /**
     * Period of the rest resort timer in ticks; 0 or below leaves that timer unscheduled in
     * startTasks.
     */
    private int restResortIntervalTicks;
    /**
     * Group name to limits, each map always holding the four keys input, rest, target and
     * target_per_item; filled by loadOptionalSettings and read by getChestLimitForPlayer.
     */
    private Map<String, Map<String, Integer>> chestLimits;

    /**
     * Copies every optional key from config into fields, each with an inline default, so a missing
     * key never leaves a field unset. It runs before MySQL is connected in onEnable, because the
     * connection fields come from here, and again on reload. chestLimits is rebuilt from scratch
     * each time, so groups removed from config.yml disappear on the next reload.
     */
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
        // A period below one tick is raised to 1 and logged, so the sort timer always receives a
        // positive period.
        if (sortIntervalTicks < 1) {
            getLogger().warning("sort_interval_ticks war zu niedrig (" + sortIntervalTicks + ")! Wird auf 1 gesetzt.");
            sortIntervalTicks = 1;
        }
        // The default of 0 keeps rest resorting off unless the config asks for it.
        restResortIntervalTicks = config.getInt("rest_resort_interval_ticks", 0);

        // Trimmed so a value of only spaces counts as unset and keeps the legacy, world-based
        // remote detection.
        serverName = config.getString("server_name", "").trim();
        if (!serverName.isEmpty()) {
            getLogger().info("[BungeeCord] server_name = \"" + serverName + "\"");
        }

        // When false, all limit checks in sign creation and target registration are skipped, and
        // /asc list shows '*' as maximum for online players.
        chestLimitsEnabled = config.getBoolean("chest_limits.enabled", true);
        chestLimits = new HashMap<>();
        if (config.isConfigurationSection("chest_limits")) {
            // Each direct child of chest_limits except the 'enabled' switch is a permission group,
            // later matched against the node autosortchest.limit.<group>.
            for (String group : config.getConfigurationSection("chest_limits").getKeys(false)) {
                if (group.equals("enabled")) {
                    continue;
                }
                Map<String, Integer> limits = new HashMap<>();
                // Section form: keys missing inside a group default to input 1, rest 1, target 50
                // and target_per_item 1.
                if (config.isConfigurationSection("chest_limits." + group)) {
                    limits.put("input", config.getInt("chest_limits." + group + ".input", 1));
                    limits.put("rest", config.getInt("chest_limits." + group + ".rest", 1));
                    limits.put("target", config.getInt("chest_limits." + group + ".target", 50));
                    limits.put("target_per_item", config.getInt("chest_limits." + group + ".target_per_item", 1));
                } else {
                    // Legacy format: a plain number is the target chest limit
                    int legacy = config.getInt("chest_limits." + group, 50);
                    // A group written as 'vip: 100' thus yields input 1, rest 1, target 100 and
                    // target_per_item 1.
                    limits.put("input", 1);
                    limits.put("rest", 1);
                    limits.put("target", legacy);
                    limits.put("target_per_item", 1);
                }
                chestLimits.put(group, limits);
            }
        }
    }

    /**
     * Schedules the timers, cancelling existing ones first so it can run again on reload. Sorting
     * starts after 20 ticks and repeats every sortIntervalTicks; cleaning runs every 1200 ticks,
     * one minute at 20 ticks per second; heartbeats run off the main thread every 600 ticks, only
     * with MySQL and a server name; rest resorting starts after 100 ticks when its interval is
     * positive.
     */
    private void startTasks() {
        if (sortTask != null) { sortTask.cancel(); sortTask = null; }
        if (cleanTask != null) { cleanTask.cancel(); cleanTask = null; }
        if (heartbeatTask != null) { heartbeatTask.cancel(); heartbeatTask = null; }
        if (restResortTask != null) { restResortTask.cancel(); restResortTask = null; }
        sortTask = new BukkitRunnable() {
            @Override
            public void run() {
                checkInputChests();
                // Incoming transfers are only polled when other servers can address this one,
                // which needs an active database and a non-empty server name.
                if (mysqlEnabled && mysqlManager != null && !serverName.isEmpty()) {
                    processIncomingTransfers();
                }
            }
        }.runTaskTimer(this, 20L, sortIntervalTicks > 0 ? sortIntervalTicks : 20L);
        // Once a minute, expired cache entries are dropped and a pending players.yml change is
        // written asynchronously, so edits reach disk about a minute after being marked dirty at
        // most, unless a write is still running.
        cleanTask = new BukkitRunnable() {
            @Override
            public void run() { cleanMessageTracker(); flushPlayerData(); }
        }.runTaskTimer(this, 1200L, 1200L);
        if (mysqlEnabled && mysqlManager != null && !serverName.isEmpty()) {
            // The heartbeat is the only timer body that runs off the main thread; it passes
            // serverName to the manager and touches no world state.
            heartbeatTask = new BukkitRunnable() {
                @Override
                public void run() { mysqlManager.heartbeat(serverName); }
            }.runTaskTimerAsynchronously(this, 20L, 600L);
        }
        if (restResortIntervalTicks > 0) {
            restResortTask = new BukkitRunnable() {
                @Override
                public void run() { resortRestChests(); }
            }.runTaskTimer(this, 100L, restResortIntervalTicks);
        }
        // The trash manager's own timer is started here so enable and reload start it in one
        // place; reload stops the previous manager's timer itself before creating the new one.
        if (trashChestManager != null) {
            trashChestManager.startAutoTrashTask();
        }
    }

    /**
     * Decides whether a database row describes a chest on another server. When this server and the
     * row both carry a server name, the names are compared, e.g. serverName 'lobby' against row
     * server 'survival' gives true. Otherwise the row counts as remote only when its world is not
     * loaded here. A null row yields false.
     */
    private boolean isRemoteChest(Map<String, Object> chestMap) {
        if (chestMap == null) return false;
        String chestServer = (String) chestMap.getOrDefault("server", "");
        if (!serverName.isEmpty() && !chestServer.isEmpty()) {
            return !chestServer.equals(serverName);
        }
        String worldName = (String) chestMap.get("world");
        return Bukkit.getWorld(worldName) == null;
    }

    /**
     * Returns the row's server name, or an empty string when the row or the key is missing;
     * callers print the empty case as an unknown destination.
     */
    private String getChestServer(Map<String, Object> chestMap) {
        if (chestMap == null) return "";
        return (String) chestMap.getOrDefault("server", "");
    }

    /**
     * Resolves a player's limit for one chest type. Admins and holders of
     * autosortchest.limit.bypass get Integer.MAX_VALUE. Otherwise groups are tried from highest
     * target limit down, and the first group whose permission the player holds supplies the value,
     * 1 when that type key is missing. A player in no group gets 0, which callers treat as no
     * allowance at all.
     */
    private int getChestLimitForPlayer(Player player, String type) {
        if (isAdmin(player) || player.hasPermission("autosortchest.limit.bypass")) {
            return Integer.MAX_VALUE;
        }
        // Check groups with the highest target limit first
        List<String> groups = new java.util.ArrayList<>(chestLimits.keySet());
        // Sorting by descending target limit decides which group wins for a player holding several
        // permissions: with default (target 50) and vip (target 100), vip's values are used for
        // every type, even if default allows more input chests.
        groups.sort((groupA, groupB) -> {
            int limitA = chestLimits.getOrDefault(groupA, new java.util.HashMap<>()).getOrDefault("target", 0);
            int limitB = chestLimits.getOrDefault(groupB, new java.util.HashMap<>()).getOrDefault("target", 0);
            return Integer.compare(limitB, limitA);
        });
        for (String group : groups) {
            if (player.hasPermission("autosortchest.limit." + group)) {
                Map<String, Integer> limits = chestLimits.get(group);
                if (limits != null) {
                    return limits.getOrDefault(type, 1);
                }
            }
        }
        // No matching group: callers compare current counts against 0, so creation is refused
        // whenever limits are enabled.
        return 0;
    }

    /**
     * Shorthand for the target limit of a player.
     */
    private int getChestLimitForPlayer(Player player) {
        return getChestLimitForPlayer(player, "target");
    }

    /**
     * Set from chest_limits.enabled in loadOptionalSettings; the initial value only matters until
     * that first runs.
     */
    private boolean chestLimitsEnabled = true;
    /**
     * Per player and material, the time the last full-chest or missing-chest message was sent;
     * canSendFullChestMessage writes it and cleanMessageTracker prunes it.
     */
    private final Map<UUID, Map<Material, Long>> fullChestMessageTracker = new HashMap<>();
    /**
     * Five minutes in milliseconds between two messages for the same player and material.
     */
    private static final long MESSAGE_COOLDOWN = 300000L;
    /**
     * Key world:x:y:z to the time a chest was last seen unable to take everything; such chests are
     * passed over as destinations for FULL_CHEST_CACHE_DURATION.
     */
    private final Map<String, Long> fullChestLocationCache = new HashMap<>();
    /**
     * Ten seconds; after this a chest marked full is tried again, so space freed by a player is
     * used within that time.
     */
    private static final long FULL_CHEST_CACHE_DURATION = 10000L;

    /**
     * Public flags fetched from MySQL by isChestPublic, keyed world:x:y:z, with their fetch times
     * kept in the second map; both maps are written and pruned together.
     */
    private final Map<String, Boolean> chestPublicCache = new HashMap<>();
    private final Map<String, Long> chestPublicCacheTimestamps = new HashMap<>();
    /**
     * Five seconds, so a public toggle stored from another server is seen here within that time.
     */
    private static final long CHEST_PUBLIC_CACHE_TTL = 5000L;

    /**
     * YAML-mode public lookup: only public locations are stored, always as true, so a missing key
     * means private.
     */
    private final Map<String, Boolean> yamlPublicLocationCache = new HashMap<>();
    /**
     * True only for a location stored as public; keys use the same world:x:y:z form as the other
     * caches.
     */
    private boolean isPublicInYamlCache(String world, int x, int y, int z) {
        return yamlPublicLocationCache.getOrDefault(world + ":" + x + ":" + y + ":" + z, false);
    }
    /**
     * Stores public locations and deletes private ones, keeping the map limited to public entries.
     */
    private void updateYamlPublicCache(String world, int x, int y, int z, boolean isPublic) {
        String key = world + ":" + x + ":" + y + ":" + z;
        if (isPublic) yamlPublicLocationCache.put(key, true);
        else yamlPublicLocationCache.remove(key);
    }
    /**
     * Drops one location regardless of its flag.
     */
    private void removeFromYamlPublicCache(String world, int x, int y, int z) {
        yamlPublicLocationCache.remove(world + ":" + x + ":" + y + ":" + z);
    }
    /**
     * Rebuilds the public cache from players.yml: each input chest, each target chest in both the
     * nested slot form and the flat single-location form, and each rest-chests entry whose public
     * flag is true. The legacy single input-chest and rest-chest paths are not read. It runs after
     * every load and again on reload.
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
                        updateYamlPublicCache(playerData.getString(p + ".world", ""), playerData.getInt(p + ".x"), playerData.getInt(p + ".y"), playerData.getInt(p + ".z"), true);
                    }
                }
            }
            String targetBase = "players." + uuidString + ".target-chests";
            if (playerData.contains(targetBase)) {
                for (String item : playerData.getConfigurationSection(targetBase).getKeys(false)) {
                    String itemBase = targetBase + "." + item;
                    // A target item section without its own world key is the nested form, whose
                    // children are slot numbers; otherwise the item section itself holds world, x,
                    // y, z and public.
                    if (playerData.isConfigurationSection(itemBase) && !playerData.contains(itemBase + ".world")) {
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
        // The count is logged only in debug mode.
        if (isDebug()) {
            getLogger().info("[YamlPublicCache] " + yamlPublicLocationCache.size() + " öffentliche Locations geladen.");
        }
    }

    /**
     * Last right-click time per player and sign, keyed uuid:x:y:z, used to drop repeated clicks
     * arriving within SIGN_INTERACT_COOLDOWN_MS.
     */
    private final Map<String, Long> signInteractCooldown = new HashMap<>();
    /**
     * 300 milliseconds between two handled clicks of one player on one sign.
     */
    private static final long SIGN_INTERACT_COOLDOWN_MS = 300L;

    /**
     * Player to chest location for an inventory shown in place of a real chest; onInventoryClose
     * removes the entry and copies the shown contents back into the chest at that location.
     */
    private final Map<UUID, Location> openCustomInventories = new HashMap<>();
    /**
     * Set by savePlayerData and by a failed async write, cleared by flushPlayerData; volatile
     * because the async write task may set it from another thread.
     */
    private volatile boolean playerDataDirty = false;
    /**
     * Guards against two overlapping async writes of players.yml; it is cleared in the write
     * task's finally block, whether the write succeeded or not.
     */
    private volatile boolean saveInProgress = false;
    /**
     * Value that updateConfig writes into the config's version key whenever the file holds a
     * different one.
     */
    private static final String CONFIG_VERSION = "2.4";
    /**
     * Set on the main thread by the update-check callback and read by onPlayerJoin to decide
     * whether admins are notified.
     */
    private boolean updateAvailable = false;
    private String latestVersion = "";
    /**
     * Help and info texts with '&' colour codes and newline separators; onCommand builds its own
     * copies of these texts inline.
     */
    private static final String HELP_DE = "&6&l=== AutoSortChest Hilfe ===\n&eEingangstruhe erstellen:\n&f1. Platziere ein Schild an einer Truhe.\n&f2. Schreibe:\n   &7[asc]\n   &7input\n&f3. F\u00fclle die Truhe mit Items.\n&eZieltruhe erstellen:\n&f1. Platziere ein Schild an einer Truhe.\n&f2. Schreibe:\n   &7[asc]\n   &7ziel\n&f3. Rechtsklicke mit einem Item in der Hand.\n&eRest-Truhe (Fallback) erstellen:\n&f1. Platziere ein Schild an einer Truhe.\n&f2. Schreibe:\n   &7[asc]\n   &7rest\n&eM\u00fclltruhe erstellen:\n&f1. Platziere ein Schild an einer Truhe.\n&f2. Schreibe:\n   &7[asc]\n   &7trash\n&f3. Rechtsklicke das Schild zum Konfigurieren.\n&eBungeeCord:\n&fSetze 'server_name' in config.yml f\u00fcr server\u00fcbergreifendes Sortieren.\n&eBefehle:\n&f- &b/asc help &f- Zeigt diese Hilfe.\n&f- &b/asc info &f- Zeigt Plugin-Informationen.\n&f- &b/asc reload &f- L\u00e4dt die Konfiguration neu (OP).\n&f- &b/asc import &f- Importiert Daten aus players.yml in MySQL (OP).\n&f- &b/asc export &f- Exportiert Daten aus MySQL in players.yml (OP).\n&f- &b/asc list <Spieler> &f- Zeigt Truhen-\u00dcbersicht eines Spielers (Admin).\n&6&l========================";
    private static final String HELP_EN = "&6&l=== AutoSortChest Help ===\n&eCreate Input Chest:\n&f1. Place a sign on a chest.\n&f2. Write:\n   &7[asc]\n   &7input\n&f3. Fill the chest with items.\n&eCreate Target Chest:\n&f1. Place a sign on a chest.\n&f2. Write:\n   &7[asc]\n   &7target\n&f3. Right-click with an item in hand.\n&eCreate Rest Chest (Fallback):\n&f1. Place a sign on a chest.\n&f2. Write:\n   &7[asc]\n   &7rest\n&eCreate Trash Chest:\n&f1. Place a sign on a chest.\n&f2. Write:\n   &7[asc]\n   &7trash\n&f3. Right-click the sign to configure.\n&eBungeeCord:\n&fSet 'server_name' in config.yml for cross-server sorting.\n&eCommands:\n&f- &b/asc help &f- Shows this help.\n&f- &b/asc info &f- Shows plugin info.\n&f- &b/asc reload &f- Reloads the config (OP only).\n&f- &b/asc import &f- Imports data from players.yml into MySQL (OP only).\n&f- &b/asc export &f- Exports data from MySQL into players.yml (OP only).\n&f- &b/asc list <player> &f- Shows chest overview of a player (Admin).\n&6&l========================";
    private static final String INFO_DE = "&6&l=== AutoSortChest Info ===\n&ePlugin: &fAutoSortChest\n&eVersion: &f%version%\n&eConfig-Version: &f%config_version%\n&eServer-Name: &f%server_name%\n&eErsteller: &fExample_Dev\n&eBeschreibung: &fAutomatisches Sortieren von Items in Truhen.\n&6&l========================";
    private static final String INFO_EN = "&6&l=== AutoSortChest Info ===\n&ePlugin: &fAutoSortChest\n&eVersion: &f%version%\n&eConfig-Version: &f%config_version%\n&eServer Name: &f%server_name%\n&eAuthor: &fExample_Dev\n&eDescription: &fAutomatically sorts items into chests.\n&6&l========================";
    /**
     * Fourth-line markers of clean signs, prefixed with the dark gray colour code. Detection
     * strips colours and searches for the bracketed text, so a marker is recognized whatever
     * colour it carries.
     */
    private static final String CLEAN_SIGN_MARKER = "\u00A78[asc:target]";
    private static final String CLEAN_SIGN_MARKER_INPUT = "\u00A78[asc:input]";
    private static final String CLEAN_SIGN_MARKER_REST = "\u00A78[asc:rest]";
    private static final String CLEAN_SIGN_MARKER_TRASH = "\u00A78[asc:trash]";

    /**
     * Exposes the live tree, not a copy, so changes made through it reach disk only after
     * savePlayerDataPublic marks it dirty and the next flush runs.
     */
    public FileConfiguration getPlayerData() { return playerData; }

    /**
     * Marks players.yml dirty; the write itself happens at the next clean task run.
     */
    public void savePlayerDataPublic() { savePlayerData(); }

    /**
     * Reports the current flag, which turns false when connecting failed at startup or reload.
     */
    public boolean isMysqlEnabled() { return mysqlEnabled; }

    public MySQLManager getMysqlManager() { return mysqlManager; }

    public String getServerName() { return serverName; }

    /**
     * Copies the whole YAML tree into MySQL once: players with their names, input chests with
     * their ids, target chests, rest chests, the trash chest and its item list. onEnable calls it
     * only when the database holds no players. Target rows are written with an empty server name
     * and the trash chest with this server's name; flat target entries become slot 0.
     */
    private void migrateYamlToMySQL() {
        if (playerData == null || mysqlManager == null) return;
        if (playerData.getConfigurationSection("players") == null) return;

        for (String uuidString : playerData.getConfigurationSection("players").getKeys(false)) {
            // The name falls back to the UUID string when the key does not parse or the server
            // does not know the player.
            String name = uuidString;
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
                    // A world key directly under the item means the flat single-location form,
                    // stored as slot 0; otherwise each child is a slot section, skipped when it
                    // has no world.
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
                            // Slot keys are expected to be numbers; a key that does not parse is
                            // written as slot 0.
                            try { slot = Integer.parseInt(slotKey); } catch (NumberFormatException ignored) {}
                            mysqlManager.setTargetChest(uuidString, item, slot, world, x, y, z, isPublic, "");
                        }
                    }
                }
            }

            String restBasePath = "players." + uuidString + ".rest-chests";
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

            // A trash chest is copied only when its world key is present.
            String trashPath = "players." + uuidString + ".trash-chest";
            if (playerData.contains(trashPath + ".world")) {
                String world = playerData.getString(trashPath + ".world");
                int x = playerData.getInt(trashPath + ".x");
                int y = playerData.getInt(trashPath + ".y");
                int z = playerData.getInt(trashPath + ".z");
                mysqlManager.setTrashChest(uuidString, world, x, y, z, serverName);
            }

            // The trash filter list is passed on only when it holds at least one entry.
            java.util.List<String> trashItems = playerData.getStringList("players." + uuidString + ".trash-items");
            if (!trashItems.isEmpty()) {
                mysqlManager.setTrashItems(uuidString, trashItems);
            }
        }
        getLogger().info("Migration der YAML-Daten nach MySQL abgeschlossen.");
    }

    /**
     * Exportiert alle Spielerdaten aus MySQL zurück in players.yml.
     * @return Anzahl der exportierten Spieler, oder -1 bei Fehler/wenn MySQL nicht aktiv.
     */
    private int exportMySQLToYaml() {
        // Rebuilds players.yml from MySQL: a timestamped backup of the current file, a fresh tree
        // filled with input, target and rest chests of every database player, then a save and a
        // swap of playerData. It returns the number of players, or -1 without a manager or on any
        // exception. Trash chests and filters are not part of this export.
        if (mysqlManager == null) return -1;
        
        // Backup vorher erstellen
        File backupFile = new File(getDataFolder(), "players_backup_" + System.currentTimeMillis() + ".yml");
        // The backup name carries the current time in milliseconds, so Files.copy does not meet an
        // existing file; a failed copy is only logged and the export goes on.
        if (playerDataFile != null && playerDataFile.exists()) {
            try {
                java.nio.file.Files.copy(playerDataFile.toPath(), backupFile.toPath());
                getLogger().info("Backup der players.yml erstellt: " + backupFile.getName());
            } catch (java.io.IOException e) {
                getLogger().warning("Backup fehlgeschlagen: " + e.getMessage());
            }
        }
        
        // Neue leere Konfiguration erstellen
        FileConfiguration exportData = new YamlConfiguration();
        exportData.createSection("players");
        
        int playerCount = 0;
        
        try {
            // Alle Spieler aus MySQL holen
            java.util.List<java.util.Map<String, Object>> allPlayers = mysqlManager.getAllPlayers();
            
            for (java.util.Map<String, Object> playerRow : allPlayers) {
                String uuidString = (String) playerRow.get("uuid");
                // Every database player is counted, including players without any chest rows, who
                // leave no section in the new tree.
                playerCount++;
                
                // Eingangstruhen exportieren
                java.util.List<java.util.Map<String, Object>> inputChests = mysqlManager.getInputChests(uuidString);
                for (java.util.Map<String, Object> chest : inputChests) {
                    String chestId = (String) chest.get("chest_id");
                    String path = "players." + uuidString + ".input-chests." + chestId;
                    exportData.set(path + ".world", chest.get("world"));
                    exportData.set(path + ".x", chest.get("x"));
                    exportData.set(path + ".y", chest.get("y"));
                    exportData.set(path + ".z", chest.get("z"));
                    exportData.set(path + ".public", chest.get("public"));
                }
                
                // Zieltruhen exportieren
                java.util.List<java.util.Map<String, Object>> targetChests = mysqlManager.getTargetChests(uuidString);
                for (java.util.Map<String, Object> chest : targetChests) {
                    String item = (String) chest.get("item");
                    // Each target chest keeps its slot from the database, so several chests of one
                    // item are all exported.
                    String path = "players." + uuidString + ".target-chests." + item + "." + chest.get("slot");
                    exportData.set(path + ".world", chest.get("world"));
                    exportData.set(path + ".x", chest.get("x"));
                    exportData.set(path + ".y", chest.get("y"));
                    exportData.set(path + ".z", chest.get("z"));
                    exportData.set(path + ".public", chest.get("public"));
                }
                
                // Restkisten exportieren
                java.util.List<java.util.Map<String, Object>> restChests = mysqlManager.getRestChests(uuidString);
                for (java.util.Map<String, Object> restChest : restChests) {
                    // The slot must be an Integer in the row map; it becomes the numeric key under
                    // rest-chests.
                    int restSlot = (int) restChest.get("slot");
                    String path = "players." + uuidString + ".rest-chests." + restSlot;
                    exportData.set(path + ".world", restChest.get("world"));
                    exportData.set(path + ".x", restChest.get("x"));
                    exportData.set(path + ".y", restChest.get("y"));
                    exportData.set(path + ".z", restChest.get("z"));
                    exportData.set(path + ".public", restChest.get("public"));
                }
            }
            
            // The tree is saved before playerData is replaced, so an exception during the save
            // leaves the old tree in use.
            exportData.save(playerDataFile);
            playerData = exportData;
            
            getLogger().info("MySQL-Export nach YAML abgeschlossen. " + playerCount + " Spieler exportiert.");
            return playerCount;
            
        } catch (Exception e) {
            getLogger().warning("Fehler beim MySQL-Export: " + e.getMessage());
            return -1;
        }
    }
    
    /**
     * Startup order matters: settings first because MySQL needs the connection fields; the backend
     * next because loading and migration test it; player data before migration, sign updates and
     * timers, which all read it; the trash manager before updateExistingSigns and startTasks,
     * which both call into it.
     */
    @Override
    public void onEnable() {
        // Config initialisieren
        saveDefaultConfig();
        config = getConfig();
        
        loadOptionalSettings();
        
        // MySQL initialisieren
        if (mysqlEnabled) {
            // A failed connect switches this run to YAML; the manager object stays assigned.
            mysqlManager = new MySQLManager(mysqlHost, mysqlPort, mysqlDatabase, mysqlUser, mysqlPassword);
            if (mysqlManager.connect()) {
                // Tables are prepared right after connecting, before migration or any query
                // touches them.
                mysqlManager.setupTables();
                mysqlManager.setupTransferTable();
                
                getLogger().info("MySQL-Verbindung erfolgreich hergestellt.");
            } else {
                getLogger().warning("MySQL-Verbindung fehlgeschlagen! Fallback auf YAML.");
                mysqlEnabled = false;
            }
        }

        // Spielerdaten-Datei initialisieren
        playerDataFile = new File(getDataFolder(), "players.yml");
        if (!playerDataFile.exists()) {
            saveResource("players.yml", false);
        }
        loadPlayerData();
        
        // Bei leerer MySQL-DB einmalig YAML-Daten migrieren
        if (mysqlEnabled && mysqlManager != null) {
            if (mysqlManager.getAllPlayers().isEmpty()) {
                getLogger().info("Leere MySQL-Datenbank erkannt – migriere YAML-Daten einmalig...");
                migrateYamlToMySQL();
            } else {
                
                getLogger().info("MySQL enthält bereits Spielerdaten – automatische Migration übersprungen.");
            }
        }

        // Events und Commands registrieren
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("asc").setExecutor(this);

        // Manager initialisieren
        this.trashChestManager = new TrashChestManager(this);

        // Tasks starten
        startTasks();

        // Config auf neueste Version updaten
        updateConfig();

        // [input][eingang] und [trash]/[müll] Schilder migrieren/normalisieren
        updateExistingSigns();

        // Migriere Alt-Schilder ([Eingang]) zu neuem Format
        migrateInputChests();

        // Update-Checker: Prüft auf neue Version asynchron
        new UpdateChecker(this, 131309).getVersion(version -> {
            
            // The version check answers through a callback; runTask moves the handling onto the
            // main thread before latestVersion and updateAvailable are written.
            Bukkit.getScheduler().runTask(this, () -> {
                latestVersion = version;
                
                // Vergleiche Versionen
                if (UpdateChecker.isCurrentVersionUpToDate(getDescription().getVersion(), version)) {
                    updateAvailable = false;
                    getLogger().info("Es ist kein neues Update verfügbar. (Laufend: " + getDescription().getVersion() + " / SpigotMC: " + version + ")");
                } else {
                    updateAvailable = true;
                    getLogger().info(" ");
                    
                    getLogger().info("========================================");
                    getLogger().info("Eine neue Version ist verfügbar: " + version);
                    getLogger().info("Deine Version: " + getDescription().getVersion());
                    getLogger().info("Download: https://www.spigotmc.org/resources/131309/");
                    getLogger().info("========================================");
                    getLogger().info(" ");
                }
            });
        });

        // ASCII-Art Logging
        getLogger().info("");
        getLogger().info("  ___        _        _____            _   _____ _               _   ");
        getLogger().info(" / _ \\      | |      /  ___|          | | /  __ \\ |             | |  ");
        getLogger().info("/ /_\\ \\_   _| |_ ___ \\ `--.  ___  _ __| |_| /  \\/ |__   ___  ___| |_ ");
        getLogger().info("|  _  | | | | __/ _ \\ `--. \\ / _ \\| '__| __| |   | '_ \\ / _ \\/ __| __|");
        getLogger().info("| | | | |_| | || (_) /\\__/ / (_) | |  | |_| \\__/\\ | | |  __/\\__ \\ |_ ");
        getLogger().info("\\_| |_/\\__,_|\\__\\___/\\____/ \\___/|_|   \\__|\\____/_| |_|\\___||___/\\__|");
        getLogger().info("");
        getLogger().info("AutoSortChest Plugin aktiviert! Version: " + getDescription().getVersion());

        if (serverCrosslink) {
            getLogger().info("Serverübergreifende Sortierung ist aktiviert (server_crosslink=true).");
        }
        if (!serverName.isEmpty()) getLogger().info("[BungeeCord] Dieser Server läuft als: \"" + serverName + "\"");
        else getLogger().info("[BungeeCord] Kein server_name gesetzt – Legacy-Modus (welt-basiert).");
    }

    /**
     * Prüft, ob eine Welt auf der Blacklist steht.
     * @param world Die zu prüfende Welt
     * @return true wenn die Welt blockiert ist
     */
    private boolean isWorldBlacklisted(World world) {
        // A null world counts as allowed, so callers may pass getWorld() of any location.
        if (world == null) {
            return false;
        }
        return worldBlacklist != null && worldBlacklist.contains(world.getName());
    }

    /**
     * Shuts down in order: timers first so no sort or flush runs during teardown, then the trash
     * timer, then a synchronous save, because the asynchronous path hands the write to a scheduler
     * task, and the database connection last.
     */
    @Override
    public void onDisable() {
        // Tasks stoppen
        if (sortTask != null) {
            sortTask.cancel();
            sortTask = null;
        }
        if (cleanTask != null) {
            cleanTask.cancel();
            cleanTask = null;
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        if (restResortTask != null) {
            restResortTask.cancel();
            restResortTask = null;
        }
        if (trashChestManager != null) trashChestManager.stopAutoTrashTask();

        // Spielerdaten synchron speichern
        savePlayerDataSync();

        // MySQL-Verbindung trennen
        if (mysqlEnabled && mysqlManager != null) {
            mysqlManager.disconnect();
        }

        getLogger().info("AutoSortChest Plugin deaktiviert!");
    }

    /**
     * EventHandler für Spieler-Joins – benachrichtigt Admins bei verfügbarem Update.
     * @param event Das PlayerJoinEvent
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Only admins hear about updates, and only after the check found one; both conditions are
        // tested again at each join.
        if (!updateAvailable) {
            return;
        }

        Player player = event.getPlayer();
        if (!isAdmin(player)) {
            return;
        }

        // Nachricht nach kurzer Verzögerung senden
        new org.bukkit.scheduler.BukkitRunnable() {
            @Override
            public void run() {
                // Sent 20 ticks after the join event, about one second at the normal tick rate.
                player.sendMessage(ChatColor.GOLD + "========================================");
                player.sendMessage(ChatColor.GOLD + "[AutoSortChest] " + ChatColor.YELLOW + "Es ist ein Update verfügbar!");
                player.sendMessage(ChatColor.GRAY + "Deine Version: " + ChatColor.RED + getDescription().getVersion());
                player.sendMessage(ChatColor.GRAY + "Neue Version: " + ChatColor.GREEN + latestVersion);
                player.sendMessage(ChatColor.GRAY + "Download: " + ChatColor.AQUA + "https://www.spigotmc.org/resources/131309/");
                player.sendMessage(ChatColor.GOLD + "========================================");
            }
        }.runTaskLater(this, 20L);
    }

    /**
     * Prüft, ob ein Spieler Admin-Rechte besitzt (Operator oder autosortchest.admin).
     * @param player Der Spieler
     * @return true wenn Admin
     */
    private boolean isAdmin(Player player) {
        // Admin means operator or holder of autosortchest.admin; admins pass ownership checks,
        // chest limits and the sneak-to-break rule.
        return player.isOp() || player.hasPermission("autosortchest.admin");
    }

    /** Besitzer-UUID: der Klickende selbst, sonst (Admin) der Spieler mit dem Namen vom Schild. */
    private UUID getSignOwnerUUID(UUID playerUUID, boolean isOwner, String ownerName) {
        // For a non-owner, the sign's name is resolved through the offline player cache; a name
        // that never joined falls back to the clicking player's UUID, so toggles by an admin are
        // then written under the admin's own UUID.
        if (!isOwner) {
            @SuppressWarnings("deprecation") OfflinePlayer owner = Bukkit.getOfflinePlayer(ownerName);
            if (owner.hasPlayedBefore() && owner.getUniqueId() != null) {
                return owner.getUniqueId();
            }
        }
        return playerUUID;
    }

    /**
     * Prüft, ob ein Text einen Ziel-Schild-Eintrag darstellt ("ziel" oder "target").
     * @param text Der zu prüfende Text
     * @return true wenn Ziel-Schild
     */
    private boolean isZiel(String text) {
        return text.equalsIgnoreCase("ziel") || text.equalsIgnoreCase("target");
    }

    /**
     * Prüft, ob ein Text einen Müll-Schild-Eintrag darstellt ("trash", "müll" oder "mull").
     * @param text Der zu prüfende Text
     * @return true wenn Müll-Schild
     */
    private boolean isMuell(String text) {
        return text.equalsIgnoreCase("trash") || text.equalsIgnoreCase("müll") || text.equalsIgnoreCase("mull");
    }

    /**
     * Gibt die sprachabhängige Schild-Beschriftung (Config "language": de/en) für einen Schlüssel zurück.
     * @param key z.B. "target", "trash", "input_clean"
     * @return Sprach-String
     */
    private String getSignLabel(String key) {
        // Only 'en' switches to English; any other language value, or a missing config, gives the
        // German label, and unknown keys come back unchanged.
        boolean isEn = "en".equalsIgnoreCase(config != null ? config.getString("language", "de") : "de");
        switch (key) {
            case "target": return isEn ? "target" : "ziel";
            case "input_clean": return isEn ? "Input" : "Eingang";
            case "trash_clean": return isEn ? "Trash" : "Müll";
            case "trash": return isEn ? "trash" : "m\u00fcll";
            case "public": return isEn ? "Public" : "Öffentlich";
            case "private": return isEn ? "Private" : "Privat";
            default: return key;
        }
    }

    /**
     * Prüft ob der Server im "Clean Sign Mode" läuft (sign-style.clean-target).
     * 
     * @return true wenn clean-target aktiviert ist
     */
    private boolean isCleanSignMode() {
        // Reads getConfig() on each call, so a reload changes the style of signs written
        // afterwards.
        return getConfig().getBoolean("sign-style.clean-target", false);
    }

    /**
     * Prüft ob ein Schild ein Clean Sign Ziel-Marker hat (Line3 enthält [asc:target]).
     * Funktioniert unabhängig vom clean-target Config-Wert.
     * 
     * @param sign Das zu prüfende Schild
     * @return true wenn [asc:target] in Line3 vorhanden
     */
    private boolean isCleanTargetSign(Sign sign) {
        // Sign line index 3 is the fourth line; stripping colours removes the dark gray prefix so
        // the bracketed text can be found anywhere on it.
        String line3 = org.bukkit.ChatColor.stripColor(sign.getLine(3));
        return line3.contains("[asc:target]");
    }

    /**
     * Prüft ob ein Schild ein Clean Input Sign ist (Line3 enthält [asc:input]).
     * 
     * @param sign Das zu prüfende Schild
     * @return true wenn [asc:input]
     */
    private boolean isCleanInputSign(Sign sign) {
        String line3 = org.bukkit.ChatColor.stripColor(sign.getLine(3));
        return line3.contains("[asc:input]");
    }

    /**
     * Prüft ob ein Schild ein Clean Rest-Sign ist (Line3 enthält [asc:rest]).
     * 
     * @param sign Das zu prüfende Schild
     * @return true wenn [asc:rest]
     */
    private boolean isCleanRestSign(Sign sign) {
        String line3 = org.bukkit.ChatColor.stripColor(sign.getLine(3));
        return line3.contains("[asc:rest]");
    }

    /**
     * Prüft ob ein Schild ein Clean Trash Sign ist (Line3 enthält [asc:trash]).
     * 
     * @param sign Das zu prüfende Schild
     * @return true wenn [asc:trash]
     */
    private boolean isCleanTrashSign(Sign sign) {
        String line3 = org.bukkit.ChatColor.stripColor(sign.getLine(3));
        return line3.contains("[asc:trash]");
    }

    /**
     * Prüft ob ein Schild irgendein Clean Sign ist ([asc:*]).
     * 
     * @param sign Das zu prüfende Schild
     * @return true wenn irgendein [asc:...] vorhanden
     */
    private boolean isAnyCleanSign(Sign sign) {
        String line3 = org.bukkit.ChatColor.stripColor(sign.getLine(3));
        // True for any of the four markers; lets callers treat a clean sign like an [asc] sign
        // before its type is known.
        return line3.contains("[asc:target]") || line3.contains("[asc:input]") || line3.contains("[asc:rest]") || line3.contains("[asc:trash]");
    }

    /**
     * Ermittelt den Clean-Sign-Typ aus line3.
     * @return "target", "input", "rest", "trash" oder null
     */
    private String getCleanSignType(Sign sign) {
        String l3 = org.bukkit.ChatColor.stripColor(sign.getLine(3));
        // Checked in fixed order, so a line holding several markers reports the first of target,
        // input, rest and trash.
        if (l3.contains("[asc:target]")) return "target";
        if (l3.contains("[asc:input]")) return "input";
        if (l3.contains("[asc:rest]")) return "rest";
        if (l3.contains("[asc:trash]")) return "trash";
        return null;
    }

    /**
     * Liest den Besitzer aus jeder Zeile des Clean Signs.
     * Target: line[1], Input/Rest/Trash: line[0]
     * @return Spielername oder null
     */
    private String getCleanSignOwnerAny(Sign sign) {
        String type = getCleanSignType(sign);
        // Clean target signs keep the item on the first line and the owner on the second; every
        // other clean type keeps the owner on the first line.
        if ("target".equals(type)) return org.bukkit.ChatColor.stripColor(sign.getLine(1));
        return org.bukkit.ChatColor.stripColor(sign.getLine(0));
    }

    /**
     * Erstellt ein [asc:input] Clean Sign.
     * Line 1: Besitzer | Line 2: "Eingang" | Line 3: Öffentlich/Privat | Line 4: [asc:input]
     * @param sign     Das zu bearbeitende Schild
     * @param ownerName Name des Besitzers
     * @param isPublic ob die Truhe öffentlich ist
     */
    private void applyCleanInputSign(Sign sign, String ownerName, boolean isPublic) {
        // Lines are only set here; the caller must call sign.update() to write them into the
        // world. The [Public] suffix after the marker is what isChestPublic reads first.
        String pubLabel = getCleanSignColor("input", "line3") + (isPublic ? getSignLabel("public") : getSignLabel("private"));
        String l3marker  = "§8[asc:input]" + (isPublic ? "[Public]" : "");
        sign.setLine(0, getCleanSignColor("input", "line1") + ownerName);
        sign.setLine(1, getCleanSignColor("input", "line2") + getSignLabel("input_clean"));
        sign.setLine(2, pubLabel);
        sign.setLine(3, l3marker);
    }

    /**
     * Erstellt ein [asc:rest] Clean Sign.
     * Line 1: Besitzer | Line 2: "Rest" | Line 3: Öffentlich/Privat | Line 4: [asc:rest]
     * @param sign     Das zu bearbeitende Schild
     * @param ownerName Name des Besitzers
     * @param isPublic ob die Truhe öffentlich ist
     * @param isFull   ob die Restkiste voll ist (Status-Farbe)
     */
    private void applyCleanRestSign(Sign sign, String ownerName, boolean isPublic, boolean isFull) {
        // A full rest chest takes its colours for every line from the 'full' palette.
        String statusType = isFull ? "full" : "rest";
        String pubLabel = getCleanSignColor(statusType, "line3") + (isPublic ? getSignLabel("public") : getSignLabel("private"));
        String l3marker = "§8[asc:rest]" + (isPublic ? "[Public]" : "");
        sign.setLine(0, getCleanSignColor(statusType, "line1") + ownerName);
        sign.setLine(1, getCleanSignColor(statusType, "line2") + "Rest");
        sign.setLine(2, pubLabel);
        sign.setLine(3, l3marker);
    }

    /**
     * Erstellt ein [asc:trash] Clean Sign.
     * Line 1: Besitzer | Line 2: "Trash" | Line 3: leer | Line 4: [asc:trash]
     * @param sign     Das zu bearbeitende Schild
     * @param ownerName Name des Besitzers
     */
    private void applyCleanTrashSign(Sign sign, String ownerName) {
        sign.setLine(0, getCleanSignColor("trash", "line1") + ownerName);
        sign.setLine(1, getCleanSignColor("trash", "line2") + getSignLabel("trash_clean"));
        // The third line is cleared because trash signs carry no public flag.
        sign.setLine(2, "");
        sign.setLine(3, "§8[asc:trash]");
    }

    /**
     * Erstellt ein [asc:target] Clean Sign.
     * Line 1: Item-Name | Line 2: Besitzer-Name | Line 3: Öffentlich/Privat | Line 4: [asc:target]
     * @param sign      Das zu bearbeitende Schild
     * @param itemName  Material-Name des Items
     * @param ownerName Name des Besitzers
     * @param isPublic  ob die Truhe öffentlich ist
     * @param isFull    ob die Truhe voll ist (verwendet "full"-Farben statt "target"-Farben)
     */
    private void applyCleanTargetSign(Sign sign, String itemName, String ownerName, boolean isPublic, boolean isFull) {
        // Formats the material name and cuts it to 15 characters, e.g. a 20-character formatted
        // name keeps its first 15; this shown text is what later readers of line index 0 get back,
        // not the material key.
        String statusType = isFull ? "full" : "target";
        String formattedItem = TrashChestManager.formatMaterialName(itemName);
        // Item-Namen auf max. 15 Zeichen kürzen
        if (formattedItem.length() > 15) {
            formattedItem = formattedItem.substring(0, 15);
        }
        String pubLabel = getCleanSignColor(statusType, "line3") + (isPublic ? getSignLabel("public") : getSignLabel("private"));
        String l3marker = "§8[asc:target]" + (isPublic ? "[Public]" : "");
        sign.setLine(0, getCleanSignColor(statusType, "line1") + formattedItem);
        sign.setLine(1, getCleanSignColor(statusType, "line2") + ownerName);
        sign.setLine(2, pubLabel);
        sign.setLine(3, l3marker);
    }

    /**
     * Holt den effektiven Besitzer-Namen für ein Clean Sign.
     * Aktuell identisch mit inline ChatColor.stripColor(sign.getLine(1)),
     * aber als benannte Methode für bessere Lesbarkeit.
     * @param sign Clean Sign mit [asc:target]
     * @return Besitzer-Spielername, oder null
     */
    private String getCleanSignOwner(Sign sign) {
        // Valid only for clean target signs, whose owner sits at line index 1; other clean types
        // use getCleanSignOwnerAny.
        return org.bukkit.ChatColor.stripColor(sign.getLine(1));
    }

    /**
     * Findet das Item einer spezifischen Zieltruhe anhand ihrer Location.
     * Durchsucht die targetChests-Liste des Besitzers.
     * @param ownerUUID Besitzer-UUID
     * @param loc       Chest-Location
     * @return Item-Name (Material/Custom), null wenn nicht gefunden
     */
    private String findItemForChestLocation(java.util.UUID ownerUUID, Location loc) {
        // Maps a chest location back to the item it is registered for, needed because clean target
        // signs show a formatted, possibly shortened name instead of the material key. MySQL
        // answers with one query; YAML scans every item's slots and returns the first match, which
        // may migrate flat entries while reading them.
        if (loc == null || ownerUUID == null) return null;
        if (mysqlEnabled && mysqlManager != null) {
            // MySQL: Suche direkt nach Location
            return mysqlManager.getItemForLocation(ownerUUID.toString(),
                loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        }
        // YAML: Durchsuche alle target-chests
        Map<String, java.util.List<Location>> allTargets = getAllTargetChestSlotsYaml(ownerUUID);
        for (Map.Entry<String, java.util.List<Location>> entry : allTargets.entrySet()) {
            for (Location stored : entry.getValue()) {
                // Compared by world and block coordinates only.
                if (stored != null && stored.getWorld() != null && stored.getWorld().equals(loc.getWorld())
                        && stored.getBlockX() == loc.getBlockX() && stored.getBlockY() == loc.getBlockY() && stored.getBlockZ() == loc.getBlockZ()) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
    
    /**
     * Gibt alle Blöcke einer Truhe zurück (bei Doppeltruhe: beide Hälften, sonst: nur einer).
     * 
     * @param chest Die Truhen-BlockState
     * @return Liste der Truhen-Blöcke (1 oder 2)
     */
    private List<Block> getChestBlocks(Chest chest) {
        // Finds the blocks through the inventory holder: a double chest yields its left then its
        // right half, a single chest yields itself, and any other holder an empty list. Callers
        // use this to look for signs on both halves.
        List<Block> blocks = new ArrayList<>();
        InventoryHolder holderForBlocks = chest.getInventory().getHolder();
        if (holderForBlocks instanceof DoubleChest doubleChest) {
            if (doubleChest.getLeftSide() instanceof Chest) {
                blocks.add(((Chest) doubleChest.getLeftSide()).getBlock());
            }
            if (doubleChest.getRightSide() instanceof Chest) {
                blocks.add(((Chest) doubleChest.getRightSide()).getBlock());
            }
        } else if (holderForBlocks instanceof Chest) {
            blocks.add(chest.getBlock());
        }
        return blocks;
    }


    /**
     * Markiere players.yml als modifiziert – wird später durch flushPlayerData gespeichert.
     */
    private void savePlayerData() {
        // Only marks the tree dirty; cleanTask writes it within about a minute. A null tree or
        // file is logged instead, which after a failed load keeps the unparsed file from being
        // overwritten.
        if (playerData != null && playerDataFile != null) {
            playerDataDirty = true;
        } else {
            getLogger().warning("Kann players.yml nicht speichern: playerData oder playerDataFile ist null");
        }
    }

    /**
     * Speichert players.yml asynchron, falls Änderungen vorliegen.
     */
    private void flushPlayerData() {
        // Writes nothing unless something changed and a target file exists. When a write is still
        // running, the dirty flag stays set and the next minute's run picks the change up.
        if (!playerDataDirty || playerData == null || playerDataFile == null) return;

        if (saveInProgress) return;
        saveInProgress = true;
        // Cleared before the snapshot, so a change made while the write runs sets it again; a
        // failed write sets it back as well.
        playerDataDirty = false;

        // The data is turned into text here on the main thread, so the task writes a copy that
        // later changes cannot touch, to the file current at scheduling time.
        final String snapshot = playerData.saveToString();
        final File target = playerDataFile;

        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                Files.writeString(target.toPath(), snapshot);
            } catch (IOException e) {
                getLogger().warning("Fehler beim asynchronen Speichern von players.yml: " + e.getMessage());
                playerDataDirty = true;
            } finally {
                saveInProgress = false;
            }
        });
    }

    /**
     * Speichert players.yml synchron.
     */
    private void savePlayerDataSync() {
        // Blocking write used where the data must be on disk before continuing: on disable, before
        // a reload reads the file again, and when loadPlayerData creates a missing players
        // section.
        if (playerData == null || playerDataFile == null) return;
        try {
            playerData.save(playerDataFile);
        } catch (IOException e) {
            getLogger().warning("Fehler beim Speichern der players.yml: " + e.getMessage());
        }
    }

    /**
     * Reads players.yml into a fresh tree, creating the file from the jar and a players section
     * when missing, then rebuilds the public-location cache from it.
     */
    private void loadPlayerData() {
        if (playerDataFile == null) {
            playerDataFile = new File(getDataFolder(), "players.yml");
        }
        try {
            if (!playerDataFile.exists()) {
                saveResource("players.yml", false);
                getLogger().info("Neue players.yml erstellt");
            }
            // load() throws on a file that does not parse, so the catch below sees it.
            playerData = new YamlConfiguration();
            playerData.load(playerDataFile);
            // A file without a players section gets an empty one, saved at once so the file on
            // disk matches the tree.
            if (playerData.getConfigurationSection("players") == null) {
                getLogger().warning("Abschnitt 'players' in players.yml fehlt. Initialisiere leer.");
                playerData.createSection("players");
                savePlayerDataSync(); // Synchron: Init
            } else {
                int playerCount = playerData.getConfigurationSection("players").getKeys(false).size();
                getLogger().info("players.yml geladen mit " + playerCount + " Spieler-Einträgen");
            }
            // The public cache must describe the tree just loaded, so it is rebuilt after every
            // successful load.
            buildYamlPublicCache();
        } catch (Exception e) {
            // On any load failure, playerData becomes an empty players section. The file is
            // dropped until the next load, so that empty state is never saved over players.yml.
            getLogger().warning("Fehler beim Laden von players.yml: " + e.getMessage());
            playerData = new YamlConfiguration();
            playerData.createSection("players");
            playerDataFile = null;
        }
    }

    /**
     * Config-Update: Neueste Version sicherstellen – nur fehlende Keys werden ergänzt.
     */
    private void updateConfig() {
        // Brings config.yml up to date with the jar's copy: stamps the current config version and
        // adds missing keys, keeping every value already set. The file is saved only when one of
        // the two changed something.
        File configFile = new File(getDataFolder(), "config.yml");
        
        // Standard-Config laden
        InputStream defaultConfigStream = getResource("config.yml");
        if (defaultConfigStream == null) {
            getLogger().warning("Standard-config.yml nicht im Jar gefunden! Überspringe Config-Update.");
            return;
        }
        
        FileConfiguration defaultConfig;
        // The reader closes the jar stream whether loading ends normally or fails.
        try (InputStreamReader defaultConfigReader = new InputStreamReader(defaultConfigStream)) {
            defaultConfig = YamlConfiguration.loadConfiguration(defaultConfigReader);
        } catch (Exception e) {
            getLogger().warning("Fehler beim Laden der Standard-config.yml: " + e.getMessage());
            return;
        }
        
        // Config-Version prüfen und aktualisieren
        String currentVersion = config.getString("version", "1.0");
        // A mismatch in either direction is overwritten with CONFIG_VERSION; the strings are
        // compared with equals, not as numbers.
        if (!currentVersion.equals(CONFIG_VERSION)) {
            getLogger().info("Config-Version wird von " + currentVersion + " auf " + CONFIG_VERSION + " aktualisiert.");
            config.set("version", CONFIG_VERSION);
        }
        
        // Nur fehlende Keys aus der Standard-Config hinzufügen
        int addedKeys = mergeDefaults(defaultConfig, config);
        
        if (addedKeys > 0) {
            getLogger().info(addedKeys + " neue Config-Key(s) aus der Standard-config.yml ergänzt.");
        }
        
        // Config speichern, wenn Änderungen vorgenommen wurden
        if (!currentVersion.equals(CONFIG_VERSION) || addedKeys > 0) {
            try {
                config.save(configFile);
                getLogger().info("config.yml erfolgreich gespeichert.");
            } catch (IOException e) {
                getLogger().warning("Fehler beim Speichern der config.yml: " + e.getMessage());
            }
        }
    }
    
    /**
     * Fügt fehlende Keys aus den Standard-Defaults in die bestehende Config ein (bestehende Werte bleiben erhalten).
     */
    private int mergeDefaults(FileConfiguration defaults, FileConfiguration target) {
        return mergeSection(defaults, target, "");
    }

    /**
     * Rekursiver Helfer: fügt fehlende Keys in Unter-Abschnitten hinzu.
     */
    private int mergeSection(org.bukkit.configuration.ConfigurationSection defaults, 
                            org.bukkit.configuration.ConfigurationSection target, String pathPrefix) {
        // Walks the default tree depth first, recursing into sections and creating missing ones,
        // and copies leaf values only where the target lacks the key. It returns the number of
        // leaves added, e.g. defaults effects.enabled and effects.sound against a target holding
        // only effects.enabled adds effects.sound and returns 1.
        int count = 0;
        for (String key : defaults.getKeys(false)) {
            String fullPath = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;
            
            if (defaults.isConfigurationSection(key)) {
                // Unter-Abschnitt: Ebenfalls rekursiv mergen
                org.bukkit.configuration.ConfigurationSection defSection = defaults.getConfigurationSection(key);
                org.bukkit.configuration.ConfigurationSection tgtSection = target.getConfigurationSection(key);
                if (tgtSection == null) {
                    tgtSection = target.createSection(key);
                }
                count += mergeSection(defSection, tgtSection, fullPath);
            } else {
                // Einzelner Wert: Nur hinzufügen, wenn er in der Ziel-Config fehlt
                if (!target.contains(key)) {
                    target.set(key, defaults.get(key));
                    // Debug logging reads getConfig() here, the same object updateConfig passes in
                    // as target.
                    if (getConfig().getBoolean("debug", false)) {
                        getLogger().info("[Config-Update] Neuer Key ergänzt: " + fullPath + " = " + defaults.get(key));
                    }
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Liest eine Location direkt aus einem Config-Pfad mit .world/.x/.y/.z.
     */
    private Location getLocationFromPath(String path) {
        // Returns null when the world key is absent or that world is not loaded here; coordinates
        // are block integers, so the result sits on the block corner.
        String worldName = playerData.getString(path + ".world");
        if (worldName == null) return null;

        World world = getServer().getWorld(worldName);
        if (world == null) return null;

        int x = playerData.getInt(path + ".x");
        int y = playerData.getInt(path + ".y");
        int z = playerData.getInt(path + ".z");

        return new Location(world, x, y, z);
    }

    // Alte einzelne Eingangstruhen in das neue Listensystem übertragen
    private void migrateInputChests() {
        // Converts each legacy players.<uuid>.input-chest entry into a new input-chests entry with
        // a random id. Entries whose world is not loaded stay in the old form and are tried again
        // on the next enable or reload; one dirty mark covers all conversions.
        if (playerData.getConfigurationSection("players") == null) return;

        boolean migrated = false;

        for (String uuidString : playerData.getConfigurationSection("players").getKeys(false)) {
            String oldPath = "players." + uuidString + ".input-chest";

            if (playerData.contains(oldPath)) {
                try {
                    UUID uuid = UUID.fromString(uuidString);

                    String world = playerData.getString(oldPath + ".world");
                    int x = playerData.getInt(oldPath + ".x");
                    int y = playerData.getInt(oldPath + ".y");
                    int z = playerData.getInt(oldPath + ".z");

                    World w = Bukkit.getWorld(world);
                    if (w != null) {
                        Location loc = new Location(w, x, y, z);
                        // The new entry is written before the old one is removed; both changes go
                        // to the YAML tree, also when MySQL is active.
                        addInputChestLocation(uuid, loc);

                        // Alten Eintrag löschen
                        playerData.set(oldPath, null);

                        migrated = true;
                        getLogger().info("Eingangstruhe für Spieler " + uuidString + " in neues System migriert.");
                    }
                } catch (IllegalArgumentException e) {
                    getLogger().warning("Ungültige UUID beim Migrieren: " + uuidString);
                }
            }
        }

        if (migrated) {
            savePlayerData();
        }
    }

    /**
     * Aktualisiert existierende ASC-Schilder an die aktuelle Sprache und Stil.
     */
    private void updateExistingSigns() {
        // Visits every stored input, target and rest chest of every player plus every trash chest,
        // finds the [asc] signs attached to either half, and rewrites them through
        // updateSignToCurrentStyle. Input and target chests come from the YAML tree; rest chests
        // come through getRestChestLocations, which reads MySQL when active.
        if (playerData == null) return;

        if (playerData.getConfigurationSection("players") == null) return;

        int updatedSigns = 0;

        for (String uuidString : playerData.getConfigurationSection("players").getKeys(false)) {
            UUID playerUUID;
            try {
                playerUUID = UUID.fromString(uuidString);
            } catch (IllegalArgumentException e) {
                continue;
            }

            String basePath = "players." + uuidString;

            // === Eingangstruhen ===
            String inputListPath = basePath + ".input-chests";
            String oldInputPath = basePath + ".input-chest";

            // Positionen aus dem neuen Listenformat oder dem alten Einzelpfad sammeln
            List<Location> inputLocs = new ArrayList<>();
            // The list form wins; the legacy single path is read only when no list exists.
            if (playerData.contains(inputListPath)) {
                for (String chestId : playerData.getConfigurationSection(inputListPath).getKeys(false)) {
                    Location loc = getLocationFromPath(inputListPath + "." + chestId);
                    if (loc != null) inputLocs.add(loc);
                }
            } else if (playerData.contains(oldInputPath)) {
                Location loc = getLocationFromPath(oldInputPath);
                if (loc != null) inputLocs.add(loc);
            }

            for (Location loc : inputLocs) {
                Block chestBlock = loc.getBlock();
                if (!(chestBlock.getState() instanceof Chest)) continue;
                
                // Only signs hanging on the half being scanned count, so a sign on a neighbouring
                // chest is never restyled.
                for (Block b : getChestBlocks((Chest) chestBlock.getState())) {
                    for (Block face : adjacentFaces(b)) {
                        if (face.getState() instanceof Sign sign) {
                            if (isSignAttachedToChest(face, b) && isAscSign(sign, "input")) {
                                String owner = getOwnerFromSign(sign);
                                boolean pub = isChestPublic(sign);
                                updateSignToCurrentStyle(sign, "input", null, owner, pub, false);
                                updatedSigns++;
                            }
                        }
                    }
                }
            }

            // === Zieltruhen ===
            String targetPath = basePath + ".target-chests";
            if (playerData.contains(targetPath)) {
                for (String itemType : playerData.getConfigurationSection(targetPath).getKeys(false)) {
                    // Reading slots may migrate a flat entry to slot 0, which marks the tree
                    // dirty.
                    for (Location loc : getTargetChestSlotsYaml(playerUUID, itemType)) {
                        if (loc == null) continue;
                        Block chestBlock = loc.getBlock();
                        if (!(chestBlock.getState() instanceof Chest)) continue;
                        
                        Chest chest = (Chest) chestBlock.getState();
                        // Fullness is read once per chest and decides the 'full' colours for every
                        // sign on it.
                        boolean isFull = isInventoryFull(chest.getInventory());
                        for (Block b : getChestBlocks(chest)) {
                            for (Block face : adjacentFaces(b)) {
                                if (face.getState() instanceof Sign sign) {
                                    if (isSignAttachedToChest(face, b) && isAscSign(sign, "target")) {
                                        String owner = getOwnerFromSign(sign);
                                        boolean pub = isChestPublic(sign);
                                        updateSignToCurrentStyle(sign, "target", itemType, owner, pub, isFull);
                                        updatedSigns++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // === Rest-Truhen ===
            for (Location loc : getRestChestLocations(playerUUID)) {
                if (loc == null) continue;
                
                Block chestBlock = loc.getBlock();
                // Positions that no longer hold a chest are skipped here; their records stay.
                if (!(chestBlock.getState() instanceof Chest)) continue;
                
                Chest chest = (Chest) chestBlock.getState();
                boolean isFull = isInventoryFull(chest.getInventory());
                for (Block b : getChestBlocks(chest)) {
                    for (Block face : adjacentFaces(b)) {
                        if (face.getState() instanceof Sign sign) {
                            if (isSignAttachedToChest(face, b) && isAscSign(sign, "rest")) {
                                String owner = getOwnerFromSign(sign);
                                boolean pub = isChestPublic(sign);
                                updateSignToCurrentStyle(sign, "rest", null, owner, pub, isFull);
                                updatedSigns++;
                            }
                        }
                    }
                }
            }
        }
        
        // === Zentrale Müll-Kisten ===
        if (trashChestManager != null) {
            for (Map.Entry<UUID, Location> entry : trashChestManager.getAllTrashChests().entrySet()) {
                UUID ownerUUID = entry.getKey();
                Location loc = entry.getValue();
                if (loc == null) continue;
                
                Block chestBlock = loc.getBlock();
                if (!(chestBlock.getState() instanceof Chest)) continue;
                
                // Spielername aus UUID holen
                String ownerName = "";
                // An owner the server does not know leaves the name empty, so the restyled sign
                // shows no owner.
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(ownerUUID);
                if (offlinePlayer.getName() != null) {
                    ownerName = offlinePlayer.getName();
                }

                for (Block b : getChestBlocks((Chest) chestBlock.getState())) {
                    for (Block face : adjacentFaces(b)) {
                        if (face.getState() instanceof Sign sign) {
                            if (isSignAttachedToChest(face, b) && isAscSign(sign, "trash")) {
                                updateSignToCurrentStyle(sign, "trash", null, ownerName, false, false);
                                updatedSigns++;
                            }
                        }
                    }
                }
            }
        }

        if (updatedSigns > 0) {
            getLogger().info(updatedSigns + " ASC-Schild(er) aktualisiert (Sprache/Stil).");
        }
    }

    /**
     * Aktualisiert ein Schild basierend auf seinem Typ an die aktuelle Konfiguration.
     */
    private void updateSignToCurrentStyle(Sign sign, String type, String itemName, String ownerName, boolean isPublic, boolean isFull) {
        if (isCleanSignMode()) {
            switch (type) {
                case "input" -> applyCleanInputSign(sign, ownerName, isPublic);
                case "target" -> applyCleanTargetSign(sign, itemName != null ? itemName : "", ownerName, isPublic, isFull);
                case "rest" -> applyCleanRestSign(sign, ownerName, isPublic, isFull);
                case "trash" -> applyCleanTrashSign(sign, ownerName);
            }
        } else {
            String pubSuffix = isPublic ? " [Public]" : "";
            switch (type) {
                case "input" -> {
                    sign.setLine(0, getSignColor("input", "line1") + "[asc]");
                    sign.setLine(1, getSignColor("input", "line2") + "input");
                    sign.setLine(2, "");
                    sign.setLine(3, getSignColor("input", "line4") + ownerName + pubSuffix);
                }
                case "target" -> {
                    String ct = isFull ? "full" : "target";
                    sign.setLine(0, getSignColor(ct, "line1") + "[asc]");
                    sign.setLine(1, getSignColor(ct, "line2") + getSignLabel("target"));
                    sign.setLine(2, getSignColor(ct, "line3") + (itemName != null ? itemName : ""));
                    sign.setLine(3, getSignColor(ct, "line4") + ownerName + pubSuffix);
                }
                case "rest" -> {
                    String ct = isFull ? "full" : "rest";
                    sign.setLine(0, getSignColor(ct, "line1") + "[asc]");
                    sign.setLine(1, getSignColor(ct, "line2") + "rest");
                    sign.setLine(2, "");
                    sign.setLine(3, getSignColor(ct, "line4") + ownerName);
                }
                case "trash" -> {
                    sign.setLine(0, getSignColor("trash", "line1") + "[asc]");
                    sign.setLine(1, getSignColor("trash", "line2") + getSignLabel("trash"));
                    sign.setLine(2, "");
                    sign.setLine(3, getSignColor("trash", "line4") + ownerName);
                }
            }
        }
        sign.update();
    }

    /**
     * Clean signs use their type-dependent owner line; standard signs keep the owner at line index
     * 3, where the [Public] marker is cut out and spaces trimmed.
     */
    private String getOwnerFromSign(Sign sign) {
        if (isAnyCleanSign(sign)) {
            return getCleanSignOwnerAny(sign);
        }
        // Standard: Line 3 des Standard-Schildes (Owner)
        String line3 = ChatColor.stripColor(sign.getLine(3) != null ? sign.getLine(3) : "");
        // [Public]-Marker entfernen
        return line3.replace("[Public]", "").replace("[public]", "").trim();
    }

    /**
     * Prüft, ob ein Schild vom gegebenen Typ ist,
     * unterstützt altes und neues Format
     */
    private boolean isAscSign(Sign sign, String type) {
        // A clean marker decides the type on its own; otherwise the sign needs [asc] on its first
        // line and a matching type word on its second, compared case-insensitively after stripping
        // colours.
        String cleanType = getCleanSignType(sign);
        if (cleanType != null) {
            return cleanType.equals(type);
        }
        String line0 = ChatColor.stripColor(sign.getLine(0) != null ? sign.getLine(0) : "");
        String line1 = ChatColor.stripColor(sign.getLine(1) != null ? sign.getLine(1) : "");

        if (!line0.equalsIgnoreCase("[asc]")) return false;

        switch (type) {
            case "input":
                return line1.equalsIgnoreCase("input");
            case "target":
                return isZiel(line1);
            case "rest":
                return line1.equalsIgnoreCase("rest");
            case "trash":
                return isMuell(line1);
            default:
                return false;
        }
    }

    /**
     * Hilfsmethode: die vier horizontal angrenzenden Blöcke.
     */
    private Block[] adjacentFaces(Block b) {
        // Only the four horizontal neighbours at the same height are returned, east, west, south
        // and north.
        return new Block[]{
            b.getRelative(1, 0, 0),
            b.getRelative(-1, 0, 0),
            b.getRelative(0, 0, 1),
            b.getRelative(0, 0, -1)
        };
    }

    /**
     * Prüft, ob ein Inventar voll ist.
     */
    private boolean isInventoryFull(Inventory inventory) {
        // Full means every slot holds a stack at its maximum size; one empty slot, or one stack of
        // 63 where 64 fit, makes the inventory not full. A chest that can still top up a partial
        // stack therefore counts as not full.
        for (ItemStack item : inventory.getContents()) {
            if (item == null || item.getAmount() < item.getMaxStackSize()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prüft, ob die Truhe hinter einem Schild öffentlich ist.
     * Unterstützt den Public-Marker im Schild sowie die Abfrage per MySQL (mit Cache) oder YAML.
     */
    private boolean isChestPublic(Sign sign) {
        // 1. Prüfe Schild-Marker zuerst
        String line3 = sign.getLine(3);
        // The marker check covers both layouts: standard signs append [Public] to the owner line
        // and clean signs append it after the type marker.
        String line3Clean = ChatColor.stripColor(line3);
        if (line3Clean.toLowerCase().contains("[public]")) {
            return true;
        }
        
        // 2. Truhe hinter dem Wandschild finden
        Block attachedBlock = null;
        // Only wall signs lead to a chest; a standing sign without a marker is treated as private.
        if (sign.getBlockData() instanceof WallSign wallSign) {
            attachedBlock = sign.getBlock().getRelative(wallSign.getFacing().getOppositeFace());
        }

        // 3. Gespeicherten Public-Status abfragen
        if (attachedBlock != null && attachedBlock.getState() instanceof Chest) {
            Location loc = attachedBlock.getLocation();
            String world = loc.getWorld().getName();
            int x = loc.getBlockX();
            int y = loc.getBlockY();
            int z = loc.getBlockZ();

            // MySQL-Abfrage mit Cache (5s TTL)
            if (mysqlEnabled && mysqlManager != null) {
                String cacheKey = world + ":" + x + ":" + y + ":" + z;
                Long ts = chestPublicCacheTimestamps.get(cacheKey);
                // A cached answer younger than five seconds skips the query; an older one is
                // fetched again and both maps refreshed.
                if (ts != null && (System.currentTimeMillis() - ts < CHEST_PUBLIC_CACHE_TTL)) {
                    return chestPublicCache.getOrDefault(cacheKey, false);
                }
                // Keyed by the chest block the sign hangs on, which for a double chest is only
                // that half.
                boolean result = mysqlManager.isLocationPublic(world, x, y, z);
                chestPublicCache.put(cacheKey, result);
                chestPublicCacheTimestamps.put(cacheKey, System.currentTimeMillis());
                return result;
            } else {
                // YAML-basierte Public-Prüfung
                return isPublicInYamlCache(world, x, y, z);
            }
        }
        
        return false;
    }

    private boolean isDebug() {
        return config != null && config.getBoolean("debug", false);
    }

    // ========== CHEST TITLE HELPER ==========

    /**
     * Liest einen Truhennamen (aus config.yml → chest-titles.TYPE.LANG),
     * ersetzt %item% mit dem formatierten Item-Namen und gibt den farbigen Titel zurück.
     *
     * @param sign Das Schild, aus dem der Item-Name stammt (darf null sein für nicht-item-Typen)
     * @param type z. B. input, target, rest, trash
     */
    private String buildChestTitle(Sign sign, String type) {
        // Builds the title of an opened chest from chest-titles.<type>.<lang>, falling back to a
        // built-in template per type. %item% is replaced by the formatted item read from the sign,
        // e.g. the template '&6%item%' with COBBLESTONE on the item line gives that name formatted
        // in gold; an empty item line gives 'Target Chest' or 'Zieltruhe'.
        boolean isEn = "en".equalsIgnoreCase(config != null ? config.getString("language", "de") : "de");
        String lang = isEn ? "en" : "de";
        String fallback;
        switch (type) {
            case "target": fallback = isEn ? "&6%item%" : "&6%item%"; break;
            case "input": fallback = isEn ? "&6Input Chest" : "&6Eingangstruhe"; break;
            case "rest": fallback = isEn ? "&6Rest Chest" : "&6Rest-Truhe"; break;
            case "trash": fallback = isEn ? "&4Trash Chest" : "&4Mülltruhe"; break;
            default: fallback = isEn ? "&6Chest" : "&6Truhe"; break;
        }
        String template = config != null ? config.getString("chest-titles." + type + "." + lang, fallback) : fallback;
        if (template.contains("%item%")) {
            String raw = "";
            if (sign != null) {
                // Clean-Zielschilder tragen den Item-Namen in Zeile 0, sonst in Zeile 2
                raw = isCleanTargetSign(sign) ? ChatColor.stripColor(sign.getLine(0))
                        : ChatColor.stripColor(sign.getLine(2));
            }
            String itemLabel = raw != null && !raw.isEmpty() ? TrashChestManager.formatMaterialName(raw)
                    : isEn ? "Target Chest" : "Zieltruhe";
            template = template.replace("%item%", itemLabel);
        }
        return ChatColor.translateAlternateColorCodes('&', template);
    }

    /**
     * Öffnet ein Chest-Inventory für einen Spieler und setzt den Anzeigetitel.
     *
     * Strategie:
     *   1. player.openInventory(chest.getInventory()) → normale API
     *   2. ClientboundOpenScreenPacket via NMS auf 1 Tick verzögert → setzt den Titel
     *
     * @param player  Der Spieler
     * @param chestBlock Block, muss eine Chest sein
     * @param title   Der Titel-String (leer oder null = kein Titel überschreiben)
     */
    private void openTitledChestInventory(Player player, Block chestBlock, String title) {
        // Opens the chest's real inventory, so items moved by the player land in the chest itself,
        // then one tick later re-sends the open-screen packet for the same window with the new
        // title. A null or empty title leaves the default name.
        BlockState state = chestBlock.getState();
        if (!(state instanceof Chest)) return;
        Chest chest = (Chest) state;

        // Schritt 1: Inventar öffnen
        player.openInventory(chest.getInventory());

        // Schritt 2: Titel setzen (nach 1 Tick)
        if (title != null && !title.isEmpty()) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // A player who left during that tick gets nothing sent.
                if (!player.isOnline()) return;

                trySetInventoryTitle(player, title);
                // Resends the slot contents after the screen was replaced through the title
                // packet.
                player.updateInventory();
            }, 1L);
        }
    }

    /**
     * Versucht, den Inventar-Titel per ClientboundOpenScreenPacket via NMS zu setzen.
     */
    private void trySetInventoryTitle(Player player, String rawTitle) {
        // Sets the title through server internals found by reflection: the player's handle, its
        // open menu, the window id and menu type, a text component, the packet, and the
        // connection's one-argument send method. Any missing piece returns silently, and
        // exceptions are logged only in debug mode, so the inventory stays open with its default
        // title.
        try {
            // ChatColor auflösen
            String colorized = ChatColor.translateAlternateColorCodes('&', rawTitle);

            // NMS-Layer holen
            Object nmsHandle = player.getClass().getMethod("getHandle").invoke(player);

            // Offenes Menü: containerMenu, activeContainer oder obfuskierte Feldnamen
            Object menu = reflectFieldAny(nmsHandle, "containerMenu", "activeContainer", "bW", "bV", "bU", "bT", "bS");
            // The candidate field names are tried in the listed order until one exists.
            if (menu == null) return;

            // Container-Window-ID
            int id = reflectIntFieldAny(menu, "containerId", "j", "w", "windowId");
            // Window id 0 is the player's own inventory, so only positive ids belong to an opened
            // container.
            if (id <= 0) return;

            // MenuType / getType()
            Object menuType = menu.getClass().getMethod("getType").invoke(menu);

            // Text-Komponente bauen
            Object chatComp = buildNmsComponent(colorized);
            if (chatComp == null) return;

            // ClientboundOpenScreenPacket
            Object packet = buildOpenScreenPacket(id, menuType, chatComp);
            if (packet == null) return;

            // Paketempfänger: connection → send()
            Object connection = reflectFieldAny(nmsHandle, "connection", "playerConnection", "c", "b");
            if (connection == null) return;

            // The first public method named send with exactly one parameter is used; its parameter
            // type is not checked.
            for (Method m : connection.getClass().getMethods()) {
                if ("send".equals(m.getName()) && m.getParameterCount() == 1) {
                    m.invoke(connection, packet);
                    return;
                }
            }
        } catch (Exception e) {
            // Fallback: kein Titel-Update, aber immer noch Inventar offen
            if (isDebug()) {
                getLogger().warning("[ASC] Titel-Packet fehlgeschlagen ("
                        + e.getClass().getSimpleName() + "): " + e.getMessage());
            }
        }
    }

    /** Durchsucht Felder eines Objekts (inkl. Superklassen) nach einem der gegebenen Namen. */
    private Object reflectFieldAny(Object obj, String... names) {
        // Tries each name as a public field first, which includes inherited public fields; an
        // error other than a missing field ends that phase. It then walks the declared fields of
        // the class and its superclasses, forcing access, and returns the first match or null.
        for (String name : names) {
            try {
                return obj.getClass().getField(name).get(obj);
            } catch (NoSuchFieldException ignored) {
            } catch (Exception e) {
                break;
            }
        }
        Class<?> clazz = obj.getClass();
        while (clazz != null) {
            for (Field f : clazz.getDeclaredFields()) {
                for (String n : names) {
                    if (f.getName().equals(n)) {
                        try {
                            f.setAccessible(true);
                            return f.get(obj);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /** Liest ein int-Feld per Reflection (iteriert alle Namen). */
    private int reflectIntFieldAny(Object obj, String... names) {
        // Returns -1 for a missing or non-int field, which the caller's positive-id test rejects.
        Object val = reflectFieldAny(obj, names);
        if (val instanceof Integer) return (Integer) val;
        return -1;
    }

    /**
     * Baut eine NMS-Komponente aus einem Plain-Text.
     */
    private Object buildNmsComponent(String text) {
        // Component.literal(String)
        for (String clsName : new String[]{
                "net.minecraft.network.chat.Component",
                "net.minecraft.network.chat.MutableComponent"}) {
            // Tries a static literal(String) on each class name, then a ChatComponentText
            // constructor, returning null when none exists on this server.
            try {
                Class<?> cls = Class.forName(clsName);
                try {
                    return cls.getMethod("literal", String.class).invoke(null, text);
                } catch (Exception ignored) {
                }
            } catch (ClassNotFoundException ignored) {
            }
        }
        // Ältere Variante: new ChatComponentText(String)
        try {
            Class<?> ct = Class.forName("net.minecraft.network.chat.ChatComponentText");
            return ct.getConstructor(String.class).newInstance(text);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Baut das ClientboundOpenScreenPacket per Reflection.
     */
    private Object buildOpenScreenPacket(int id, Object menuType, Object chatComp) {
        // Uses the first public three-argument constructor with window id, menu type and title; a
        // class without one yields null, and any reflection error is logged only in debug mode.
        try {
            Class<?> packetCls = Class.forName("net.minecraft.network.protocol.game.ClientboundOpenScreenPacket");
            for (Constructor<?> c : packetCls.getConstructors()) {
                if (c.getParameterCount() == 3) {
                    return c.newInstance(id, menuType, chatComp);
                }
            }
            return null;
        } catch (Exception e) {
            if (isDebug()) {
                getLogger().warning("[ASC] buildOpenScreenPacket fehlgeschlagen: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Holt eine Nachricht aus der Konfigurationsdatei.
     */
    private String getMessage(String key) {
        // Looks up messages.<key> and translates '&' codes; a missing key yields a readable text
        // naming the key instead of null.
        if (config == null) return ChatColor.RED + "Fehlende Konfiguration: " + key;
        String message = config.getString("messages." + key, "Fehlende Nachricht: " + key);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Holt die Schildfarbe für einen Schildtyp und eine Zeile
     */
    private String getSignColor(String type, String line) {
        // Reads sign-colors.<type>.<line>, where line is line1 to line4; white when unset.
        if (config == null) return "&f";
        String color = config.getString("sign-colors." + type + "." + line, "&f");
        return ChatColor.translateAlternateColorCodes('&', color);
    }

    /**
     * Holt die Farbe für Clean-Schilder
     */
    private String getCleanSignColor(String type, String line) {
        // Clean signs place the owner where standard signs hold other text, so each clean line
        // falls back to the standard colour of the line with the same role, e.g. clean input
        // line1, the owner, uses sign-colors.input.line4, the owner line of a standard sign. A
        // value under sign-colors-clean.<type>.<line> overrides that fallback.
        if (config == null) return ChatColor.WHITE.toString();
        String fallback;
        switch (type + "." + line) {
            case "input.line1": fallback = config.getString("sign-colors.input.line4", "&1"); break;
            case "input.line2": fallback = config.getString("sign-colors.input.line2", "&0"); break;
            case "input.line3": fallback = "&f"; break;
            case "target.line1": fallback = config.getString("sign-colors.target.line3", "&f"); break;
            case "target.line2": fallback = config.getString("sign-colors.target.line4", "&1"); break;
            case "target.line3": fallback = config.getString("sign-colors.target.line4", "&1"); break;
            case "full.line1": fallback = config.getString("sign-colors.full.line1", "&c"); break;
            case "full.line2": fallback = config.getString("sign-colors.full.line2", "&4"); break;
            case "full.line3": fallback = config.getString("sign-colors.full.line3", "&e"); break;
            case "rest.line1": fallback = config.getString("sign-colors.rest.line4", "&1"); break;
            case "rest.line2": fallback = config.getString("sign-colors.rest.line2", "&0"); break;
            case "rest.line3": fallback = "&f"; break;
            case "trash.line1": fallback = config.getString("sign-colors.trash.line4", "&1"); break;
            case "trash.line2": fallback = config.getString("sign-colors.trash.line2", "&0"); break;
            default: fallback = "&f"; break;
        }
        String color = config.getString("sign-colors-clean." + type + "." + line, fallback);
        return ChatColor.translateAlternateColorCodes('&', color);
    }

    /**
     * Prüft, ob ein Schild an einer bestimmten Truhe befestigt ist
     *
     * @param signBlock Block des Schildes
     * @param chestBlock Block der Truhe
     * @return true, wenn das Schild an der Truhe befestigt ist
     */
    private boolean isSignAttachedToChest(Block signBlock, Block chestBlock) {
        // A wall sign faces away from the block it hangs on, so the block opposite its facing is
        // its support; only when that block is the given chest half does the sign count.
        if (!(signBlock.getBlockData() instanceof WallSign)) return false;

        WallSign wallSign = (WallSign) signBlock.getBlockData();

        Block attachedBlock = signBlock.getRelative(wallSign.getFacing().getOppositeFace());

        return attachedBlock.equals(chestBlock);
    }

    /**
     * Fügt eine Eingangstruhe für einen Spieler hinzu.
     */
    private void addInputChestLocation(UUID playerUUID, Location location) {
        // YAML-only insert of a new private input chest under a random id; no existing entry at
        // the same place is looked for.
        String basePath = "players." + playerUUID + ".input-chests";
        String id = UUID.randomUUID().toString();
        String path = basePath + "." + id;

        playerData.set(path + ".world", location.getWorld().getName());
        playerData.set(path + ".x", location.getBlockX());
        playerData.set(path + ".y", location.getBlockY());
        playerData.set(path + ".z", location.getBlockZ());
        playerData.set(path + ".public", false);

        savePlayerData();
    }

    /**
     * Setzt eine Eingangstruhe als nicht öffentlich.
     */
    private void setInputChestLocation(UUID playerUUID, Location location) {
        setInputChestLocation(playerUUID, location, false);
    }

    // --- Hilfsmethoden (nutzen MySQL oder YAML) -------------------------------------------------------

    /** Input-Kiste setzen (YAML oder MySQL). Bestehender Ort = nur public-Flag aktualisieren. */
    private void setInputChestLocation(UUID playerUUID, Location location, boolean isPublic) {
        // Creates or updates an input chest. MySQL: the chest_id of a row at the same coordinates
        // is reused, otherwise a random id is chosen, and the owner's name is stored alongside.
        // YAML: a matching entry only gets its public flag updated; otherwise a new entry with a
        // random id is written. The public cache follows in both YAML cases.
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
            if (chestId == null) {
                chestId = UUID.randomUUID().toString();
            }
            mysqlManager.addInputChest(playerUUID.toString(), chestId, location.getWorld().getName(),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ(), isPublic, serverName);
            mysqlManager.savePlayer(playerUUID.toString(), Bukkit.getOfflinePlayer(playerUUID).getName());
        } else {
            String basePath = "players." + playerUUID + ".input-chests";
            if (playerData.contains(basePath)) {
                for (String chestId : playerData.getConfigurationSection(basePath).getKeys(false)) {
                    String path = basePath + "." + chestId;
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
        // Registers one target chest for one item. MySQL reuses the slot of an existing row at the
        // same place or asks the manager for the next slot. YAML migrates a flat entry, reuses a
        // matching slot key, or takes one more than the highest numeric key, e.g. keys 0 and 2
        // give slot 3. AIR or null is refused and logged.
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
            if (!isUpdate) {
                slot = mysqlManager.getNextTargetSlot(playerUUID.toString(), itemType.name());
            }
            mysqlManager.setTargetChest(playerUUID.toString(), itemType.name(), slot, location.getWorld().getName(),
                    location.getBlockX(), location.getBlockY(), location.getBlockZ(), isPublic, serverName);
            mysqlManager.savePlayer(playerUUID.toString(), Bukkit.getOfflinePlayer(playerUUID).getName());
        } else {
            String base = "players." + playerUUID + ".target-chests." + itemType.name();
            if (isOldTargetFormat(playerUUID, itemType.name())) {
                migrateOldTargetChestEntry(playerUUID, itemType.name());
            }
            int slot = -1;
            if (playerData.contains(base) && playerData.isConfigurationSection(base)) {
                for (String slotKey : playerData.getConfigurationSection(base).getKeys(false)) {
                    // Flat-form keys are skipped; after the migration above they are normally
                    // gone.
                    if (slotKey.equals("world") || slotKey.equals("x") || slotKey.equals("y") || slotKey.equals("z") || slotKey.equals("public")) continue;
                    String p = base + "." + slotKey;
                    if (location.getWorld().getName().equals(playerData.getString(p + ".world")) &&
                        location.getBlockX() == playerData.getInt(p + ".x") && location.getBlockY() == playerData.getInt(p + ".y") &&
                        location.getBlockZ() == playerData.getInt(p + ".z")) {
                        // A matching key that is not a number ends the search with no slot, so a
                        // new numeric slot is added instead.
                        try {
                            slot = Integer.parseInt(slotKey);
                            break;
                        } catch (NumberFormatException e) {
                            break;
                        }
                    }
                }
            }
            if (slot < 0) {
                slot = 0;
                if (playerData.contains(base) && playerData.isConfigurationSection(base)) {
                    for (String sk : playerData.getConfigurationSection(base).getKeys(false)) {
                        if (sk.equals("world") || sk.equals("x") || sk.equals("y") || sk.equals("z") || sk.equals("public")) continue;
                        try {
                            slot = Math.max(slot, Integer.parseInt(sk) + 1);
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
            String path = base + "." + slot;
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
        // A world key directly under the item marks the flat single-location form.
        String path = "players." + playerUUID + ".target-chests." + itemName;
        return playerData.contains(path + ".world");
    }

    /** Migriert altes YAML-Format (target-chests.<MAT>.world/x/y/z) zu neuem Format (target-chests.<MAT>.0.world, ...). */
    private void migrateOldTargetChestEntry(UUID playerUUID, String itemName) {
        // Moves world, x, y, z and public from the item section into slot 0 and marks the tree
        // dirty; an item without world key is left as it is.
        String base = "players." + playerUUID + ".target-chests." + itemName;
        String w = playerData.getString(base + ".world");
        if (w == null) return;
        int x = playerData.getInt(base + ".x");
        int y = playerData.getInt(base + ".y");
        int z = playerData.getInt(base + ".z");
        boolean pub = playerData.getBoolean(base + ".public", false);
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
        // Returns every slot location of one item in key order, migrating a flat entry first.
        // Slots whose world is missing or not loaded are skipped, so the list may be shorter than
        // the stored slots.
        List<Location> result = new ArrayList<>();
        if (playerData == null) return result;
        String base = "players." + playerUUID + ".target-chests." + itemName;
        if (playerData.contains(base) && isOldTargetFormat(playerUUID, itemName)) {
            migrateOldTargetChestEntry(playerUUID, itemName);
        }
        if (!playerData.contains(base) || !playerData.isConfigurationSection(base)) return result;
        for (String slotKey : playerData.getConfigurationSection(base).getKeys(false)) {
            String p = base + "." + slotKey;
            World w = Bukkit.getWorld(playerData.getString(p + ".world", ""));
            if (w == null) continue;
            result.add(new Location(w, playerData.getInt(p + ".x"), playerData.getInt(p + ".y"), playerData.getInt(p + ".z")));
        }
        return result;
    }

    /** Alle Ziel-Slots für alle Items (YAML). */
    private Map<String, List<Location>> getAllTargetChestSlotsYaml(UUID playerUUID) {
        // Items with no loadable slot are left out, so each list in the map holds at least one
        // location.
        Map<String, List<Location>> map = new HashMap<>();
        if (playerData == null) return map;
        String base = "players." + playerUUID + ".target-chests";
        if (!playerData.contains(base) || !playerData.isConfigurationSection(base)) return map;
        for (String itemName : playerData.getConfigurationSection(base).getKeys(false)) {
            List<Location> locs = getTargetChestSlotsYaml(playerUUID, itemName);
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
        // Keys are copied first because the matching slot is deleted inside the loop; only the
        // first match is removed, and the item section goes too once it is empty.
        for (String slotKey : new ArrayList<>(playerData.getConfigurationSection(base).getKeys(false))) {
            String p = base + "." + slotKey;
            if (loc.getWorld().getName().equals(playerData.getString(p + ".world")) &&
                loc.getBlockX() == playerData.getInt(p + ".x") && loc.getBlockY() == playerData.getInt(p + ".y") &&
                loc.getBlockZ() == playerData.getInt(p + ".z")) {
                playerData.set(p, null);
                if (playerData.isConfigurationSection(base) && playerData.getConfigurationSection(base).getKeys(false).isEmpty()) {
                    playerData.set(base, null);
                }
                savePlayerData();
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
        // Stores a rest chest. MySQL delegates to the manager with this server's name. YAML
        // updates the public flag of an entry at the same place, or appends under one more than
        // the highest numeric slot key, e.g. keys 0, 1 and 4 give slot 5.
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
        // MySQL rows of other servers and rows whose world is not loaded here are dropped. YAML
        // reads the rest-chests list and consults the legacy single rest-chest only when the list
        // yields no location.
        List<Location> result = new ArrayList<>();
        if (mysqlEnabled && mysqlManager != null) {
            List<Map<String, Object>> maps = mysqlManager.getRestChests(playerUUID.toString());
            for (Map<String, Object> map : maps) {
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
        // First rest chest, or null when none is local.
        List<Location> locs = getRestChestLocations(playerUUID);
        return locs.isEmpty() ? null : locs.get(0);
    }
/**
 * Returns one target chest for the item: the manager's single row in MySQL mode, null when it is
 * remote or not loaded, otherwise the first YAML slot. distributeItemsForOwner uses it only when
 * no target map is given.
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
     * Drops message timestamps older than five minutes and players left without any, then expired
     * full-chest marks, then public-cache entries older than their TTL together with their cached
     * flags.
     */
    private void cleanMessageTracker() {
        long currentTime = System.currentTimeMillis();
        fullChestMessageTracker.entrySet().removeIf(entry -> {
            var messages = entry.getValue();
            // 5 Minuten Nachrichten-Cooldown
            messages.entrySet().removeIf(msg -> (currentTime - msg.getValue()) > MESSAGE_COOLDOWN);
            return messages.isEmpty();
        });
        cleanFullChestCache();
        // public-Cache: 5 Sekunden gültig
        chestPublicCacheTimestamps.entrySet().removeIf(e -> {
            if (currentTime - e.getValue() >= CHEST_PUBLIC_CACHE_TTL) {
                chestPublicCache.remove(e.getKey());
                return true;
            }
            return false;
        });
    }

    /**
     * Same world:x:y:z layout as the other cache keys; the location's world must be non-null.
     */
    private String locKey(Location loc) {
        return loc.getWorld().getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }

    /**
     * A chest marked full within the last ten seconds is passed over as a destination; older marks
     * count as not full even before cleanup removes them.
     */
    private boolean isChestCachedFull(Location loc) {
        Long ts = fullChestLocationCache.get(locKey(loc));
        // volle Kisten 10 Sekunden cachen
        return ts != null && (System.currentTimeMillis() - ts) < FULL_CHEST_CACHE_DURATION;
    }

    private void markChestFull(Location loc) {
        fullChestLocationCache.put(locKey(loc), System.currentTimeMillis());
    }

    private void cleanFullChestCache() {
        long now = System.currentTimeMillis();
        fullChestLocationCache.entrySet().removeIf(e -> (now - e.getValue()) >= FULL_CHEST_CACHE_DURATION);
    }

    /**
     * Returns true at most once per player and material in five minutes and records the time when
     * it does, e.g. calls at 0 s, 120 s and 301 s give true, false, true.
     */
    private boolean canSendFullChestMessage(UUID playerUUID, Material material) {
        Map<Material, Long> playerMessages = fullChestMessageTracker.computeIfAbsent(playerUUID, k -> new HashMap<>());
        Long lastMessageTime = playerMessages.get(material);
        long currentTime = System.currentTimeMillis();
        if (lastMessageTime == null || currentTime - lastMessageTime > MESSAGE_COOLDOWN) {
            playerMessages.put(material, currentTime);
            return true;
        }
        return false;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  /ASC BEFEHLE
    // ════════════════════════════════════════════════════════════════════════

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Dispatches /asc subcommands. Consoles may run only reload, import, export and list;
        // players may run everything, and a missing or unknown subcommand shows the help. Reload,
        // list, import and export each need their own permission node, while help and info need
        // none.
        if (!command.getName().equalsIgnoreCase("asc")) return false;

        String lang = config != null ? config.getString("language", "de") : "de";
        if (lang == null) lang = "de";

        // /asc list ist auch für Konsole erlaubt
        boolean isPlayer = sender instanceof Player;
        // A console with no arguments is refused too, because the bare command means help, which
        // is sent to a player.
        if (!isPlayer && (args.length == 0 || (!args[0].equalsIgnoreCase("reload")
                && !args[0].equalsIgnoreCase("import") && !args[0].equalsIgnoreCase("export")
                && !args[0].equalsIgnoreCase("list")))) {
            sender.sendMessage(ChatColor.RED + "Dieser Befehl ist nur für Spieler! (Konsole: reload, import, export, list)");
            return true;
        }
        Player player = isPlayer ? (Player) sender : null;

        // Help text is chosen by language; 'en' gives English, anything else German.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            String helpMessage;
            if (lang.equalsIgnoreCase("en")) {
                helpMessage = "&6&l=== AutoSortChest Help ===\n"
                        + "&eCreate Input Chest:\n"
                        + "&f1. Place a sign on a chest.\n"
                        + "&f2. Write:\n"
                        + "   &7[asc]\n"
                        + "   &7input\n"
                        + "&f3. Fill the chest with items.\n"
                        + "&eCreate Target Chest:\n"
                        + "&f1. Place a sign on a chest.\n"
                        + "&f2. Write:\n"
                        + "   &7[asc]\n"
                        + "   &7target\n"
                        + "&f3. Right-click with an item in hand.\n"
                        + "&eCreate Rest Chest (Fallback):\n"
                        + "&f1. Place a sign on a chest.\n"
                        + "&f2. Write:\n"
                        + "   &7[asc]\n"
                        + "   &7rest\n"
                        + "&eCreate Trash Chest:\n"
                        + "&f1. Place a sign on a chest.\n"
                        + "&f2. Write:\n"
                        + "   &7[asc]\n"
                        + "   &7trash\n"
                        + "&f3. Right-click the sign to configure.\n"
                        + "&eBungeeCord:\n"
                        + "&fSet 'server_name' in config.yml for cross-server sorting.\n"
                        + "&eCommands:\n"
                        + "&f- &b/asc help &f- Shows this help.\n"
                        + "&f- &b/asc info &f- Shows plugin info.\n"
                        + "&f- &b/asc reload &f- Reloads the config (OP only).\n"
                        + "&f- &b/asc import &f- Imports data from players.yml into MySQL (OP only).\n"
                        + "&f- &b/asc export &f- Exports data from MySQL into players.yml (OP only).\n"
            + "&f- &b/asc list <player> &f- Shows chest overview of a player (Admin).\n"
                        + "&6&l========================";
            } else {
                helpMessage = "&6&l=== AutoSortChest Hilfe ===\n"
                        + "&eEingangstruhe erstellen:\n"
                        + "&f1. Platziere ein Schild an einer Truhe.\n"
                        + "&f2. Schreibe:\n"
                        + "   &7[asc]\n"
                        + "   &7input\n"
                        + "&f3. Fülle die Truhe mit Items.\n"
                        + "&eZieltruhe erstellen:\n"
                        + "&f1. Platziere ein Schild an einer Truhe.\n"
                        + "&f2. Schreibe:\n"
                        + "   &7[asc]\n"
                        + "   &7ziel\n"
                        + "&f3. Rechtsklicke mit einem Item in der Hand.\n"
                        + "&eRest-Truhe (Fallback) erstellen:\n"
                        + "&f1. Platziere ein Schild an einer Truhe.\n"
                        + "&f2. Schreibe:\n"
                        + "   &7[asc]\n"
                        + "   &7rest\n"
                        + "&eMülltruhe erstellen:\n"
                        + "&f1. Platziere ein Schild an einer Truhe.\n"
                        + "&f2. Schreibe:\n"
                        + "   &7[asc]\n"
                        + "   &7trash\n"
                        + "&f3. Rechtsklicke das Schild zum Konfigurieren.\n"
                        + "&eBungeeCord:\n"
                        + "&fSetze 'server_name' in config.yml für serverübergreifendes Sortieren.\n"
                        + "&eBefehle:\n"
                        + "&f- &b/asc help &f- Zeigt diese Hilfe.\n"
                        + "&f- &b/asc info &f- Zeigt Plugin-Informationen.\n"
                        + "&f- &b/asc reload &f- Lädt die Konfiguration neu (OP).\n"
                        + "&f- &b/asc import &f- Importiert Daten aus players.yml in MySQL (OP).\n"
                        + "&f- &b/asc export &f- Exportiert Daten aus MySQL in players.yml (OP).\n"
            + "&f- &b/asc list <Spieler> &f- Zeigt Truhen-Übersicht eines Spielers (Admin).\n"
                        + "&6&l========================";
            }
            helpMessage = ChatColor.translateAlternateColorCodes('&', helpMessage);
            // Split on newlines so each part is sent as its own chat line.
            player.sendMessage(helpMessage.split("\n"));
            return true;
        }

        // Info-Befehl
        if (args[0].equalsIgnoreCase("info")) {
            String infoMessage;
            if (lang.equalsIgnoreCase("en")) {
                infoMessage = "&6&l=== AutoSortChest Info ===\n"
                        + "&ePlugin: &fAutoSortChest\n"
                        + "&eVersion: &f%version%\n"
                        + "&eConfig-Version: &f%config_version%\n"
                        + "&eServer Name: &f%server_name%\n"
                        + "&eAuthor: &fJ_Doe\n"
                        + "&eDescription: &fAutomatically sorts items into chests.\n"
                        + "&6&l========================";
            } else {
                infoMessage = "&6&l=== AutoSortChest Info ===\n"
                        + "&ePlugin: &fAutoSortChest\n"
                        + "&eVersion: &f%version%\n"
                        + "&eConfig-Version: &f%config_version%\n"
                        + "&eServer-Name: &f%server_name%\n"
                        + "&eErsteller: &fJ_Doe\n"
                        + "&eBeschreibung: &fAutomatisches Sortieren von Items in Truhen.\n"
                        + "&6&l========================";
            }
            // Placeholders are filled after choosing the language; %config_version% shows the
            // version stored in config.yml whenever a config is loaded.
            infoMessage = infoMessage.replace("%version%", getDescription().getVersion())
                    .replace("%config_version%", config != null ? config.getString("version", CONFIG_VERSION) : CONFIG_VERSION)
                    .replace("%server_name%", serverName.isEmpty() ? "(nicht gesetzt)" : serverName)
                    .replace("%author%", String.join(", ", getDescription().getAuthors()));
            infoMessage = ChatColor.translateAlternateColorCodes('&', infoMessage);
            sender.sendMessage(infoMessage.split("\n"));
            return true;
        }

        // Reload-Befehl
        if (args[0].equalsIgnoreCase("reload")) {
            // Reload tears everything down and rebuilds it in startup order: timers, configuration
            // and settings, the database connection, player data, config defaults, public cache,
            // sign styles, input migration, a new trash manager and new timers.
            if (!sender.hasPermission("autosortchest.reload")) {
                sender.sendMessage(getMessage("no-permission"));
                return true;
            }
            // Tasks stoppen (werden danach neu gestartet)
            if (sortTask != null)     { sortTask.cancel();     sortTask     = null; }
            if (cleanTask != null)    { cleanTask.cancel();    cleanTask    = null; }
            if (heartbeatTask != null) { heartbeatTask.cancel(); heartbeatTask = null; }
            if (restResortTask != null) { restResortTask.cancel(); restResortTask = null; }
            // Alte Werte merken, um Änderungen zu protokollieren
            String previousLanguage = config.getString("language", "de");
            boolean previousCleanMode = config.getBoolean("sign-style.clean-target", false);

            reloadConfig();
            config = getConfig();

            // Optionale Config-Einstellungen neu laden
            loadOptionalSettings();

            // MySQL neu verbinden
            if (mysqlEnabled) {
                // The old connection is closed before a new manager is built from the freshly read
                // settings.
                if (mysqlManager != null) { mysqlManager.disconnect(); mysqlManager = null; }
                mysqlManager = new MySQLManager(mysqlHost, mysqlPort, mysqlDatabase, mysqlUser, mysqlPassword);
                if (mysqlManager.connect()) {
                    mysqlManager.setupTables();
                    mysqlManager.setupTransferTable();
                    getLogger().info("MySQL-Verbindung nach Reload erfolgreich hergestellt.");
                } else {
                    getLogger().warning("MySQL-Verbindung nach Reload fehlgeschlagen! Fallback auf YAML.");
                    mysqlEnabled = false;
                    mysqlManager = null;
                }
            } else if (mysqlManager != null) {
                mysqlManager.disconnect();
                mysqlManager = null;
            }

            // Player data is loaded only after the MySQL decision above, so it comes from
            // whichever backend is active now. Changes not yet flushed are written first, so the
            // reload does not drop them.
            savePlayerDataSync();
            loadPlayerData();
            updateConfig();
            buildYamlPublicCache();

            // Änderungen an Sprache oder clean-target protokollieren
            String newLanguage = config.getString("language", "de");
            boolean newCleanMode = config.getBoolean("sign-style.clean-target", false);
            if (!newLanguage.equalsIgnoreCase(previousLanguage)) {
                getLogger().info("Sprache geändert: " + previousLanguage + " → " + newLanguage + " – Schilder werden aktualisiert.");
            }
            if (newCleanMode != previousCleanMode) {
                getLogger().info("sign-style.clean-target geändert: " + previousCleanMode + " → " + newCleanMode + " – Schilder werden aktualisiert.");
            }
            updateExistingSigns();
            migrateInputChests(); // Migration neu ausführen
            // Trash-Manager neu starten
            if (trashChestManager != null) {
                // The old manager's timer must stop here, because startTasks only starts the timer
                // of the new instance.
                trashChestManager.stopAutoTrashTask();
            }
            trashChestManager = new TrashChestManager(this);

            // Tasks neu starten
            startTasks();

            sender.sendMessage(getMessage("reload-success"));
            getLogger().info("Plugin erfolgreich neu geladen von " + sender.getName()
                    + " (sort_interval_ticks=" + sortIntervalTicks
                    + ", server_name=\"" + serverName + "\")");
            return true;
        }

        // ── /asc list <player> ──────────────────────────────────────────────
        if (args[0].equalsIgnoreCase("list")) {
            // /asc list needs autosortchest.list and a player name; online players are matched
            // case-insensitively first, then the offline cache, which is accepted only for a name
            // that has played here.
            if (!sender.hasPermission("autosortchest.list")) {
                sender.sendMessage(getMessage("no-permission"));
                return true;
            }
            boolean isEn = lang.equalsIgnoreCase("en");
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + (isEn ? "Usage: /asc list <player>"
                        : "Verwendung: /asc list <Spieler>"));
                return true;
            }
            String targetName = args[1];
            // Auflösung der UUID (Online oder Offline)
            OfflinePlayer target = null;
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName() != null && p.getName().equalsIgnoreCase(targetName)) {
                    target = p; break;
                }
            }
            if (target == null) {
                // Offline-Lookup über Bukkit (hasPlayedBefore prüfen)
                OfflinePlayer offline = Bukkit.getOfflinePlayer(targetName);
                if (offline != null && offline.hasPlayedBefore()) {
                    target = offline;
                }
            }
            if (target == null) {
                sender.sendMessage(ChatColor.RED + (isEn
                        ? "Player '" + targetName + "' was not found!"
                        : "Spieler '" + targetName + "' wurde nicht gefunden!"));
                return true;
            }
            final OfflinePlayer finalTarget = target;
            final String uuidStr = finalTarget.getUniqueId().toString();
            final String displayName = finalTarget.getName() != null ? finalTarget.getName() : targetName;

            // Async: Daten laden
            new BukkitRunnable() {
                // Counting runs off the main thread and the output goes back through runTask. In
                // YAML, target counting counts a flat item as one chest and a nested item by its
                // slot keys, e.g. DIAMOND with slots 0 and 1 plus a flat STONE gives 3.
                @Override public void run() {
                    int inputCount = 0, targetCount = 0, restCount = 0, trashCount = 0;
                    if (mysqlEnabled && mysqlManager != null) {
                        inputCount  = mysqlManager.getInputChests(uuidStr).size();
                        targetCount = mysqlManager.getTargetChests(uuidStr).size();
                        restCount   = mysqlManager.countRestChests(uuidStr);
                        trashCount  = mysqlManager.getTrashChest(uuidStr, serverName) != null ? 1 : 0;
                    } else {
                        String inputPath = "players." + uuidStr + ".input-chests";
                        inputCount = playerData.contains(inputPath) && playerData.isConfigurationSection(inputPath)
                                ? playerData.getConfigurationSection(inputPath).getKeys(false).size() : 0;
                        String tPath = "players." + uuidStr + ".target-chests";
                        if (playerData.contains(tPath) && playerData.isConfigurationSection(tPath)) {
                            for (String item : playerData.getConfigurationSection(tPath).getKeys(false)) {
                                String itemBase = tPath + "." + item;
                                if (playerData.contains(itemBase + ".world")) {
                                    targetCount++;
                                } else if (playerData.isConfigurationSection(itemBase)) {
                                    targetCount += playerData.getConfigurationSection(itemBase).getKeys(false).size();
                                }
                            }
                        }
                        String restPath = "players." + uuidStr + ".rest-chests";
                        restCount = playerData.contains(restPath) && playerData.isConfigurationSection(restPath)
                                ? playerData.getConfigurationSection(restPath).getKeys(false).size() : 0;
                        trashCount = playerData.contains("players." + uuidStr + ".trash-chest.world") ? 1 : 0;
                    }

                    // Limits laden (nur online)
                    String inputMax = null, targetMax = null, restMax = null, trashMax = "1";
                    boolean isOffline = !finalTarget.isOnline();
                    if (!isOffline && chestLimitsEnabled) {
                        Player onlineTarget = (Player) finalTarget;
                        // Operators and bypass holders show '*' as maximum; for holders of the
                        // admin permission the limit lookup returns Integer.MAX_VALUE, which also
                        // prints as '*'.
                        if (!onlineTarget.isOp() && !onlineTarget.hasPermission("autosortchest.limit.bypass")) {
                            int iMax = getChestLimitForPlayer(onlineTarget, "input");
                            int tMax = getChestLimitForPlayer(onlineTarget, "target");
                            int rMax = getChestLimitForPlayer(onlineTarget, "rest");
                            inputMax = iMax == Integer.MAX_VALUE ? "*" : String.valueOf(iMax);
                            targetMax = tMax == Integer.MAX_VALUE ? "*" : String.valueOf(tMax);
                            restMax = rMax == Integer.MAX_VALUE ? "*" : String.valueOf(rMax);
                        } else {
                            inputMax = "*"; targetMax = "*"; restMax = "*";
                        }
                    } else {
                        // With limits disabled, online players show '*' and offline ones a bare
                        // count.
                        inputMax = isOffline ? null : "*";
                        targetMax = isOffline ? null : "*";
                        restMax = isOffline ? null : "*";
                    }

                    final int fIn = inputCount, fTa = targetCount, fRe = restCount, fTr = trashCount;
                    final String fInputMax = inputMax, fTargetMax = targetMax, fRestMax = restMax;
                    final String labelTarget = isEn ? "Target: " : "Ziel:   ";
                    final String labelTrash  = isEn ? "Trash:  " : "Müll:   ";
                    final String labelPlayer = isEn ? "Player: " : "Spieler: ";

                    // Output zurück auf Main-Thread
                    new BukkitRunnable() {
                        // Chat output runs back on the main thread.
                        @Override public void run() {
                            sender.sendMessage(ChatColor.GOLD + "================================");
                            sender.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "====  AutoSortChest Info  ====");
                            sender.sendMessage(ChatColor.YELLOW + labelPlayer + ChatColor.WHITE
                                    + displayName + (isOffline ? ChatColor.GRAY + " (offline)" : ""));
                            sender.sendMessage(ChatColor.YELLOW + "Input:  " + ChatColor.WHITE
                                    + (fInputMax != null ? fIn + " / " + fInputMax : String.valueOf(fIn)));
                            sender.sendMessage(ChatColor.YELLOW + labelTarget + ChatColor.WHITE
                                    + (fTargetMax != null ? fTa + " / " + fTargetMax : String.valueOf(fTa)));
                            sender.sendMessage(ChatColor.YELLOW + "Rest:   " + ChatColor.WHITE
                                    + (fRestMax != null ? fRe + " / " + fRestMax : String.valueOf(fRe)));
                            // The trash line shows a maximum of 1 for online players and a bare
                            // count for offline ones.
                            sender.sendMessage(ChatColor.YELLOW + labelTrash + ChatColor.WHITE
                                    + (isOffline ? String.valueOf(fTr) : fTr + " / 1"));
                            sender.sendMessage(ChatColor.GOLD + "================================");
                        }
                    }.runTask(Main.this);
                }
            }.runTaskAsynchronously(this);
            return true;
        }

        // Import-Befehl
        if (args[0].equalsIgnoreCase("import")) {
            // Import needs an active database and a non-empty players section. It runs off the
            // main thread, writes each player, input, target and rest chest through the manager,
            // then reports the counts on the main thread. Trash chests and filters are not part of
            // the import.
            if (!sender.hasPermission("autosortchest.import")) {
                sender.sendMessage(getMessage("no-permission"));
                return true;
            }
            if (!mysqlEnabled || mysqlManager == null) {
                sender.sendMessage(ChatColor.RED + "MySQL ist nicht aktiviert! Aktiviere MySQL in der config.yml zuerst.");
                return true;
            }
            if (playerData == null || playerData.getConfigurationSection("players") == null
                    || playerData.getConfigurationSection("players").getKeys(false).isEmpty()) {
                sender.sendMessage(ChatColor.RED + "Die players.yml ist leer oder enthält keine Spielerdaten!");
                return true;
            }
            sender.sendMessage(ChatColor.YELLOW + "Importiere Daten aus players.yml nach MySQL...");
            sender.sendMessage(ChatColor.GRAY + "Bestehende MySQL-Daten werden nicht überschrieben (REPLACE INTO).");

            new BukkitRunnable() {
                @Override public void run() {
                    int playerCount = 0, inputCount = 0, targetCount = 0, restCount = 0;
                    for (String uuidString : playerData.getConfigurationSection("players").getKeys(false)) {
                        // Spielername ermitteln
                        String name = uuidString; // Fallback: UUID wenn kein Name ermittelbar
                        try {
                            UUID uuid = UUID.fromString(uuidString);
                            OfflinePlayer offline = getServer().getOfflinePlayer(uuid);
                            if (offline != null && offline.getName() != null) name = offline.getName();
                        } catch (Exception ignored) {}
                        // The UUID string is stored as name when it does not parse or the server
                        // does not know the player.
                        mysqlManager.savePlayer(uuidString, name);
                        playerCount++;

                        // Input-Truhen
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
                                inputCount++;
                            }
                        }

                        // Target-Truhen (flach UND verschachtelt slot-basiert)
                        String targetPath = "players." + uuidString + ".target-chests";
                        if (playerData.contains(targetPath)) {
                            for (String item : playerData.getConfigurationSection(targetPath).getKeys(false)) {
                                String itemBase = targetPath + "." + item;
                                // Flat target entries become slot 0; nested ones keep their
                                // numeric slot key, with non-numeric keys written as slot 0.
                                if (playerData.contains(itemBase + ".world")) {
                                    // Flaches Format: item → {world, x, y, z, public}
                                    String world = playerData.getString(itemBase + ".world");
                                    int x = playerData.getInt(itemBase + ".x");
                                    int y = playerData.getInt(itemBase + ".y");
                                    int z = playerData.getInt(itemBase + ".z");
                                    boolean isPublic = playerData.getBoolean(itemBase + ".public", false);
                                    mysqlManager.setTargetChest(uuidString, item, 0, world, x, y, z, isPublic, "");
                                    targetCount++;
                                } else if (playerData.isConfigurationSection(itemBase)) {
                                    // Verschachteltes Format: item → {slot → {world, x, y, z, public}}
                                    for (String slotKey : playerData.getConfigurationSection(itemBase).getKeys(false)) {
                                        String slotPath = itemBase + "." + slotKey;
                                        if (!playerData.contains(slotPath + ".world")) continue;
                                        String world = playerData.getString(slotPath + ".world");
                                        int x = playerData.getInt(slotPath + ".x");
                                        int y = playerData.getInt(slotPath + ".y");
                                        int z = playerData.getInt(slotPath + ".z");
                                        boolean isPublic = playerData.getBoolean(slotPath + ".public", false);
                                        int slot = 0;
                                        try { slot = Integer.parseInt(slotKey); } catch (NumberFormatException ignored) {}
                                        mysqlManager.setTargetChest(uuidString, item, slot, world, x, y, z, isPublic, "");
                                        targetCount++;
                                    }
                                }
                            }
                        }

                        // Rest-Truhen (multi-Format + altes rest-chest Flat-Format)
                        String restBasePath = "players." + uuidString + ".rest-chests";
                        if (playerData.contains(restBasePath)) {
                            for (String slotKey : playerData.getConfigurationSection(restBasePath).getKeys(false)) {
                                String rPath = restBasePath + "." + slotKey;
                                String world = playerData.getString(rPath + ".world");
                                int x = playerData.getInt(rPath + ".x");
                                int y = playerData.getInt(rPath + ".y");
                                int z = playerData.getInt(rPath + ".z");
                                boolean isPublic = playerData.getBoolean(rPath + ".public", false);
                                mysqlManager.setRestChest(uuidString, world, x, y, z, isPublic);
                                restCount++;
                            }
                        } else {
                            // Altes Flat-Format: rest-chest.world/x/y/z
                            String restPath = "players." + uuidString + ".rest-chest";
                            // The legacy single rest-chest is imported only when no rest-chests
                            // list exists and it has a world key.
                            if (playerData.contains(restPath + ".world")) {
                                String world = playerData.getString(restPath + ".world");
                                int x = playerData.getInt(restPath + ".x");
                                int y = playerData.getInt(restPath + ".y");
                                int z = playerData.getInt(restPath + ".z");
                                boolean isPublic = playerData.getBoolean(restPath + ".public", false);
                                mysqlManager.setRestChest(uuidString, world, x, y, z, isPublic);
                                restCount++;
                            }
                        }
                    }
                    final int fp = playerCount, fi = inputCount, ft = targetCount, fr = restCount;
                    Bukkit.getScheduler().runTask(Main.this, () -> {
                        sender.sendMessage(ChatColor.GREEN + "Import erfolgreich abgeschlossen!");
                        sender.sendMessage(ChatColor.GRAY + "  Spieler:        " + ChatColor.WHITE + fp);
                        sender.sendMessage(ChatColor.GRAY + "  Eingangstruhen: " + ChatColor.WHITE + fi);
                        sender.sendMessage(ChatColor.GRAY + "  Zieltruhen:     " + ChatColor.WHITE + ft);
                        sender.sendMessage(ChatColor.GRAY + "  Rest-Truhen:    " + ChatColor.WHITE + fr);
                        getLogger().info("Import durch " + sender.getName()
                                + " abgeschlossen: " + fp + " Spieler, " + fi + " Input, " + ft + " Target, " + fr + " Rest.");
                    });
                }
            }.runTaskAsynchronously(this);
            return true;
        }

        // Export-Befehl
        if (args[0].equalsIgnoreCase("export")) {
            // Export needs an active database. Off the main thread it backs up a non-empty
            // players.yml, builds a fresh tree from every database player's input, target and rest
            // chests, and saves it over players.yml; the in-memory tree is swapped on the main
            // thread afterwards. A failed backup stops the export before anything is written.
            if (!sender.hasPermission("autosortchest.export")) {
                sender.sendMessage(getMessage("no-permission"));
                return true;
            }
            if (!mysqlEnabled || mysqlManager == null) {
                sender.sendMessage(ChatColor.RED + "MySQL ist nicht aktiviert! Der Export benötigt eine aktive MySQL-Verbindung.");
                return true;
            }
            sender.sendMessage(ChatColor.YELLOW + "Exportiere Daten aus MySQL nach players.yml...");
            sender.sendMessage(ChatColor.GRAY + "Ein Backup der aktuellen players.yml wird erstellt.");

            new BukkitRunnable() {
                @Override public void run() {
                    // Backup nur anlegen wenn players.yml existiert UND nicht leer ist
                    String backupName = null;
                    // An absent or empty file is not backed up, and the reply says the backup was
                    // skipped.
                    boolean hasYamlData = playerDataFile != null && playerDataFile.exists()
                            && playerData != null
                            && playerData.getConfigurationSection("players") != null
                            && !playerData.getConfigurationSection("players").getKeys(false).isEmpty();
                    if (hasYamlData) {
                        backupName = "players_backup_" + System.currentTimeMillis() + ".yml";
                        File backupFile = new File(getDataFolder(), backupName);
                        try {
                            Files.copy(playerDataFile.toPath(), backupFile.toPath());
                        } catch (IOException e) {
                            Bukkit.getScheduler().runTask(Main.this, () ->
                                    sender.sendMessage(ChatColor.RED + "Backup fehlgeschlagen: " + e.getMessage()));
                            return;
                        }
                    }
                    // Neue leere Konfiguration aufbauen
                    FileConfiguration exportData = new YamlConfiguration();
                    exportData.createSection("players");

                    int playerCount = 0, inputCount = 0, targetCount = 0, restCount = 0;

                    try {
                        List<Map<String, Object>> allPlayers = mysqlManager.getAllPlayers();

                        for (Map<String, Object> playerRow : allPlayers) {
                            String uuidString = (String) playerRow.get("uuid");
                            playerCount++;

                            // Input-Truhen exportieren
                            List<Map<String, Object>> inputChests = mysqlManager.getInputChests(uuidString);
                            for (Map<String, Object> chest : inputChests) {
                                String chestId = (String) chest.get("chest_id");
                                String path = "players." + uuidString + ".input-chests." + chestId;
                                exportData.set(path + ".world", chest.get("world"));
                                exportData.set(path + ".x",     chest.get("x"));
                                exportData.set(path + ".y",     chest.get("y"));
                                exportData.set(path + ".z",     chest.get("z"));
                                exportData.set(path + ".public", chest.get("public"));
                                inputCount++;
                            }

                            // Ziel-Truhen exportieren
                            List<Map<String, Object>> targetChests = mysqlManager.getTargetChests(uuidString);
                            for (Map<String, Object> chest : targetChests) {
                                String item = (String) chest.get("item");
                                // Slot aus der Datenbank übernehmen
                                String path = "players." + uuidString + ".target-chests." + item + "." + chest.get("slot");
                                exportData.set(path + ".world", chest.get("world"));
                                exportData.set(path + ".x",     chest.get("x"));
                                exportData.set(path + ".y",     chest.get("y"));
                                exportData.set(path + ".z",     chest.get("z"));
                                exportData.set(path + ".public", chest.get("public"));
                                targetCount++;
                            }

                            // Rest-Truhen exportieren
                            List<Map<String, Object>> restChests = mysqlManager.getRestChests(uuidString);
                            for (Map<String, Object> restChest : restChests) {
                                int restSlot = (int) restChest.get("slot");
                                String path = "players." + uuidString + ".rest-chests." + restSlot;
                                exportData.set(path + ".world", restChest.get("world"));
                                exportData.set(path + ".x", restChest.get("x"));
                                exportData.set(path + ".y", restChest.get("y"));
                                exportData.set(path + ".z", restChest.get("z"));
                                exportData.set(path + ".public", restChest.get("public"));
                                restCount++;
                            }
                        }

                        // YAML-Datei speichern
                        exportData.save(playerDataFile);

                        final int fp = playerCount, fi = inputCount, ft = targetCount, fr = restCount;
                        final String finalBackupName = backupName;

                        // playerData is swapped only after the file was saved, and on the main
                        // thread.
                        Bukkit.getScheduler().runTask(Main.this, () -> {
                            // In-memory Cache aktualisieren
                            playerData = exportData;
                            sender.sendMessage(ChatColor.GREEN + "Export erfolgreich abgeschlossen!");
                            if (finalBackupName != null) {
                                sender.sendMessage(ChatColor.GRAY + "  Backup:        " + ChatColor.WHITE + finalBackupName);
                            } else {
                                sender.sendMessage(ChatColor.GRAY + "  Backup:        " + ChatColor.DARK_GRAY + "Übersprungen (players.yml war leer)");
                            }
                            sender.sendMessage(ChatColor.GRAY + "  Spieler:        " + ChatColor.WHITE + fp);
                            sender.sendMessage(ChatColor.GRAY + "  Eingangstruhen: " + ChatColor.WHITE + fi);
                            sender.sendMessage(ChatColor.GRAY + "  Zieltruhen:     " + ChatColor.WHITE + ft);
                            sender.sendMessage(ChatColor.GRAY + "  Rest-Truhen:    " + ChatColor.WHITE + fr);
                            getLogger().info("Export durch " + sender.getName()
                                    + " abgeschlossen: " + fp + " Spieler, "
                                    + fi + " Input, " + ft + " Target, "
                                    + fr + " Rest."
                                    + (finalBackupName != null ? "  Backup: " + finalBackupName : "  Kein Backup."));
                        });

                    } catch (Exception e) {
                        // Any exception reports its message to the sender and the log; playerData
                        // keeps its previous content.
                        Bukkit.getScheduler().runTask(Main.this, () ->
                                sender.sendMessage(ChatColor.RED + "Export fehlgeschlagen: " + e.getMessage()));
                        getLogger().warning("Export fehlgeschlagen: " + e.getMessage());
                    }
                }
            }.runTaskAsynchronously(this);
            return true;
        }

        // Unbekannter Subcommand
        if (player == null) {
            // Unknown subcommand: consoles get a usage line, players the help text.
            sender.sendMessage(ChatColor.RED + "Verwendung: /asc [reload|import|export]");
            return true;
        }
        String helpMessage;
        if (lang.equalsIgnoreCase("en")) {
            helpMessage = "&6&l=== AutoSortChest Help ===\n"
                    + "&eCreate Input Chest:\n"
                    + "&f1. Place a sign on a chest.\n"
                    + "&f2. Write:\n"
                    + "   &7[asc]\n"
                    + "   &7input\n"
                    + "&f3. Fill the chest with items.\n"
                    + "&eCreate Target Chest:\n"
                    + "&f1. Place a sign on a chest.\n"
                    + "&f2. Write:\n"
                    + "   &7[asc]\n"
                    + "   &7target\n"
                    + "&f3. Right-click with an item in hand.\n"
                    + "&eCreate Rest Chest (Fallback):\n"
                    + "&f1. Place a sign on a chest.\n"
                    + "&f2. Write:\n"
                    + "   &7[asc]\n"
                    + "   &7rest\n"
                    + "&eCreate Trash Chest:\n"
                    + "&f1. Place a sign on a chest.\n"
                    + "&f2. Write:\n"
                    + "   &7[asc]\n"
                    + "   &7trash\n"
                    + "&f3. Right-click the sign to configure.\n"
                    + "&eBungeeCord:\n"
                    + "&fSet 'server_name' in config.yml for cross-server sorting.\n"
                    + "&eCommands:\n"
                    + "&f- &b/asc help &f- Shows this help.\n"
                    + "&f- &b/asc info &f- Shows plugin info.\n"
                    + "&f- &b/asc reload &f- Reloads the config (OP only).\n"
                    + "&f- &b/asc import &f- Imports data from players.yml into MySQL (OP only).\n"
                    + "&f- &b/asc export &f- Exports data from MySQL into players.yml (OP only).\n"
                    + "&f- &b/asc list <player> &f- Shows chest overview of a player (Admin).\n"
                    + "&6&l========================";
        } else {
            helpMessage = "&6&l=== AutoSortChest Hilfe ===\n"
                    + "&eEingangstruhe erstellen:\n"
                    + "&f1. Platziere ein Schild an einer Truhe.\n"
                    + "&f2. Schreibe:\n"
                    + "   &7[asc]\n"
                    + "   &7input\n"
                    + "&f3. Fülle die Truhe mit Items.\n"
                    + "&eZieltruhe erstellen:\n"
                    + "&f1. Platziere ein Schild an einer Truhe.\n"
                    + "&f2. Schreibe:\n"
                    + "   &7[asc]\n"
                    + "   &7ziel\n"
                    + "&f3. Rechtsklicke mit einem Item in der Hand.\n"
                    + "&eRest-Truhe (Fallback) erstellen:\n"
                    + "&f1. Platziere ein Schild an einer Truhe.\n"
                    + "&f2. Schreibe:\n"
                    + "   &7[asc]\n"
                    + "   &7rest\n"
                    + "&eMülltruhe erstellen:\n"
                    + "&f1. Platziere ein Schild an einer Truhe.\n"
                    + "&f2. Schreibe:\n"
                    + "   &7[asc]\n"
                    + "   &7trash\n"
                    + "&f3. Rechtsklicke das Schild zum Konfigurieren.\n"
                    + "&eBungeeCord:\n"
                    + "&fSetze 'server_name' in config.yml für serverübergreifendes Sortieren.\n"
                    + "&eBefehle:\n"
                    + "&f- &b/asc help &f- Zeigt diese Hilfe.\n"
                    + "&f- &b/asc info &f- Zeigt Plugin-Informationen.\n"
                    + "&f- &b/asc reload &f- Lädt die Konfiguration neu (OP).\n"
                    + "&f- &b/asc import &f- Importiert Daten aus players.yml in MySQL (OP).\n"
                    + "&f- &b/asc export &f- Exportiert Daten aus MySQL in players.yml (OP).\n"
                    + "&f- &b/asc list <Spieler> &f- Zeigt Truhen-Übersicht eines Spielers (Admin).\n"
                    + "&6&l========================";
        }
        helpMessage = ChatColor.translateAlternateColorCodes('&', helpMessage);
        player.sendMessage(helpMessage.split("\n"));
        return true;
    }

    /**
     * Turns a freshly written [asc] sign into a chest role. It runs at HIGHEST and is skipped for
     * events already cancelled. Any sign in a blacklisted world is refused, and an [asc] sign
     * needs autosortchest.use. The second line then selects the trash, rest, input or target flow;
     * each looks for the chest behind a wall sign, checks limits where they apply, rewrites the
     * lines and registers the chest.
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
            // The blacklist applies to every sign, with or without [asc], since it is tested
            // before the text is looked at.
            event.setCancelled(true);
            player.sendMessage(getMessage("world-blacklisted"));
            return;
        }

        // Security check - if the sign contains [asc] but player doesn't have permission, cancel it
        if (lines.length >= 2 && lines[0].equalsIgnoreCase("[asc]")) {
            // Only the first line and the permission decide here; the type word is examined by the
            // flows below.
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
                // The chest must be the block this wall sign hangs on; a standing sign or any
                // other support leaves chestBlock null.
                org.bukkit.block.BlockFace attachedFace = wallSign.getFacing().getOppositeFace();
                org.bukkit.block.Block attachedBlock = signBlock.getRelative(attachedFace);
                if (attachedBlock.getState() instanceof org.bukkit.block.Chest) {
                    chestBlock = attachedBlock;
                }
            }

            if (chestBlock == null) {
                // Without a chest the sign keeps the text the player typed and nothing is
                // registered.
                player.sendMessage(getMessage("no-chest-near-sign"));
                return;
            }

            // Trash signs are refused only when the player has neither an input nor a target
            // allowance, e.g. a non-admin in no limit group gets 0 for both.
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

            // The chest was just stored by the trash manager under the writer's UUID.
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
                // Counts the player's rest chests; a sign on a chest already stored as rest does
                // not count against the limit. In YAML the legacy single rest-chest counts as one
                // when no list entry exists. E.g. with a limit of 1 and one stored rest chest, a
                // second location is refused while re-signing the same chest passes.
                int maxRest = getChestLimitForPlayer(player, "rest");
                int currentRest = 0;
                boolean alreadyRest = false;

                if (mysqlEnabled && mysqlManager != null) {
                    currentRest = mysqlManager.countRestChests(playerUUID.toString());
                    alreadyRest = mysqlManager.getRestSlotForLocation(playerUUID.toString(),
                            chestBlock.getWorld().getName(), chestBlock.getX(), chestBlock.getY(), chestBlock.getZ()) >= 0;
                } else {
                    String basePath = "players." + playerUUID + ".rest-chests";
                    if (playerData.contains(basePath)) {
                        for (String slotKey : playerData.getConfigurationSection(basePath).getKeys(false)) {
                            String rPath = basePath + "." + slotKey;
                            if (chestBlock.getWorld().getName().equals(playerData.getString(rPath + ".world"))
                                    && chestBlock.getX() == playerData.getInt(rPath + ".x")
                                    && chestBlock.getY() == playerData.getInt(rPath + ".y")
                                    && chestBlock.getZ() == playerData.getInt(rPath + ".z")) {
                                alreadyRest = true;
                                break;
                            }
                        }
                        if (!alreadyRest) {
                            currentRest = playerData.getConfigurationSection(basePath).getKeys(false).size();
                        }
                    }
                    if (!alreadyRest && currentRest == 0 && playerData.contains("players." + playerUUID + ".rest-chest")) {
                        currentRest = 1;
                    }
                }

                if (!alreadyRest && currentRest >= maxRest) {
                    player.sendMessage(getMessage("limit-rest-reached").replace("%max%", String.valueOf(maxRest)));
                    event.setCancelled(true);
                    return;
                }
            }

            // Format the rest chest sign (always private, no public functionality)
            if (isCleanSignMode()) {
                // Rest signs are written as private and stored through the two-argument overload;
                // the standard layout leaves sign line index 2 as the player typed it.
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

            // The confirmation follows the registration.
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
                // Current count and the already-registered test read the same source; signing a
                // chest that is already an input chest again passes even at the limit.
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

                // Effectively final copy for use inside the lambda below.
                org.bukkit.block.Block finalChestBlock = chestBlock;
                boolean alreadyInput = false;
                if (mysqlEnabled && mysqlManager != null) {
                    alreadyInput = mysqlManager.getInputChests(playerUUID.toString()).stream().anyMatch(c -> {
                        String cWorld = (String) c.get("world");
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

                if (!alreadyInput && currentInput >= maxInput) {
                    player.sendMessage(getMessage("limit-input-reached").replace("%max%", String.valueOf(maxInput)));
                    event.setCancelled(true);
                    return;
                }
            }

            // Check if this is a public chest by looking for [public] in line 3
            boolean isPublic = false;
            // Typing [public] anywhere on the fourth line, in any case, makes the input chest
            // public.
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
                event.setLine(3, "§8[asc:input]" + (isPublic ? "[Public]" : ""));
            } else {
                event.setLine(0, getSignColor("input", "line1") + "[asc]");
                event.setLine(1, getSignColor("input", "line2") + "input");
                if (isPublic) {
                    event.setLine(3, getSignColor("input", "line4") + player.getName() + " [Public]");
                } else {
                    event.setLine(3, getSignColor("input", "line4") + player.getName());
                }
            }

            // Register as input chest 
            setInputChestLocation(playerUUID, chestBlock.getLocation(), isPublic);

            // An existing entry at the same place keeps its id and only changes its flag.
            player.sendMessage(getMessage("input-chest-set"));
            return;
        }

        // Target chest flow
        if (lines.length >= 2 && lines[0].equalsIgnoreCase("[asc]") && isZiel(lines[1])) {

            // Allow the event to pass through first, then modify
            event.setCancelled(false);
            // Target signs are only formatted here, in the standard layout even in clean mode; the
            // chest is registered later by right-clicking the sign or the chest with the item,
            // which then applies the clean layout when enabled. Sign line indexes 2 and 3 are
            // emptied so the item and owner can be filled in then.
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

    // ============= PLAYER INTERACT LOGIC =============
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Alle nicht-RIGHT_CLICK_BLOCK Aktionen ignorieren
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        // Handles right-clicks on [asc] signs and on chests. A trash sign opens the filter GUI; a
        // target or rest sign toggles its public flag on an empty-handed sneak click, registers a
        // target with an item in hand, or opens the chest with a title after an access check; an
        // input sign toggles or opens likewise. Clicking a chest directly runs the same checks
        // through the first [asc] sign attached to it.
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        Block clickedBlock = event.getClickedBlock();
        ItemStack itemInHand = event.getItem();

        if (clickedBlock == null) return;

        // Sneak-Klick auf ASC-Schild -> Interaktion sofort blockieren
        if (player.isSneaking()) {
            // Sneak-clicks on an [asc] sign are cancelled at once so the block's own reaction is
            // suppressed; the code below still handles the click.
            if (clickedBlock.getState() instanceof org.bukkit.block.Sign earlySign) {
                String earlyLine0 = ChatColor.stripColor(earlySign.getLine(0) != null ? earlySign.getLine(0) : "");
                if (earlyLine0.equalsIgnoreCase("[asc]") || isAnyCleanSign(earlySign)) {
                    event.setCancelled(true);
                    // Kein return - die Logik unten verarbeitet den Klick weiter
                }
            }
        }

        // Check if it's a sign
        if (event.getClickedBlock().getState() instanceof org.bukkit.block.Sign sign) {
            String[] lines = sign.getLines();

            // Standard oder Clean Sign prüfen
            boolean isAscSign = (lines.length >= 2 && ChatColor.stripColor(lines[0] != null ? lines[0] : "").equalsIgnoreCase("[asc]")) || isAnyCleanSign(sign);

            // Repeated clicks on the same sign by the same player within 300 ms are cancelled and
            // ignored, e.g. clicks at 0 ms and 200 ms run the logic once. Once over 200 entries
            // pile up, those older than three seconds are pruned.
            if (isAscSign) {
                // Schild-Cooldown (300 ms pro Spieler+Block)
                String cooldownKey = player.getUniqueId() + ":" + clickedBlock.getX()
                        + ":" + clickedBlock.getY() + ":" + clickedBlock.getZ();
                long now = System.currentTimeMillis();
                Long lastInteract = signInteractCooldown.get(cooldownKey);
                if (lastInteract != null && (now - lastInteract) < SIGN_INTERACT_COOLDOWN_MS) {
                    event.setCancelled(true);
                    return;
                }
                signInteractCooldown.put(cooldownKey, now);
                // Aufräumen: Einträge älter als 3 Sek entfernen
                if (signInteractCooldown.size() > 200) {
                    signInteractCooldown.entrySet().removeIf(e -> now - e.getValue() > 3000);
                }

                // Find attached chest
                Block chestBlock = null;
                // The chest is the block behind this wall sign; without one the click is cancelled
                // with a message.
                if (sign.getBlockData() instanceof org.bukkit.block.data.type.WallSign wallSign) {
                    Block attachedBlock = sign.getBlock().getRelative(wallSign.getFacing().getOppositeFace());
                    if (attachedBlock.getState() instanceof org.bukkit.block.Chest) {
                        chestBlock = attachedBlock;
                    }
                }

                if (chestBlock == null) {
                    player.sendMessage(getMessage("no-chest-near-sign"));
                    event.setCancelled(true);
                    return;
                }

                String line1Clean;
                // Typerkennung bei Clean Signs
                String cleanType = getCleanSignType(sign);
                // Clean target signs map to the localized target word so isZiel matches it; the
                // other clean types map to input, rest or trash, which the tests below recognize.
                if (cleanType != null) {
                    line1Clean = cleanType.equals("target") ? getSignLabel("target") : cleanType;
                } else {
                    String line1Raw = lines[1] != null ? lines[1] : "";
                    line1Clean = ChatColor.stripColor(line1Raw);
                }

                // Müll-Truhe: Filter-GUI öffnen
                if (isMuell(line1Clean)) {
                    // Trash owner: the first line on a clean sign, otherwise the whole fourth
                    // line.
                    String ownerName;
                    if (isCleanTrashSign(sign)) {
                        ownerName = getCleanSignOwnerAny(sign);
                    } else {
                        String line3Raw = lines[3] != null ? lines[3] : "";
                        ownerName = ChatColor.stripColor(line3Raw).trim();
                    }
                    // Owner names are compared case-insensitively with the clicker's name; admins
                    // may configure any player's trash chest.
                    boolean isOwner = ownerName.equalsIgnoreCase(player.getName());
                    if (!isOwner && !isAdmin(player)) {
                        player.sendMessage(getMessage("not-your-chest"));
                        event.setCancelled(true);
                        return;
                    }
                    // The owner's UUID selects whose filter the GUI edits; for an admin on someone
                    // else's sign it comes from the name lookup.
                    UUID ownerUUID = getSignOwnerUUID(playerUUID, isOwner, ownerName);
                    event.setCancelled(true); // WICHTIG: Truhe öffnet sich nicht zusätzlich
                    trashChestManager.openConfigGui(player, ownerUUID);
                    return;
                }

                // Ziel-/Rest-Truhe
                boolean isTargetOrRest = isZiel(line1Clean) || line1Clean.equalsIgnoreCase("rest");
                if (isTargetOrRest) {
                    String line3Raw = lines[3] != null ? lines[3] : "";
                    // Owner-Erkennung für Ziel/Rest (Clean Signs)
                    String line3Clean = ChatColor.stripColor(line3Raw);
                    // Standard signs keep the owner at line index 3, with a possible [Public]
                    // marker cut out.
                    boolean isCleanSign = isCleanTargetSign(sign) || isCleanRestSign(sign);

                    // Owner: Clean Sign oder normales Schild
                    String pureOwnerName;
                    if (isCleanSign) {
                        pureOwnerName = getCleanSignOwnerAny(sign);
                    } else {
                        pureOwnerName = line3Clean
                                .replace("[Public]", "")
                                .replace("[public]", "")
                                .trim();
                    }

                    // Ownership is a case-insensitive match of names against the sign, not a match
                    // of UUIDs.
                    boolean isOwner = pureOwnerName.equalsIgnoreCase(player.getName());

                    // Sneak-Klick zum Umschalten Public/Privat für Ziel-/Rest-Truhen
                    if (player.isSneaking() && (itemInHand == null || itemInHand.getType() == Material.AIR)) {
                        // An empty-handed sneak click flips the public flag: the sign is rewritten
                        // and pushed, then the new flag is stored for the owner's UUID.
                        if (!isOwner && !isAdmin(player)) {
                            player.sendMessage(getMessage("not-your-chest"));
                            event.setCancelled(true);
                            return;
                        }
                        UUID ownerUUID = getSignOwnerUUID(playerUUID, isOwner, pureOwnerName);
                        // The current state comes from the marker on the sign, or else from the
                        // stored flag.
                        boolean isPublicNow = isChestPublic(sign);
                        boolean newPublic = !isPublicNow;
                        // Bestimme den korrekten Typ basierend auf line1Clean
                        String colorType = line1Clean.equalsIgnoreCase("rest") ? "rest" : "target";
                        String newModeText = newPublic ? getMessage("mode-public") : getMessage("mode-private");
                        // line4 mit korrekter Farbe setzen
                        if (isCleanTargetSign(sign)) {
                            // The clean sign is rebuilt with the item text it shows, keeping the
                            // full colours when the chest is full.
                            String itemName = ChatColor.stripColor(sign.getLine(0));
                            applyCleanTargetSign(sign, itemName, pureOwnerName, newPublic,
                                chestBlock != null && chestBlock.getState() instanceof Chest chest
                                    && isInventoryFull(chest.getInventory()));
                        } else if (isCleanRestSign(sign)) {
                            applyCleanRestSign(sign, pureOwnerName, newPublic,
                                chestBlock != null && chestBlock.getState() instanceof Chest chest
                                    && isInventoryFull(chest.getInventory()));
                        } else {
                            // Standard signs only get their fourth line rewritten; the reset code
                            // keeps [Public] out of the owner colour.
                            String newLine4 = newPublic
                                    ? getSignColor(colorType, "line4") + pureOwnerName + " " + ChatColor.RESET + "[Public]"
                                    : getSignColor(colorType, "line4") + pureOwnerName;
                            sign.setLine(3, newLine4);
                        }
                        sign.update();
                        // Datenbank aktualisieren
                        if (isZiel(line1Clean)) {
                            // Clean target signs show a formatted name, so the material is looked
                            // up by chest location; standard signs give the raw material at line
                            // index 2.
                            String line2Clean;
                            if (isCleanTargetSign(sign)) {
                                line2Clean = findItemForChestLocation(ownerUUID, chestBlock != null ? chestBlock.getLocation() : null);
                            } else {
                                String line2Raw = lines[2] != null ? lines[2] : "";
                                line2Clean = ChatColor.stripColor(line2Raw);
                            }
                            // Only a recognized, non-AIR material is stored; for any other text
                            // only the sign changes.
                            Material material = Material.matchMaterial(line2Clean != null ? line2Clean : "");
                            if (material != null && material != Material.AIR) {
                                setTargetChestLocation(ownerUUID, chestBlock != null ? chestBlock.getLocation() : null, material, newPublic);
                            }
                        } else if (line1Clean.equalsIgnoreCase("rest")) {
                            setRestChestLocation(ownerUUID, chestBlock != null ? chestBlock.getLocation() : null, newPublic);
                        }
                        player.sendMessage(getMessage("mode-changed").replace("%mode%", newModeText));
                        event.setCancelled(true);
                        return;
                    }

                    // Ziel-Truhe mit Item in der Hand registrieren (inkl. Limit-Prüfung)
                    if (isZiel(line1Clean) && itemInHand != null && itemInHand.getType() != Material.AIR) {
                        // With an item in hand, the chest becomes a target for that material after
                        // the limit and owner checks.
                        if (chestLimitsEnabled) {
                        // Prüfe Limits
                            int maxChests = getChestLimitForPlayer(player, "target");
                            // Counts distinct chest locations registered as targets, and how many
                            // of them hold the held material, counting only locations that still
                            // are chests.
                            int maxPerItem = getChestLimitForPlayer(player, "target_per_item");
                            Set<String> uniqueChestLocations = new HashSet<>();
                            int countForThisItem = 0;
                            if (mysqlEnabled && mysqlManager != null) {
                                List<Map<String, Object>> chests = mysqlManager.getTargetChests(playerUUID.toString());
                                for (Map<String, Object> map : chests) {
                                    String worldName = (String) map.get("world");
                                    int x = (Integer) map.get("x");
                                    int y = (Integer) map.get("y");
                                    int z = (Integer) map.get("z");
                                    World w = Bukkit.getWorld(worldName);
                                    if (w != null && w.getBlockAt(x, y, z).getState() instanceof Chest) {
                                        uniqueChestLocations.add(worldName + ":" + x + ":" + y + ":" + z);
                                        if (itemInHand.getType().name().equals(map.get("item"))) countForThisItem++;
                                    }
                                }
                            } else {
                                String basePath = "players." + playerUUID + ".target-chests";
                                if (playerData.contains(basePath)) {
                                    for (String item : playerData.getConfigurationSection(basePath).getKeys(false)) {
                                        for (Location slotLoc : getTargetChestSlotsYaml(playerUUID, item)) {
                                            if (slotLoc != null && slotLoc.getWorld() != null) {
                                                World w = slotLoc.getWorld();
                                                int x = slotLoc.getBlockX(), y = slotLoc.getBlockY(), z = slotLoc.getBlockZ();
                                                if (w.getBlockAt(x, y, z).getState() instanceof Chest) {
                                                    uniqueChestLocations.add(w.getName() + ":" + x + ":" + y + ":" + z);
                                                    if (itemInHand.getType().name().equals(item)) countForThisItem++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Re-registering a chest that is already a target, or that already
                            // holds this item, passes the respective limit.
                            String thisLoc = chestBlock.getWorld().getName() + ":" + chestBlock.getX() + ":" + chestBlock.getY() + ":" + chestBlock.getZ();
                            boolean alreadyTarget = uniqueChestLocations.contains(thisLoc);
                            boolean alreadyThisItem = false;
                            if (mysqlEnabled && mysqlManager != null) {
                                List<Map<String, Object>> sameItemChests = mysqlManager.getTargetChestsForItem(playerUUID.toString(), itemInHand.getType().name());
                                for (Map<String, Object> e : sameItemChests) {
                                    String w = (String) e.get("world");
                                    if (w != null && w.equals(chestBlock.getWorld().getName())
                                            && (int) e.get("x") == chestBlock.getX()
                                            && (int) e.get("y") == chestBlock.getY()
                                            && (int) e.get("z") == chestBlock.getZ()) {
                                        alreadyThisItem = true;
                                        break;
                                    }
                                }
                            } else {
                                for (Location sl : getTargetChestSlotsYaml(playerUUID, itemInHand.getType().name())) {
                                    if (sl != null && sl.getWorld() != null && sl.getWorld().getName().equals(chestBlock.getWorld().getName())
                                            && sl.getBlockX() == chestBlock.getX() && sl.getBlockY() == chestBlock.getY() && sl.getBlockZ() == chestBlock.getZ()) {
                                        alreadyThisItem = true;
                                        break;
                                    }
                                }
                            }
                            // E.g. with a target limit of 50 and 50 distinct target chests, a 51st
                            // location is refused, while a chest among the 50 may switch its item.
                            if (!alreadyTarget && uniqueChestLocations.size() >= maxChests) {
                                player.sendMessage(getMessage("limit-target-reached").replace("%max%", String.valueOf(maxChests)));
                                event.setCancelled(true);
                                return;
                            }
                            // target_per_item caps how many chests one material may use; with the
                            // default of 1, a second DIAMOND chest is refused.
                            if (!alreadyThisItem && countForThisItem >= maxPerItem) {
                                player.sendMessage(getMessage("limit-target-per-item").replace("%item%", itemInHand.getType().name()).replace("%max%", String.valueOf(maxPerItem)));
                                event.setCancelled(true);
                                return;
                            }
                        } // END: if (chestLimitsEnabled)

                        // Check if sign has owner (Clean Sign or Normal Sign)
                        if (!pureOwnerName.isEmpty() && !pureOwnerName.equalsIgnoreCase("Unknown") && !isOwner && !isAdmin(player)) {
                            // Reached when the sign names another owner and the clicker is no
                            // admin; an empty or 'Unknown' owner lets anyone claim the sign.
                            player.sendMessage(getMessage("not-your-chest"));
                            event.setCancelled(true);
                            return;
                        }

                        // Alten Zieleintrag für diese Location entfernen (falls Item gewechselt)
                        removeOldTargetEntry(player.getUniqueId(), chestBlock.getLocation(), itemInHand.getType().name());

                        // Check if chest is full
                        Chest chest = (Chest) chestBlock.getState();
                        // Registrations of this location for other items were removed just before,
                        // so a chest switching items keeps a single entry. Fullness chooses the
                        // 'full' palette.
                        boolean isFull = isInventoryFull(chest.getInventory());
                        String colorType = isFull ? "full" : "target";

                        // Update sign lines with item (Clean Sign oder Normal)
                        if (isCleanSignMode()) {
                            // The owner already on the sign is kept; a newly registered clean sign
                            // is written as private.
                            String ownerForSign = (!pureOwnerName.isEmpty() && !pureOwnerName.equalsIgnoreCase("Unknown"))
                                    ? pureOwnerName : player.getName();
                            applyCleanTargetSign(sign, itemInHand.getType().name(), ownerForSign, false, isFull);
                        } else {
                            // Normales Schild
                            sign.setLine(0, getSignColor(colorType, "line1") + "[asc]");
                            sign.setLine(1, getSignColor(colorType, "line2") + getSignLabel("target"));
                            sign.setLine(2, getSignColor(colorType, "line3") + itemInHand.getType().name());

                            // line4: Nur ersetzen wenn kein Owner vorhanden
                            String finalLine4 = line3Raw;
                            // The standard owner line is kept verbatim unless it is empty or
                            // 'Unknown', in which case the clicker's name is written.
                            if (pureOwnerName.isEmpty() || pureOwnerName.equalsIgnoreCase("Unknown")) {
                                finalLine4 = getSignColor("target", "line4") + player.getName();
                            }
                            sign.setLine(3, finalLine4);
                        }

                        sign.update();
                        // Set as target chest
                        setTargetChestLocation(player.getUniqueId(), chestBlock.getLocation(), itemInHand.getType());
                        // The chest was stored under the clicking player's UUID, also when an
                        // admin registers on someone else's sign.
                        player.sendMessage(getMessage("target-chest-set").replace("%item%", itemInHand.getType().name()));
                        event.setCancelled(true);
                        return;
                    }

                    // Access Control: owner, public chest or admin
                    if (!isOwner && !isChestPublic(sign) && !isAdmin(player)) {
                        // Opening needs ownership, a public chest or admin rights.
                        player.sendMessage(getMessage("not-your-chest"));
                        event.setCancelled(true);
                        return;
                    }

                    // Open the chest
                    event.setCancelled(true);
                    // The block's own open is cancelled and the chest opened with a type-specific
                    // title instead.
                    if (chestBlock.getState() instanceof Chest) {
                        // Titel passend zum Schildtyp (Ziel/Rest)
                        String chestType = line1Clean.equalsIgnoreCase("rest") ? "rest" : "target";
                        openTitledChestInventory(player, chestBlock, buildChestTitle(sign, chestType));
                    }
                    return;
                }

                // Input Chest
                if (line1Clean.equalsIgnoreCase("input")) {
                    // Input signs: owner from the first line on clean signs, otherwise line index
                    // 3 without the [Public] marker.
                    String line3Raw = lines[3] != null ? lines[3] : "";
                    // Owner-Erkennung für Input (Clean Signs)
                    String line3Clean = ChatColor.stripColor(line3Raw);
                    boolean isCleanInputChestSign = isCleanInputSign(sign);

                    // Owner: Clean Sign oder normales Schild
                    String pureOwnerName;
                    if (isCleanInputChestSign) {
                        pureOwnerName = getCleanSignOwnerAny(sign);
                    } else {
                        pureOwnerName = line3Clean
                                .replace("[Public]", "")
                                .replace("[public]", "")
                                .trim();
                    }

                    boolean isOwner = pureOwnerName.equalsIgnoreCase(player.getName());

                    // Sneak-Klick zum Umschalten Public/Privat für Input
                    if (player.isSneaking() && (itemInHand == null || itemInHand.getType() == Material.AIR)) {
                        // Same toggle as for targets, stored through setInputChestLocation for the
                        // owner's UUID.
                        if (!isOwner && !isAdmin(player)) {
                            player.sendMessage(getMessage("not-your-chest"));
                            event.setCancelled(true);
                            return;
                        }
                        UUID ownerUUID = getSignOwnerUUID(playerUUID, isOwner, pureOwnerName);
                        boolean isPublicNow = isChestPublic(sign);
                        boolean newPublic = !isPublicNow;
                        String newModeText = newPublic ? getMessage("mode-public") : getMessage("mode-private");

                        if (isCleanInputChestSign) {
                            applyCleanInputSign(sign, pureOwnerName, newPublic);
                        } else {
                            String newLine4 = newPublic
                                    ? getSignColor("input", "line4") + pureOwnerName + " " + ChatColor.RESET + "[Public]"
                                    : getSignColor("input", "line4") + pureOwnerName;
                            sign.setLine(3, newLine4);
                        }
                        sign.update();
                        setInputChestLocation(ownerUUID, chestBlock.getLocation(), newPublic);
                        player.sendMessage(getMessage("mode-changed").replace("%mode%", newModeText));
                        event.setCancelled(true);
                        return;
                    }

                    // Access Control for Input Chest: owner, public chest or admin
                    if (!isOwner && !isChestPublic(sign) && !isAdmin(player)) {
                        player.sendMessage(getMessage("not-your-chest"));
                        event.setCancelled(true);
                        return;
                    }

                    // Open the chest
                    event.setCancelled(true);
                    // Opens the input chest with its title once the access check passed.
                    if (chestBlock.getState() instanceof Chest) {
                        openTitledChestInventory(player, chestBlock, buildChestTitle(sign, "input"));
                    }
                    return;
                }
            }
            // Any other sign, including [asc] signs with an unknown type word, returns without
            // opening anything.
            return;
        }

        // A direct click on a chest first checks whether it is a registered trash chest; otherwise
        // it looks for an attached [asc] sign and applies the same rules as a click on that sign.
        // A chest with neither opens normally.
        if (event.getClickedBlock().getState() instanceof org.bukkit.block.Chest) {
            Block chestBlock = event.getClickedBlock();
            // Müll-Truhe direkt erkennen (ohne Schild-Scan)
            UUID trashOwnerDirect = trashChestManager.getTrashChestOwner(chestBlock.getLocation());
            // Only the owner or an admin sees the filter and opens the trash chest.
            if (trashOwnerDirect != null) {
                boolean isOwnerDirect = trashOwnerDirect.equals(playerUUID);
                if (!isOwnerDirect && !isAdmin(player)) {
                    player.sendMessage(getMessage("not-your-chest"));
                    event.setCancelled(true);
                    return;
                }
                // Zeige Trash-Info
                List<ItemStack> filter = trashChestManager.getFilter(trashOwnerDirect);
                // Filter items are listed by their display name when they have one, otherwise by
                // formatted material name.
                String filterInfo;
                if (filter.isEmpty()) {
                    filterInfo = getMessage("trash-info-empty");
                } else {
                    String itemList = String.join(", ", filter.stream()
                        .map(fi -> {
                            if (fi.hasItemMeta() && fi.getItemMeta().hasDisplayName()) {
                                return ChatColor.stripColor(fi.getItemMeta().getDisplayName());
                            }
                            return TrashChestManager.formatMaterialName(fi.getType().name());
                        })
                        .collect(java.util.stream.Collectors.toList()));
                    filterInfo = getMessage("trash-info-filter").replace("%items%", itemList);
                }
                player.sendMessage(filterInfo);
                // Event abbrechen, Truhe wird mit eigenem Titel geöffnet
                event.setCancelled(true);
                // Öffne Trash-Inventar mit Titel
                openTitledChestInventory(player, chestBlock, buildChestTitle(null, "trash"));
                return;
            }
            // Scans both halves' horizontal neighbours for a wall sign hanging on that half whose
            // first line is [asc] or that carries a clean marker; the first one found decides.
            Block signBlock = null;
            List<Block> blocks = getChestBlocks((org.bukkit.block.Chest) chestBlock.getState());
            outer:
            for (Block b : blocks) {
                for (Block face : new Block[]{
                        b.getRelative(1, 0, 0), b.getRelative(-1, 0, 0),
                        b.getRelative(0, 0, 1), b.getRelative(0, 0, -1)}) {

                    // Standard- oder Clean Sign
                    if (face.getState() instanceof org.bukkit.block.Sign s && isSignAttachedToChest(face, b)) {
                        String[] lines = s.getLines();
                        if (lines.length >= 2 && (ChatColor.stripColor(lines[0] != null ? lines[0] : "").equalsIgnoreCase("[asc]") || isAnyCleanSign(s))) {
                            signBlock = face;
                            break outer;
                        }
                    }
                }
            }

            // Change settings if sign found
            if (signBlock != null) {
                // Type detection mirrors the sign-click branch.
                org.bukkit.block.Sign sign = (org.bukkit.block.Sign) signBlock.getState();
                String[] lines = sign.getLines();

                String line1Clean;
                String cleanTypeChest = getCleanSignType(sign);
                if (cleanTypeChest != null) {
                    line1Clean = cleanTypeChest.equals("target") ? getSignLabel("target") : cleanTypeChest;
                } else {
                    String line1Raw = lines[1] != null ? lines[1] : "";
                    line1Clean = ChatColor.stripColor(line1Raw);
                }

                // Check if Clean Sign
                boolean isCleanSign = isAnyCleanSign(sign);

                // Access Control for Target/Rest Chests (MANUELLE TRUHE)
                if (isZiel(line1Clean) || line1Clean.equalsIgnoreCase("rest")) {
                    // Target and rest chests: owner from the sign, then toggle, registration or
                    // the access check.
                    String line3Raw = lines[3] != null ? lines[3] : "";
                    String line3Clean = ChatColor.stripColor(line3Raw);

                    // Owner extrahieren (Clean Sign vs Normal)
                    String pureOwnerName;
                    if (isCleanSign) {
                        pureOwnerName = getCleanSignOwnerAny(sign);
                    } else {
                        pureOwnerName = line3Clean.replace("[public]", "").replace("[Public]", "").trim();
                    }

                    boolean isOwner = pureOwnerName.equalsIgnoreCase(player.getName());

                    // Sneak-Klick zum Umschalten Public/Privat für Ziel/Rest–Truhen
                    if (player.isSneaking() && (itemInHand == null || itemInHand.getType() == Material.AIR)) {
                        if (!isOwner && !isAdmin(player)) {
                            player.sendMessage(getMessage("not-your-chest"));
                            event.setCancelled(true);
                            return;
                        }
                        UUID ownerUUID = getSignOwnerUUID(playerUUID, isOwner, pureOwnerName);
                        boolean isPublicNow = isChestPublic(sign);
                        boolean newPublic = !isPublicNow;
                        String newModeText = newPublic ? getMessage("mode-public") : getMessage("mode-private");
                        String colorType = line1Clean.equalsIgnoreCase("rest") ? "rest" : "target";

                        if (isCleanTargetSign(sign)) {
                            // Ziel Clean Sign – line4 mit korrekter Farbe setzen
                            String itemName = ChatColor.stripColor(sign.getLine(0));
                            // The pattern match keeps fullness false when the block is no longer a
                            // chest.
                            Chest c = (chestBlock.getState() instanceof Chest cx) ? cx : null;
                            boolean isFull = c != null && isInventoryFull(c.getInventory());
                            applyCleanTargetSign(sign, itemName, pureOwnerName, newPublic, isFull);
                        } else if (isCleanRestSign(sign)) {
                            // Rest Clean Sign – line4 mit korrekter Farbe setzen
                            Chest c = (chestBlock.getState() instanceof Chest cx) ? cx : null;
                            boolean isFull = c != null && isInventoryFull(c.getInventory());
                            applyCleanRestSign(sign, pureOwnerName, newPublic, isFull);
                        } else {
                            // Normales Schild
                            String baseName = getSignColor(colorType, "line4") + pureOwnerName;
                            String newLine4 = newPublic ? baseName + " " + ChatColor.RESET + "[Public]" : baseName;
                            sign.setLine(3, newLine4);
                        }
                        sign.update();
                        // Update database
                        if (isZiel(line1Clean)) {
                            // Item key from the chest location on clean signs, from line index 2
                            // otherwise; an unrecognized material stores nothing.
                            String itemKey;
                            if (isCleanTargetSign(sign)) {
                                itemKey = findItemForChestLocation(ownerUUID, chestBlock.getLocation());
                            } else {
                                itemKey = ChatColor.stripColor(lines[2] != null ? lines[2] : "");
                            }
                            Material mat = Material.matchMaterial(itemKey != null ? itemKey : "");
                            if (mat != null && mat != Material.AIR) {
                                setTargetChestLocation(ownerUUID, chestBlock.getLocation(), mat, newPublic);
                            }
                        } else {
                            setRestChestLocation(ownerUUID, chestBlock.getLocation(), newPublic);
                        }
                        player.sendMessage(getMessage("mode-changed").replace("%mode%", newModeText));
                        event.setCancelled(true);
                        return;
                    }

                    // Ziel-Chest mit Item in der Hand registrieren
                    if (isZiel(line1Clean)) {
                        // Registration by chest click happens only when the sign's item line is
                        // empty; on clean target signs that line holds the Public/Private label,
                        // so only standard signs reach it.
                        String line2Clean = ChatColor.stripColor(lines[2] != null ? lines[2] : "");
                        // Falls line2 leer ist, Item in Hand nutzen um Ziel zu registrieren
                        if (line2Clean.isEmpty()) {
                            // An empty hand gives a hint and cancels the open.
                            if (itemInHand == null || itemInHand.getType() == Material.AIR) {
                                player.sendMessage(getMessage("no-item-in-hand"));
                                event.setCancelled(true);
                                return;
                            }
                            // Owner-Check im Vorfeld (falls vorhanden)
                            if (!pureOwnerName.isEmpty() && !pureOwnerName.equalsIgnoreCase("Unknown") && !isOwner && !isAdmin(player)) {
                                player.sendMessage(getMessage("not-your-chest"));
                                event.setCancelled(true);
                                return;
                            }
                            // Limits prüfen
                            if (chestLimitsEnabled) {
                            // Same limit rules as for a click on the sign.
                            int maxChests = getChestLimitForPlayer(player, "target");
                            int maxPerItem = getChestLimitForPlayer(player, "target_per_item");
                            Set<String> uniqueChestLocations = new HashSet<>();
                            int countForThisItem = 0;
                            // Sammle vorhandene Ziel-Chests
                            if (mysqlEnabled && mysqlManager != null) {
                                List<Map<String, Object>> allChests = mysqlManager.getTargetChests(playerUUID.toString());
                                for (Map<String, Object> e : allChests) {
                                    String worldName = (String) e.get("world");
                                    int x = (Integer) e.get("x");
                                    int y = (Integer) e.get("y");
                                    int z = (Integer) e.get("z");
                                    World w = Bukkit.getWorld(worldName);
                                    if (w != null && w.getBlockAt(x,y,z).getState() instanceof Chest) {
                                        uniqueChestLocations.add(worldName+":"+x+":"+y+":"+z);
                                        if (itemInHand.getType().name().equals(e.get("item"))) countForThisItem++;
                                    }
                                }
                            } else {
                                String basePath = "players." + playerUUID + ".target-chests";
                                if (playerData.contains(basePath)) {
                                    for (String itemKey : playerData.getConfigurationSection(basePath).getKeys(false)) {
                                        for (Location slotLoc : getTargetChestSlotsYaml(playerUUID, itemKey)) {
                                            if (slotLoc != null && slotLoc.getWorld() != null) {
                                                World w = slotLoc.getWorld();
                                                int x = slotLoc.getBlockX(), y = slotLoc.getBlockY(), z = slotLoc.getBlockZ();
                                                if (w.getBlockAt(x, y, z).getState() instanceof Chest) {
                                                    uniqueChestLocations.add(w.getName()+":"+x+":"+y+":"+z);
                                                    if (itemInHand.getType().name().equals(itemKey)) countForThisItem++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            String thisLoc = chestBlock.getWorld().getName()+":"+chestBlock.getX()+":"+chestBlock.getY()+":"+chestBlock.getZ();
                            boolean alreadyTarget = uniqueChestLocations.contains(thisLoc);
                            boolean alreadyThisItem = false;
                            if (mysqlEnabled && mysqlManager != null) {
                                List<Map<String, Object>> sameItemChests = mysqlManager.getTargetChestsForItem(playerUUID.toString(), itemInHand.getType().name());
                                for (Map<String, Object> e : sameItemChests) {
                                    String w = (String) e.get("world");
                                    if (w != null && w.equals(chestBlock.getWorld().getName()) && (int) e.get("x")==chestBlock.getX() && (int) e.get("y")==chestBlock.getY() && (int) e.get("z")==chestBlock.getZ()) { alreadyThisItem = true; break; }
                                }
                            } else {
                                for (Location sl : getTargetChestSlotsYaml(playerUUID, itemInHand.getType().name())) {
                                    if (sl != null && sl.getWorld() != null && sl.getWorld().getName().equals(chestBlock.getWorld().getName()) && sl.getBlockX()==chestBlock.getX() && sl.getBlockY()==chestBlock.getY() && sl.getBlockZ()==chestBlock.getZ()) { alreadyThisItem=true; break; }
                                }
                            }
                            if (!alreadyTarget && uniqueChestLocations.size() >= maxChests) {
                                player.sendMessage(getMessage("limit-target-reached").replace("%max%", String.valueOf(maxChests)));
                                event.setCancelled(true);
                                return;
                            }
                            if (!alreadyThisItem && countForThisItem >= maxPerItem) {
                                player.sendMessage(getMessage("limit-target-per-item").replace("%item%", itemInHand.getType().name()).replace("%max%", String.valueOf(maxPerItem)));
                                event.setCancelled(true);
                                return;
                            }
                            } // END: if (chestLimitsEnabled)
                            // Alten Eintrag evtl. entfernen und neuen setzen
                            removeOldTargetEntry(player.getUniqueId(), chestBlock.getLocation(), itemInHand.getType().name());
                            // The rest mirrors registration by sign click, storing under the
                            // clicking player's UUID.
                            Chest chest = (Chest) chestBlock.getState();
                            boolean isFull = isInventoryFull(chest.getInventory());
                            String colorType = isFull ? "full" : "target";
                            if (isCleanSignMode()) {
                                String ownerForSign = (!pureOwnerName.isEmpty() && !pureOwnerName.equalsIgnoreCase("Unknown")) ? pureOwnerName : player.getName();
                                applyCleanTargetSign(sign, itemInHand.getType().name(), ownerForSign, false, isFull);
                            } else {
                                sign.setLine(0, getSignColor(colorType, "line1") + "[asc]");
                                sign.setLine(1, getSignColor(colorType, "line2") + getSignLabel("target"));
                                sign.setLine(2, getSignColor(colorType, "line3") + itemInHand.getType().name());
                                String finalLine4 = line3Raw;
                                if (pureOwnerName.isEmpty() || pureOwnerName.equalsIgnoreCase("Unknown")) {
                                    finalLine4 = getSignColor("target", "line4") + player.getName();
                                }
                                sign.setLine(3, finalLine4);
                            }
                            sign.update();
                            setTargetChestLocation(player.getUniqueId(), chestBlock.getLocation(), itemInHand.getType());
                            player.sendMessage(getMessage("target-chest-set").replace("%item%", itemInHand.getType().name()));
                            event.setCancelled(true);
                            return;
                        }
                    }

                    // Zugriff prüfen: Owner, öffentlich oder Admin
                    if (!isOwner && !isChestPublic(sign) && !isAdmin(player)) {
                        // Allowed players fall through to the titled open below.
                        player.sendMessage(getMessage("not-your-chest"));
                        event.setCancelled(true);
                        return;
                    }
                }

                // Input Chest (MANUELLE TRUHE)
                if (line1Clean.equalsIgnoreCase("input")) {
                    // Input chests: same owner extraction and toggle as in the sign branch.
                    String line3Raw = lines[3] != null ? lines[3] : "";
                    String line3Clean = ChatColor.stripColor(line3Raw);
                    boolean isCleanInputChestSign = isCleanInputSign(sign);

                    // Owner extrahieren
                    String pureOwnerName;
                    if (isCleanInputChestSign) {
                        pureOwnerName = getCleanSignOwnerAny(sign);
                    } else {
                        pureOwnerName = line3Clean.replace("[Public]", "").replace("[public]", "").trim();
                    }

                    boolean isOwner = pureOwnerName.equalsIgnoreCase(player.getName());

                    // Sneak-Klick zum Umschalten Public/Privat für Input–Truhe
                    if (player.isSneaking() && (itemInHand == null || itemInHand.getType() == Material.AIR)) {
                        if (!isOwner && !isAdmin(player)) {
                            player.sendMessage(getMessage("not-your-chest"));
                            event.setCancelled(true);
                            return;
                        }
                        UUID ownerUUID = getSignOwnerUUID(playerUUID, isOwner, pureOwnerName);
                        boolean isPublicNow = isChestPublic(sign);
                        boolean newPublic = !isPublicNow;
                        String newModeText = newPublic ? getMessage("mode-public") : getMessage("mode-private");

                        if (isCleanInputChestSign) {
                            applyCleanInputSign(sign, pureOwnerName, newPublic);
                        } else {
                            String baseName = getSignColor("input", "line4") + pureOwnerName;
                            String newLine4 = newPublic ? baseName + " " + ChatColor.RESET + "[Public]" : baseName;
                            sign.setLine(3, newLine4);
                        }
                        sign.update();
                        setInputChestLocation(ownerUUID, chestBlock.getLocation(), newPublic);
                        player.sendMessage(getMessage("mode-changed").replace("%mode%", newModeText));
                        event.setCancelled(true);
                        return;
                    }

                    // Zugriff prüfen: Owner, öffentlich oder Admin
                    if (!isOwner && !isChestPublic(sign) && !isAdmin(player)) {
                        // Allowed players fall through to the titled open below.
                        player.sendMessage(getMessage("not-your-chest"));
                        event.setCancelled(true);
                        return;
                    }
                }
            }

            // Manuelle Truhen mit ASC-Schildern mit Titel öffnen
            if (signBlock != null && chestBlock.getState() instanceof org.bukkit.block.Chest) {
                // Any [asc] chest that passed the checks opens with a title; the type comes from
                // the sign, and anything not rest, trash or target is titled as input.
                org.bukkit.block.Sign sign = (org.bukkit.block.Sign) signBlock.getState();
                String[] lines = sign.getLines();

                // Bestimme Kistentyp
                String l1;
                String cleanType = getCleanSignType(sign);
                if (cleanType != null) {
                    l1 = cleanType.equals("target") ? getSignLabel("target") : cleanType;
                } else {
                    String line1Raw = lines[1] != null ? lines[1] : "";
                    l1 = ChatColor.stripColor(line1Raw);
                }
                String chestType = l1.equalsIgnoreCase("rest") ? "rest"
                    : (isMuell(l1)   ? "trash"
                    : (isZiel(l1) ? "target" : "input"));

                // Event abbrechen, Truhe mit Titel öffnen
                event.setCancelled(true);
                openTitledChestInventory(player, chestBlock, buildChestTitle(sign, chestType));
            }
        }
    }

    // Centralized Removal for Input Chest
    private void removeInputChestByLocation(UUID uuid, Location loc) {
        // Deletes one input chest record at the given location. MySQL removes the first row with
        // matching coordinates by its chest_id. YAML deletes the first list entry whose location
        // equals loc and, when none matched, the legacy single entry.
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
        // Guards and cleans up [asc] chests on break. A broken sign, or a chest with an attached
        // [asc] sign, is protected: only its owner or an admin may break it, and non-admins must
        // sneak unless they hold autosortchest.bypass. When allowed, the matching stored record is
        // removed by type.
        Block block = event.getBlock();
        Player player = event.getPlayer();
        Block signBlock = null;
        String signOwner = "";

        // Determine if broken block is [asc]/clean Sign or Chest
        boolean isAscChest = false;
        // A broken sign counts when it has a clean marker, or [asc] with one of the four type
        // words.
        if (block.getState() instanceof Sign sign) {
            String[] lines = sign.getLines();
            boolean isCleanSign = isAnyCleanSign(sign);
            if (isCleanSign) {
                signBlock = block;
                signOwner = getCleanSignOwnerAny(sign);
            } else if (lines.length >= 2 && ChatColor.stripColor(lines[0] != null ? lines[0] : "").equalsIgnoreCase("[asc]")
                    && (ChatColor.stripColor(lines[1] != null ? lines[1] : "").equalsIgnoreCase("input") || isZiel(ChatColor.stripColor(lines[1] != null ? lines[1] : "")) || ChatColor.stripColor(lines[1] != null ? lines[1] : "").equalsIgnoreCase("rest") || isMuell(ChatColor.stripColor(lines[1] != null ? lines[1] : "")))) {
                signBlock = block;
                signOwner = ChatColor.stripColor(lines[3] != null ? lines[3] : "");
            }
        }
        // A broken chest counts when either half carries such a sign.
        if (block.getState() instanceof Chest chestBlock) {
            List<Block> blocks = getChestBlocks(chestBlock);
            outer: for (Block b : blocks) {
                // Check all 4 horizontal faces for an ASC sign
                for (Block face : new Block[]{b.getRelative(1, 0, 0), b.getRelative(-1, 0, 0), b.getRelative(0, 0, 1), b.getRelative(0, 0, -1)}) {
                    if (face.getState() instanceof Sign sign && isSignAttachedToChest(face, b)) {
                        String[] lines = sign.getLines();
                        boolean isCleanSign = isAnyCleanSign(sign);
                        if (isCleanSign) {
                            signBlock = face;
                            signOwner = getCleanSignOwnerAny(sign);
                            isAscChest = true;
                            break outer;
                        }
                        if (lines.length >= 2 && ChatColor.stripColor(lines[0] != null ? lines[0] : "").equalsIgnoreCase("[asc]")
                                && (ChatColor.stripColor(lines[1] != null ? lines[1] : "").equalsIgnoreCase("input") || isZiel(ChatColor.stripColor(lines[1] != null ? lines[1] : "")) || ChatColor.stripColor(lines[1] != null ? lines[1] : "").equalsIgnoreCase("rest") || isMuell(ChatColor.stripColor(lines[1] != null ? lines[1] : "")))) {
                            signBlock = face;
                            signOwner = ChatColor.stripColor(lines[3] != null ? lines[3] : "");
                            isAscChest = true;
                            break outer;
                        }
                    }
                }
            }
        }
        // Blocks unrelated to [asc] break normally.
        if (signBlock == null) return;

        // --- Ownership check ---
        // The owner is compared without the "[Public]" marker that a public chest's sign carries.
        String pureOwnerName = signOwner.replace("[Public]", "").replace("[public]", "").trim();
        // An empty owner line lets anyone break the block.
        boolean isOwner = pureOwnerName.isEmpty() || pureOwnerName.equalsIgnoreCase(player.getName());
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
        // The sign read is the attached one when a chest broke, otherwise the broken sign itself.
        Sign breakSign = (Sign) (isAscChest ? signBlock.getState() : block.getState());
        String cleanBreakType = getCleanSignType(breakSign);
        String line1 = cleanBreakType != null ? cleanBreakType : ChatColor.stripColor(lines[1]);

        // Clean target signs report 'target', which is turned into the German word; isZiel accepts
        // either.
        if ("target".equalsIgnoreCase(line1)) line1 = "ziel";

        Location chestLoc;
        if (isAscChest) {
            // For a chest, the broken half's location; for a sign, the block it hangs on.
            chestLoc = block.getLocation(); 
        } else {
            BlockData bd = block.getBlockData();
            if (!(bd instanceof WallSign)) return;
            chestLoc = block.getRelative(((WallSign) bd).getFacing().getOppositeFace()).getLocation();
        }

        // Finde Owner
        UUID ownerUUID = null;
        
        // Try names first
        if (!pureOwnerName.isEmpty() && !pureOwnerName.equalsIgnoreCase("Unknown")) {
            // Owner from the name on the sign when that player has played here.
            OfflinePlayer op = Bukkit.getOfflinePlayer(pureOwnerName); 
            if (op.hasPlayedBefore()) ownerUUID = op.getUniqueId(); // Only use if they exist
        }

        // Fallback search if name lookup failed
        if (ownerUUID == null && playerData.getConfigurationSection("players") != null) {
            // Otherwise every YAML player is searched for a record at this location: input, then
            // target, then rest, then trash; the first hit is the owner. Without any hit, the
            // breaking player's UUID is used.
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
                // Rest removal: MySQL by location; YAML deletes the first matching list entry and
                // clears the legacy single entry only when the list had none.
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
            // Clean target signs do not show the raw material, so the item is looked up by
            // location; standard signs give it at line index 2.
            String line2 = isCleanBreakSign
                    ? (findItemForChestLocation(uuidToDelete, chestLoc) != null ? findItemForChestLocation(uuidToDelete, chestLoc) : "")
                    : ChatColor.stripColor(lines[2]);
            if (!line2.isEmpty()) {
                Material mat = Material.matchMaterial(line2);
                if (mat != null) {
                    // Only the slot at exactly this location is removed; other chests for the same
                    // item stay registered.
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
            // Trash chests are removed per owner, each owner having one.
            trashChestManager.removeTrashChest(uuidToDelete);
        }
    }

    // --- INVENTORY CLOSE ---
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // On close, a mapped custom inventory is first copied into its chest. Then each half of a
        // closed chest is handled: trash chests are processed one tick later, and a target or rest
        // sign on that half is recoloured to show whether the chest is full.
        UUID pid = event.getPlayer().getUniqueId();
        // Flush live items from the custom inventory to the real chest
        Location customLoc = openCustomInventories.remove(pid);
        // The copy replaces the whole chest contents with what the closed inventory held.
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
            // Trash processing waits one tick and reads the chest again, so it works on the state
            // after the close.
            if (trashOwner != null) {
                Location finalLoc = chestBlock.getLocation();
                new BukkitRunnable() {
                    @Override public void run() {
                        if (finalLoc.getBlock().getState() instanceof Chest freshChest) {
                            trashChestManager.processTrashChestInventory(trashOwner, freshChest.getInventory());
                        }
                    }
                }.runTaskLater(this, 1L);
                continue;
            }

            Block signBlock = null;
            String signType = "target";
            // Only signs hanging on this half are checked; clean target and rest markers are
            // recognized first, then [asc] with a target or rest word.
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
            // The public state decides both the access filter below and the marker kept on clean
            // signs.
            boolean isPublic = isChestPublic(sign);

            // Closes by anyone other than the owner, on a private chest, by a non-admin leave the
            // sign as it is.
            if (!signOwner.equalsIgnoreCase(player.getName()) && !isPublic && !isAdmin(player)) continue;
            // Fullness is read from the chest's inventory after the close.
            boolean isFull = isInventoryFull(chest.getInventory());

            // Clean target signs are rebuilt with their shown item text; owner and public flag are
            // kept.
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

            // Standard signs use the full palette when full, otherwise the palette of their kind.
            String configType = signType.equalsIgnoreCase("rest") ? "rest" : "target";
            String colorType = isFull ? "full" : configType;
            String currentLine1 = ChatColor.stripColor(lines[1] != null ? lines[1] : "");
            String currentLine3 = ChatColor.stripColor(lines[3] != null ? lines[3] : "");

            // Standard signs keep their text but get the colours of the chosen palette.
            if (ChatColor.stripColor(lines[0] != null ? lines[0] : "").equalsIgnoreCase("[asc]") && (isZiel(currentLine1) || currentLine1.equalsIgnoreCase("rest"))) {
                sign.setLine(0, getSignColor(colorType, "line1") + "[asc]");
                sign.setLine(1, getSignColor(colorType, "line2") + currentLine1);
                sign.setLine(2, getSignColor(colorType, "line3") + ChatColor.stripColor(lines[2] != null ? lines[2] : ""));
                sign.setLine(3, getSignColor(colorType, "line4") + currentLine3);
                sign.update();
            }
        }
    }

    /**
     * Removes registrations at loc for every item other than newItemType, so one chest serves one
     * item. MySQL removes each matching slot; YAML removes a flat entry outright or the matching
     * slot of a nested entry.
     */
    private void removeOldTargetEntry(UUID uuid, Location loc, String newItemType) {
        if (mysqlEnabled && mysqlManager != null) {
            List<Map<String, Object>> existing = mysqlManager.getTargetChests(uuid.toString());
            for (Map<String, Object> e : existing) {
                String existingItem = (String) e.get("item");
                if (existingItem.equalsIgnoreCase(newItemType)) continue;
                String w = (String) e.get("world");
                if (w.equals(loc.getWorld().getName()) && (int) e.get("x") == loc.getBlockX() && (int) e.get("y") == loc.getBlockY() && (int) e.get("z") == loc.getBlockZ()) {
                    mysqlManager.removeTargetChestSlot(uuid.toString(), existingItem, (int) e.get("slot"));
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
            }
        }
    }

    // --- TRANSFER EFFECT ---
    private void spawnTransferParticles(Location start, Location end) {
        // Draws a ring of 12 coloured dust particles around the destination block's centre and
        // plays a quiet pickup sound, each switchable in config; the start location is not read.
        // Point i sits at angle 2π·i/12 on radius 0.8, e.g. i = 3 gives x = 0 and z = 0.8, each
        // jittered by up to 0.1 block.
        if (!config.getBoolean("effects.enabled", true)) return;
        if (end == null || end.getWorld() == null) return;

        // Sound an Ziel
        if (config.getBoolean("effects.sound", true)) {
            // Volume 0.2 keeps the sound faint; pitch 1.2 raises it slightly.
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
            Location particleLoc = center.clone().add(x, -0.1, z);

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

    /**
     * Receives items other servers queued for this one. Off the main thread it collects, per owner
     * with rows for this server or for no server, the pending transfers, target and rest rows and
     * a name. On the main thread it puts each transfer into the first local target chest not
     * marked full, else a rest chest, and updates or deletes the row asynchronously.
     */
    private void processIncomingTransfers() {
        if (!mysqlEnabled || mysqlManager == null || serverName.isEmpty()) return;
        final String currentServerName = serverName;
        new BukkitRunnable() {
            @Override public void run() {
                // Async: alle Transfers und Chest-Daten laden
                // Struktur: List({ownerUUID, ownerName, transfers, targetChestRaws, restChestRaws})
                final List<Object[]> workItems = new ArrayList<>();
                // Rows with an empty target_server are selected as well as rows naming this
                // server.
                try (java.sql.PreparedStatement psUuids = mysqlManager.getConnection().prepareStatement(
                        "SELECT DISTINCT uuid FROM asc_transfers WHERE target_server=? OR target_server=''")) {
                    psUuids.setString(1, currentServerName);
                    java.sql.ResultSet rs = psUuids.executeQuery();
                    List<String> uuids = new ArrayList<>();
                    while (rs.next()) uuids.add(rs.getString("uuid"));
                    rs.close();

                    for (String uuidString : uuids) {
                        UUID ownerUUID;
                        try { ownerUUID = UUID.fromString(uuidString); } catch (IllegalArgumentException e) { continue; }
                        List<Map<String, Object>> transfers = mysqlManager.getPendingTransfers(uuidString, currentServerName);
                        if (transfers.isEmpty()) continue;
                        // Alle Truhen-Daten async laden (kein MySQL im Main Thread)
                        List<Map<String, Object>> targetChestRaws = mysqlManager.getTargetChests(uuidString);
                        List<Map<String, Object>> restChestRaws   = mysqlManager.getRestChests(uuidString);
                        // Name async laden
                        org.bukkit.OfflinePlayer op = Bukkit.getOfflinePlayer(ownerUUID);
                        // The UUID string is used as name when the server does not know the
                        // player.
                        String ownerName = op.getName() != null ? op.getName() : uuidString;
                        workItems.add(new Object[]{ownerUUID, ownerName, transfers, targetChestRaws, restChestRaws});
                    }
                } catch (Exception e) {
                    getLogger().warning("[CrossLink] DB-Fehler in processIncomingTransfers: " + e.getMessage());
                    return;
                }
                // Nothing pending skips the main-thread step entirely.
                if (workItems.isEmpty()) return;

                // Main Thread: Inventare befuellen – kein MySQL
                new BukkitRunnable() {
                    @Override public void run() {
                        for (Object[] work : workItems) {
                            UUID ownerUUID          = (UUID) work[0];
                            String ownerName        = (String) work[1];
                            List<Map<String, Object>> transfers        = (List<Map<String, Object>>) work[2];
                            List<Map<String, Object>> targetRaws       = (List<Map<String, Object>>) work[3];
                            List<Map<String, Object>> restRaws         = (List<Map<String, Object>>) work[4];

                            Map<String, List<Location>> localTargets = new HashMap<>();
                            for (Map<String, Object> tc : targetRaws) {
                                // Target and rest rows of other servers are dropped; only chests
                                // in worlds loaded here are candidates.
                                if (isRemoteChest(tc)) continue;
                                World world = Bukkit.getWorld((String) tc.get("world"));
                                if (world == null) continue;
                                localTargets.computeIfAbsent((String) tc.get("item"), k -> new ArrayList<>())
                                        .add(new Location(world, (int) tc.get("x"), (int) tc.get("y"), (int) tc.get("z")));
                            }
                            List<Location> localRestChests = new ArrayList<>();
                            for (Map<String, Object> restRaw : restRaws) {
                                if (isRemoteChest(restRaw)) continue;
                                World world = Bukkit.getWorld((String) restRaw.get("world"));
                                if (world != null) localRestChests.add(new Location(world, (int) restRaw.get("x"), (int) restRaw.get("y"), (int) restRaw.get("z")));
                            }
                            // Fallback: alle Rest-Chests wenn keine lokalen (alle remote?)
                            if (localRestChests.isEmpty()) localRestChests = getRestChestLocations(ownerUUID);

                            // Transfers zuweisen
                            for (Map<String, Object> transfer : transfers) {
                                String itemName = (String) transfer.get("item");
                                int amount = (int) transfer.get("amount");
                                // The row map carries the amount as an int and the id as a long.
                                long transferId = (long) transfer.get("id");
                                Material mat = Material.matchMaterial(itemName);
                                // Rows naming an unknown material are deleted asynchronously.
                                if (mat == null) {
                                    new BukkitRunnable() { @Override public void run() { mysqlManager.deleteTransfer(transferId); } }.runTaskAsynchronously(Main.this);
                                    continue;
                                }
                                // The item's own targets are tried first; rest chests come second.
                                List<Location> targetLocs = localTargets.getOrDefault(itemName, new ArrayList<>());
                                Location targetLoc = null;
                                for (Location l : targetLocs) {
                                    if (l == null || isChestCachedFull(l)) continue;
                                    targetLoc = l; break;
                                }
                                if (targetLoc == null) {
                                    for (Location restLoc : localRestChests) {
                                        if (restLoc == null || isChestCachedFull(restLoc)) continue;
                                        targetLoc = restLoc; break;
                                    }
                                }
                                // Without a reachable chest the row is left as it is for the next
                                // run.
                                if (targetLoc == null || !(targetLoc.getBlock().getState() instanceof Chest)) continue;

                                Chest targetChest = (Chest) targetLoc.getBlock().getState();
                                Map<Integer, ItemStack> leftover = targetChest.getInventory().addItem(new ItemStack(mat, amount));
                                // E.g. 64 items of which 40 fit: 24 remain, the chest is marked
                                // full and the row is updated to 24.
                                int transferred = amount - (leftover.isEmpty() ? 0 : leftover.get(0).getAmount());
                                // When nothing fits, the row stays unchanged and is retried on the
                                // next run. A chest with leftover is marked full, so that retry
                                // goes to the next free chest.
                                if (!leftover.isEmpty()) markChestFull(targetLoc);
                                // Only moved items trigger particles and a database update.
                                if (transferred > 0) {
                                    spawnTransferParticles(null, targetLoc);
                                    if (isDebug()) getLogger().info("[CrossLink<-" + currentServerName + "] " + transferred + "x " + itemName + " fuer " + ownerName + " angekommen.");
                                    final int remaining = leftover.isEmpty() ? 0 : leftover.get(0).getAmount();
                                    // Async: DB updaten
                                    new BukkitRunnable() {
                                        @Override public void run() {
                                            if (remaining == 0) mysqlManager.deleteTransfer(transferId);
                                            else mysqlManager.updateTransferAmount(transferId, remaining);
                                        }
                                    }.runTaskAsynchronously(Main.this);
                                }
                            }
                        }
                    }
                }.runTask(Main.this);
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Moves items out of rest chests into target chests that now accept them. With MySQL the
     * player list is read off the main thread and the work handed back to it; otherwise players
     * come from the YAML tree. Keys that are not UUIDs are skipped.
     */
    private void resortRestChests() {
        if (playerData == null && !mysqlEnabled) return;
        // UUIDs async laden wenn MySQL
        if (mysqlEnabled && mysqlManager != null) {
            new BukkitRunnable() {
                @Override public void run() {
                    List<UUID> playerUUIDs = new ArrayList<>();
                    try (java.sql.Statement st = mysqlManager.getConnection().createStatement()) {
                        java.sql.ResultSet rs = st.executeQuery("SELECT uuid FROM asc_players");
                        while (rs.next()) {
                            try { playerUUIDs.add(UUID.fromString(rs.getString("uuid"))); }
                            catch (Exception ignored) {}
                        }
                    } catch (Exception e) {
                        getLogger().warning("[ResortRest] DB-Fehler: " + e.getMessage()); return;
                    }
                    new BukkitRunnable() { @Override public void run() { resortRestChestsForPlayers(playerUUIDs); } }.runTask(Main.this);
                }
            }.runTaskAsynchronously(this);
        } else {
            if (playerData.getConfigurationSection("players") == null) return;
            List<UUID> playerUUIDs = new ArrayList<>();
            for (String s : playerData.getConfigurationSection("players").getKeys(false)) {
                try { playerUUIDs.add(UUID.fromString(s)); } catch (Exception ignored) {}
            }
            resortRestChestsForPlayers(playerUUIDs);
        }
    }

    /**
     * For each owner with local rest chests and target chests, every rest slot's item goes to the
     * first target for its material that is not marked full and carries a target sign naming the
     * owner. That target's signs are then recoloured.
     */
    private void resortRestChestsForPlayers(List<UUID> playerUUIDs) {
        for (UUID ownerUUID : playerUUIDs) {
            // Rest-Chests via getRestChestLocations
            List<Location> restLocs = getRestChestLocations(ownerUUID);
            // Owners without local rest chests are skipped before any target lookup.
            if (restLocs.isEmpty()) continue;

            Map<String, List<Location>> targetMap;
            if (mysqlEnabled && mysqlManager != null) {
                targetMap = new HashMap<>();
                for (Map<String, Object> tc : mysqlManager.getTargetChests(ownerUUID.toString())) {
                    if (isRemoteChest(tc)) continue;
                    World w = Bukkit.getWorld((String) tc.get("world"));
                    if (w == null) continue;
                    targetMap.computeIfAbsent((String) tc.get("item"), k -> new ArrayList<>())
                            .add(new Location(w, (int) tc.get("x"), (int) tc.get("y"), (int) tc.get("z")));
                }
            } else {
                targetMap = getAllTargetChestSlotsYaml(ownerUUID);
            }
            // Owners without any target are skipped; nothing could leave their rest chests.
            if (targetMap.isEmpty()) continue;

            String ownerName = "Unknown";
            org.bukkit.OfflinePlayer op = Bukkit.getOfflinePlayer(ownerUUID);
            if (op.getName() != null) ownerName = op.getName();

            for (Location restLoc : restLocs) {
                // Rest chests in blacklisted worlds, or positions no longer holding a chest, are
                // left alone.
                if (restLoc == null || isWorldBlacklisted(restLoc.getWorld())) continue;
                if (!(restLoc.getBlock().getState() instanceof Chest)) continue;
                Chest restChest = (Chest) restLoc.getBlock().getState();
                Inventory restInv = restChest.getInventory();
                boolean anyMoved = false;

                for (int slot = 0; slot < restInv.getSize(); slot++) {
                    ItemStack item = restInv.getItem(slot);
                    if (item == null || item.getType() == Material.AIR) continue;
                    List<Location> targets = targetMap.getOrDefault(item.getType().name(), new ArrayList<>());
                    Location targetLoc = null;
                    // Targets marked full within the last ten seconds are passed over.
                    for (Location t : targets) { if (t != null && !isChestCachedFull(t)) { targetLoc = t; break; } }
                    if (targetLoc == null) continue;
                    if (!(targetLoc.getBlock().getState() instanceof Chest)) continue;
                    Chest targetChest = (Chest) targetLoc.getBlock().getState();

                    // A target counts only with an attached clean or standard target sign whose
                    // owner matches the owner's current name.
                    boolean validTarget = false;
                    for (Block b : getChestBlocks(targetChest)) {
                        for (Block face : new Block[]{b.getRelative(1,0,0), b.getRelative(-1,0,0), b.getRelative(0,0,1), b.getRelative(0,0,-1)}) {
                            if (!(face.getState() instanceof Sign)) continue;
                            Sign ts = (Sign) face.getState(); if (!isSignAttachedToChest(face, b)) continue;
                            String sOwner;
                            if (isCleanTargetSign(ts)) {
                                sOwner = getCleanSignOwner(ts);
                            } else {
                                String l0 = ChatColor.stripColor(ts.getLine(0) != null ? ts.getLine(0) : "");
                                String l1 = ChatColor.stripColor(ts.getLine(1) != null ? ts.getLine(1) : "");
                                String l3 = ChatColor.stripColor(ts.getLine(3) != null ? ts.getLine(3) : "");
                                if (!l0.equalsIgnoreCase("[asc]") || !isZiel(l1)) continue;
                                sOwner = l3.replace("[Public]", "").replace("[public]", "").trim();
                            }
                            if (sOwner.equalsIgnoreCase(ownerName)) { validTarget = true; break; }
                        }
                        if (validTarget) break;
                    }
                    if (!validTarget) continue;

                    // E.g. a 64 stack of which 10 fit leaves 54 in the rest slot and marks the
                    // target full; a full fit clears the slot.
                    Map<Integer, ItemStack> leftover = targetChest.getInventory().addItem(item.clone());
                    boolean full = !leftover.isEmpty();
                    if (full) {
                        markChestFull(targetLoc);
                        int moved = item.getAmount() - leftover.get(0).getAmount();
                        if (moved > 0) {
                            item.setAmount(leftover.get(0).getAmount());
                            restInv.setItem(slot, item);
                            spawnTransferParticles(null, targetLoc);
                            anyMoved = true;
                        }
                    } else {
                        restInv.setItem(slot, null);
                        spawnTransferParticles(null, targetLoc);
                        anyMoved = true;
                    }
                    // Schild aktualisieren
                    for (Block b : getChestBlocks(targetChest)) {
                        for (Block face : new Block[]{b.getRelative(1,0,0), b.getRelative(-1,0,0), b.getRelative(0,0,1), b.getRelative(0,0,-1)}) {
                            if (!(face.getState() instanceof Sign)) continue;
                            Sign ts = (Sign) face.getState(); if (!isSignAttachedToChest(face, b)) continue;
                            boolean isFull = isInventoryFull(targetChest.getInventory());
                            if (isCleanTargetSign(ts)) {
                                String cOwner = getCleanSignOwner(ts);
                                boolean cPub = isChestPublic(ts);
                                String cItem = ChatColor.stripColor(ts.getLine(0));
                                applyCleanTargetSign(ts, cItem, cOwner, cPub, isFull);
                                ts.update();
                            } else {
                                String l0 = ChatColor.stripColor(ts.getLine(0) != null ? ts.getLine(0) : "");
                                String l1 = ChatColor.stripColor(ts.getLine(1) != null ? ts.getLine(1) : "");
                                if (!l0.equalsIgnoreCase("[asc]") || !isZiel(l1)) continue;
                                String ct = isFull ? "full" : "target";
                                ts.setLine(0, getSignColor(ct, "line1") + "[asc]");
                                ts.setLine(1, getSignColor(ct, "line2") + l1);
                                ts.setLine(2, getSignColor(ct, "line3") + ChatColor.stripColor(ts.getLine(2) != null ? ts.getLine(2) : ""));
                                // The owner line is written back unchanged.
                                ts.setLine(3, ts.getLine(3) != null ? ts.getLine(3) : "");
                                ts.update();
                            }
                        }
                    }
                }
                if (anyMoved && isDebug()) getLogger().info("[ResortRest] Rest-Truhe von " + ownerName + " bei " + restLoc.getBlockX() + "," + restLoc.getBlockY() + "," + restLoc.getBlockZ() + " nachsortiert.");
            }
        }
    }

    /**
     * Runs each sort cycle. With MySQL, input rows of all players, plus their target and rest rows
     * when any input chest is local, are read off the main thread; the main thread then sorts
     * local input chests and, with cross-linking, handles remote ones. YAML iterates the tree
     * directly and deletes entries whose chest is gone.
     */
    private void checkInputChests() {
        if (mysqlEnabled && mysqlManager != null) {
            final boolean crosslink = serverCrosslink; final String srvName = serverName;
            // Async: SELECT + DB-Reads
            new BukkitRunnable() {
                @Override public void run() {
                    // Alle Jobs sammeln
                    final List<Object[]> jobs = new ArrayList<>();
                    try (java.sql.Statement st = mysqlManager.getConnection().createStatement()) {
                        ResultSet rs = st.executeQuery("SELECT uuid FROM asc_players");
                        while (rs.next()) {
                            String uuidString = rs.getString("uuid");
                            UUID ownerUUID;
                            try { ownerUUID = UUID.fromString(uuidString); } catch (IllegalArgumentException e) { continue; }
                            List<Map<String, Object>> chests = mysqlManager.getInputChests(uuidString);
                            // Einmal async: pruefen ob lokale Chests vorhanden, dann target/rest laden
                            boolean anyLocal = chests.stream().anyMatch(c -> {
                                // An input row is local when it belongs to this server or carries
                                // no server name, and its world is loaded here.
                                if (crosslink) { String cs = (String) c.getOrDefault("server", ""); if (!srvName.isEmpty() && !cs.isEmpty() && !cs.equals(srvName)) { return false; } }
                                return Bukkit.getWorld((String) c.get("world")) != null;
                            });
                            // Target and rest rows are fetched only for owners with at least one
                            // local input chest.
                            List<Map<String, Object>> preTargets = anyLocal ? mysqlManager.getTargetChests(uuidString) : new ArrayList<>();
                            List<Map<String, Object>> preRests   = anyLocal ? mysqlManager.getRestChests(uuidString)   : new ArrayList<>();
                            for (Map<String, Object> chest : chests) {
                                if (crosslink) { String chestServer = (String) chest.getOrDefault("server", ""); if (!srvName.isEmpty() && !chestServer.isEmpty() && !chestServer.equals(srvName)) { continue; } }
                                String worldName = (String) chest.get("world");
                                boolean isLocal = Bukkit.getWorld(worldName) != null;
                                // Vorkalkulierte Ziel-/Rest-Chests mitgeben
                                jobs.add(new Object[]{ownerUUID, chest, isLocal, preTargets, preRests});
                            }
                        }
                    } catch (Exception e) { getLogger().warning("Fehler beim Lesen der Spieler aus MySQL: " + e.getMessage()); return; }
                    if (jobs.isEmpty()) return;
                    // Ausfuehren im Main Thread (World-Objekte + Inventory-Zugriff)
                    new BukkitRunnable() {
                        @Override public void run() {
                            for (Object[] job : jobs) {
                                UUID ownerUUID = (UUID) job[0];
                                Map<String, Object> chest = (Map<String, Object>) job[1];
                                boolean isLocal = (boolean) job[2];
                                List<Map<String, Object>> preTargets = (List<Map<String, Object>>) job[3];
                                List<Map<String, Object>> preRests   = (List<Map<String, Object>>) job[4];
                                if (isLocal) {
                                    World world = Bukkit.getWorld((String) chest.get("world"));
                                    if (world == null) continue;
                                    Location loc = new Location(world, (int) chest.get("x"), (int) chest.get("y"), (int) chest.get("z"));
                                    // Targets/Rests aus vorkalkulierten Daten bauen (kein DB im Main Thread)
                                    Map<String, List<Location>> targetLocs = new HashMap<>();
                                    for (Map<String, Object> tc : preTargets) {
                                        if (isRemoteChest(tc)) continue;
                                        World w = Bukkit.getWorld((String) tc.get("world"));
                                        if (w == null) continue;
                                        targetLocs.computeIfAbsent((String) tc.get("item"), k -> new ArrayList<>())
                                                .add(new Location(w, (int) tc.get("x"), (int) tc.get("y"), (int) tc.get("z")));
                                    }
                                    List<Location> restLocs = new ArrayList<>();
                                    for (Map<String, Object> preRest : preRests) {
                                        if (preRest == null || isRemoteChest(preRest)) continue;
                                        World w = Bukkit.getWorld((String) preRest.get("world"));
                                        if (w != null) restLocs.add(new Location(w, (int) preRest.get("x"), (int) preRest.get("y"), (int) preRest.get("z")));
                                    }
                                    // Preloaded targets and rests keep database calls off the main
                                    // thread during sorting.
                                    checkSingleInputChest(ownerUUID, loc, (String) chest.get("chest_id"), false, targetLocs, restLocs);
                                } else if (crosslink) {
                                    // A remote input row only drains transfers already addressed
                                    // to this server.
                                    checkRemoteInputChest(ownerUUID, chest);
                                }
                            }
                        }
                    }.runTask(Main.this);
                }
            }.runTaskAsynchronously(this);
            return;
        }
        if (playerData == null || playerData.getConfigurationSection("players") == null) return;
        for (String uuidString : playerData.getConfigurationSection("players").getKeys(false)) {
            UUID ownerUUID;
            try { ownerUUID = UUID.fromString(uuidString); } catch (IllegalArgumentException e) { continue; }
            String inputListPath = "players." + uuidString + ".input-chests";
            String oldInputPath  = "players." + uuidString + ".input-chest";
            List<String> chestsToCheck = new ArrayList<>();
            if (playerData.contains(inputListPath)) {
                chestsToCheck.addAll(playerData.getConfigurationSection(inputListPath).getKeys(false));
            } else if (playerData.contains(oldInputPath)) {
                Location loc = getLocationFromPath(oldInputPath);
                // A legacy single input chest is sorted but not deleted here.
                if (loc != null) checkSingleInputChest(ownerUUID, loc, "legacy", false);
                continue;
            }
            if (chestsToCheck.isEmpty()) continue;
            for (String chestId : chestsToCheck) {
                String path = inputListPath + "." + chestId;
                Location loc = getLocationFromPath(path);
                // An entry whose world is missing or not loaded is deleted from the tree; it
                // reaches disk with the next write.
                if (loc == null) { playerData.set(path, null); continue; }
                boolean stillValid = checkSingleInputChest(ownerUUID, loc, chestId, false);
                // An input chest whose block is gone, or that lost its input sign, is deleted.
                if (!stillValid) { playerData.set(path, null); savePlayerData(); }
            }
        }
    }

    // =============================================
    // REMOTE INPUT CHEST (CrossLink)
    // =============================================

    private void checkRemoteInputChest(UUID ownerUUID, Map<String, Object> inputChestData) {
        // Builds the owner's local targets and rest chests and hands them to
        // distributeFromRemoteInputChest; with neither, nothing happens.
        if (!mysqlEnabled || mysqlManager == null) return;

        List<Map<String, Object>> targetChests = mysqlManager.getTargetChests(ownerUUID.toString());
        Map<String, List<Location>> localTargets = new HashMap<>();
        for (Map<String, Object> tc : targetChests) {
            if (isRemoteChest(tc)) continue;

            String worldName = (String) tc.get("world");
            World world = Bukkit.getWorld(worldName);
            if (world == null) continue;

            localTargets.computeIfAbsent((String) tc.get("item"), k -> new ArrayList<>()).add(new Location(world, (int) tc.get("x"), (int) tc.get("y"), (int) tc.get("z")));
        }
        List<Location> localRestChests = getRestChestLocations(ownerUUID);
        if (localTargets.isEmpty() && localRestChests.isEmpty()) return;

        OfflinePlayer op = Bukkit.getOfflinePlayer(ownerUUID);
        String ownerName = op.getName() != null ? op.getName() : ownerUUID.toString();

        distributeFromRemoteInputChest(ownerUUID, ownerName, inputChestData, localTargets, localRestChests);
    }

    /**
     * Verteilt Transfer-Items für diesen Server an LOKALE Ziele.
     */
    private void distributeFromRemoteInputChest(UUID ownerUUID, String ownerName, Map<String, Object> inputChestData, Map<String, List<Location>> localTargets, List<Location> localRestChests) {
        // Works on the main thread with direct manager calls. Each pending transfer for this
        // server goes to the first local target for its item not marked full, else a rest chest;
        // the row is deleted when everything fits, otherwise cut to the leftover.
        if (!mysqlEnabled || mysqlManager == null) return;
        mysqlManager.setupTransferTable();

        List<Map<String, Object>> pendingTransfers = mysqlManager.getPendingTransfers(ownerUUID.toString(), serverName);

        for (Map<String, Object> transfer : pendingTransfers) {
            String itemName = (String) transfer.get("item");
            int amount = (int) transfer.get("amount");
            long transferId = (long) transfer.get("id");

            Material mat = Material.matchMaterial(itemName);
            if (mat == null) {
                mysqlManager.deleteTransfer(transferId);
                continue;
            }

            List<Location> slots = localTargets.getOrDefault(itemName, new ArrayList<>());
            Location targetLoc = null;
            for (Location l : slots) {
                if (l != null && !isChestCachedFull(l)) {
                    targetLoc = l;
                    break;
                }
            }

            if (targetLoc == null) {
                for (Location restLoc : localRestChests) {
                    if (restLoc != null && !isChestCachedFull(restLoc)) {
                        targetLoc = restLoc;
                        break;
                    }
                }
            }

            if (targetLoc != null && targetLoc.getBlock().getState() instanceof Chest targetChest) {
                ItemStack toAdd = new ItemStack(mat, amount);
                Map<Integer, ItemStack> leftover = targetChest.getInventory().addItem(toAdd);

                // E.g. 32 queued and 20 fit: the row is cut to 12; when nothing fits the row stays
                // as it is.
                int transferred = amount - (leftover.isEmpty() ? 0 : leftover.get(0).getAmount());
                if (transferred > 0) {
                    if (leftover.isEmpty()) {
                        mysqlManager.deleteTransfer(transferId);
                    } else {
                        mysqlManager.updateTransferAmount(transferId, leftover.get(0).getAmount());
                    }
                    spawnTransferParticles(null, targetLoc);
                    if (isDebug())
                        getLogger().info("[CrossLink→" + serverName + "] " + transferred + "x " + itemName + " für " + ownerName + " angekommen.");
                }
            }
        }
    }

    /**
     * Wrapper: verteilt Items für einen Owner auf diesem Server.
     */
    private void distributeItemsForOwner(UUID ownerUUID, Player ownerPlayer, Inventory sourceInventory, String ownerNameOverride, Location sourceLocation) {
        // Builds the owner's target map from MySQL, keeping only local rows, or from YAML, then
        // delegates to the full distributeItemsForOwner.
        List<Location> restLocs = getRestChestLocations(ownerUUID);

        Map<String, List<Location>> targets = new HashMap<>();
        if (mysqlEnabled && mysqlManager != null) {
            for (Map<String, Object> tc : mysqlManager.getTargetChests(ownerUUID.toString())) {
                if (isRemoteChest(tc)) continue;
                World w = Bukkit.getWorld((String) tc.get("world"));
                if (w == null) continue;
                targets.computeIfAbsent((String) tc.get("item"), k -> new ArrayList<>()).add(new Location(w, (int) tc.get("x"), (int) tc.get("y"), (int) tc.get("z")));
            }
        } else {
            String basePath = "players." + ownerUUID + ".target-chests";
            if (playerData.contains(basePath)) {
                for (String item : playerData.getConfigurationSection(basePath).getKeys(false)) {
                    for (Location tLoc : getTargetChestSlotsYaml(ownerUUID, item)) {
                        targets.computeIfAbsent(item, k -> new ArrayList<>()).add(tLoc);
                    }
                }
            }
        }

        distributeItemsForOwner(ownerUUID, ownerPlayer, sourceInventory, ownerNameOverride, sourceLocation, targets, restLocs);
    }

    private boolean checkSingleInputChest(UUID ownerUUID, Location location, String debugId, boolean crosslinkMode) {
        return checkSingleInputChest(ownerUUID, location, debugId, crosslinkMode, null, null);
    }

    /**
     * Sorts one input chest and reports whether its record should stay. False only when the block
     * is no chest or no input sign hangs on it; blacklisted worlds, empty chests and private
     * chests of offline owners return true without moving anything.
     */
    private boolean checkSingleInputChest(UUID ownerUUID, Location location, String debugId, boolean crosslinkMode, Map<String, List<Location>> preloadedTargets, List<Location> preloadedRests) {
        if (isWorldBlacklisted(location.getWorld())) return true;
        // A missing chest tells the caller to drop the record.
        if (!(location.getBlock().getState() instanceof Chest)) return false;

        Chest chest = (Chest) location.getBlock().getState();
        Block inputSignBlock = null;
        boolean isPublic = false;
        String ownerName = "Unknown";

        List<Block> chestBlocks = getChestBlocks(chest);
        outer:
        for (Block b : chestBlocks) {
            for (Block face : new Block[]{b.getRelative(1, 0, 0), b.getRelative(-1, 0, 0), b.getRelative(0, 0, 1), b.getRelative(0, 0, -1)}) {
                if (face.getState() instanceof Sign sign) {
                    if (isSignAttachedToChest(face, b)) {
                        String[] lines = sign.getLines();
                        String line0 = ChatColor.stripColor(lines[0] != null ? lines[0] : "");
                        String line1 = ChatColor.stripColor(lines[1] != null ? lines[1] : "");
                        if (line0.equalsIgnoreCase("[asc]") && line1.equalsIgnoreCase("input")) {
                            inputSignBlock = face;
                            String line3Clean = ChatColor.stripColor(lines[3] != null ? lines[3] : "");
                            // Standard input signs are public only when the owner line ends with
                            // [public]; clean ones when the marker line contains it.
                            isPublic = line3Clean.toLowerCase().endsWith("[public]");
                            ownerName = line3Clean.replace(" [Public]", "").replace(" [public]", "").trim();
                            break outer;
                        } else if (isCleanInputSign(sign)) {
                            inputSignBlock = face;
                            String line3Clean = ChatColor.stripColor(lines[3] != null ? lines[3] : "");
                            isPublic = line3Clean.toLowerCase().contains("[public]");
                            ownerName = ChatColor.stripColor(lines[0] != null ? lines[0] : "").trim();
                            break outer;
                        }
                    }
                }
            }
        }
        // A chest without an attached input sign also tells the caller to drop the record.
        if (inputSignBlock == null) return false;

        boolean hasItems = false;
        for (ItemStack item : chest.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                hasItems = true;
                break;
            }
        }
        // An empty chest needs no work and keeps its record.
        if (!hasItems) return true;

        // Private chests sort only while their owner is online; public ones sort anyway, with no
        // player to message.
        Player ownerPlayer = getServer().getPlayer(ownerUUID);
        if (!isPublic) {
            if (ownerPlayer == null || !ownerPlayer.isOnline()) return true;
        } else {
            if (ownerPlayer == null || !ownerPlayer.isOnline()) ownerPlayer = null;
        }

        // Use preloaded data if available, else load it
        Map<String, List<Location>> effectiveTargets = preloadedTargets;
        List<Location> effectiveRests = preloadedRests;

        // Data not preloaded is loaded here, from MySQL or from the YAML tree.
        if (effectiveTargets == null) {
            effectiveTargets = new HashMap<>();
            if (mysqlEnabled && mysqlManager != null) {
                for (Map<String, Object> tc : mysqlManager.getTargetChests(ownerUUID.toString())) {
                    if (isRemoteChest(tc)) continue;
                    World w = Bukkit.getWorld((String) tc.get("world"));
                    if (w == null) continue;
                    String itemKey = (String) tc.get("item");
                    effectiveTargets.computeIfAbsent(itemKey, k -> new ArrayList<>()).add(new Location(w, (int) tc.get("x"), (int) tc.get("y"), (int) tc.get("z")));
                }
            } else {
                String basePath = "players." + ownerUUID + ".target-chests";
                if (playerData.contains(basePath)) {
                    for (String item : playerData.getConfigurationSection(basePath).getKeys(false)) {
                        for (Location tLoc : getTargetChestSlotsYaml(ownerUUID, item)) {
                            effectiveTargets.computeIfAbsent(item, k -> new ArrayList<>()).add(tLoc);
                        }
                    }
                }
            }
        }

        if (effectiveRests == null) {
            effectiveRests = getRestChestLocations(ownerUUID);
        }

        // Returning true keeps the record whatever was moved.
        distributeItemsForOwner(ownerUUID, ownerPlayer, chest.getInventory(), ownerName, location, effectiveTargets, effectiveRests);
        return true;
    }

    // ================================================================
    // MAIN-FUNKTION: Item-Verteilung an verschiedene Ziel- oder Restkisten
    // ================================================================
    private void distributeItemsForOwner(UUID ownerUUID, Player ownerPlayer, Inventory sourceInventory, String ownerNameOverride, Location sourceLocation, Map<String, List<Location>> targetChestMap, List<Location> restChestLocs) {
        // Moves every stack of the source inventory to the owner's destinations in this order: a
        // local target chest not marked full; the trash chest when the material is on its filter;
        // a target on another server, by writing a transfer row and clearing the slot; a local
        // rest chest; a remote rest chest by transfer. A target without a matching owner sign
        // falls back to a rest chest. Overflow moves on to further targets, then rest chests.
        boolean hasItems = false;
        for (ItemStack item : sourceInventory.getContents()) { if (item != null && item.getType() != Material.AIR) { hasItems = true; break; } }
        if (!hasItems) return;

        String ownerName = "Unknown";
        // Owner name for sign matching: the given name first, then the online player's, then the
        // offline cache for players who have played; otherwise 'Unknown'.
        if (ownerNameOverride != null && !ownerNameOverride.isEmpty()) ownerName = ownerNameOverride;
        else if (ownerPlayer != null) ownerName = ownerPlayer.getName();
        else { OfflinePlayer op = getServer().getOfflinePlayer(ownerUUID); if (op.hasPlayedBefore()) ownerName = op.getName(); }

        List<Location> restChestLocations = restChestLocs != null ? restChestLocs : new ArrayList<>();
        // Prüfen ob ALLE Rest-Truhen bekannterweise voll sind
        boolean allRestChestsFull = !restChestLocations.isEmpty() &&
                restChestLocations.stream().allMatch(l -> l != null && isChestCachedFull(l));

        // Each source slot is handled on its own; a stack that cannot be placed stays and is tried
        // again next cycle.
        for (int slot = 0; slot < sourceInventory.getSize(); slot++) {
            ItemStack item = sourceInventory.getItem(slot);
            if (item == null || item.getType() == Material.AIR) continue;

            // ----------------------------------------------------------------
            // 1) LOKALE ZIEL-TRUHE (erste nicht volle)
            // ----------------------------------------------------------------
            List<Location> targetChestList = (targetChestMap != null) ? targetChestMap.getOrDefault(item.getType().name(), new ArrayList<>()) : Collections.singletonList(getTargetChestLocation(ownerUUID, item.getType()));
            // Without a target map the single target from getTargetChestLocation is used, which
            // may be null; null entries are skipped here.
            Location targetChestLocation = null;
            for (Location loc : targetChestList) { if (loc != null && !isChestCachedFull(loc)) { targetChestLocation = loc; break; } }
            boolean isRestChest = false;
            boolean isCrosslink = false;
            boolean isTrashDest = false;
            Location activeRestChestLocation = null;
            // The first rest chest not marked full is picked once per slot and reused by every
            // fallback below.
            for (Location loc : restChestLocations) { if (loc != null && !isChestCachedFull(loc)) { activeRestChestLocation = loc; break; } }

            // ----------------------------------------------------------------
            // 2) MÜLL-TRUHE
            // ----------------------------------------------------------------
            if (targetChestLocation == null && trashChestManager != null) {
                // Trash takes only items with no available local target and only when the material
                // is on the filter.
                Location trashLoc = trashChestManager.getTrashChestLocation(ownerUUID);
                if (trashLoc != null && trashChestManager.isTrashItem(ownerUUID, item.getType())) {
                    targetChestLocation = trashLoc;
                    isTrashDest = true;
                }
            }

            // ----------------------------------------------------------------
            // 3) ZIEL-TRUHE auf anderem Server via MySQL
            // ----------------------------------------------------------------
            if (targetChestLocation == null) {
                if (serverCrosslink && mysqlEnabled && mysqlManager != null) {
                    Map<String, Object> raw = mysqlManager.getTargetChest(ownerUUID.toString(), item.getType().name());
                    if (raw != null && isRemoteChest(raw)) {
                        String targetServerName = getChestServer(raw);
                        isCrosslink = true;
                        mysqlManager.setupTransferTable();
                        // The stack is queued in full and the source slot cleared right away, so
                        // from here on the items exist only in the transfer row.
                        mysqlManager.addTransfer(ownerUUID.toString(), item.getType().name(), item.getAmount(), (String) raw.get("world"), targetServerName, serverName);
                        sourceInventory.setItem(slot, null);
                        if (isDebug()) getLogger().info("[CrossLink] " + item.getAmount() + "x " + item.getType().name() + " \u2192 Server:'" + (targetServerName.isEmpty() ? "?" : targetServerName) + "' Welt:'" + raw.get("world") + "' (Transfer-DB)");
                        continue;
                    }
                }
                if (!isCrosslink) {
                    // Wenn keine Ziel-Truhe gefunden wurde (weder lokal noch remote), aber alle Rest-Truhen voll sind,
                    // dann dieses Item nicht weiter verarbeiten
                    if (allRestChestsFull) {
                        // With every rest chest marked full and no target, the item stays; the
                        // owner hears about the first registered target at most once per five
                        // minutes.
                        if (!targetChestList.isEmpty() && ownerPlayer != null && canSendFullChestMessage(ownerUUID, item.getType())) {
                            Location fullLoc = targetChestList.get(0);
                            ownerPlayer.sendMessage(getMessage("target-chest-full")
                                    .replace("%item%", item.getType().name())
                                    .replace("%x%", String.valueOf(fullLoc.getBlockX()))
                                    .replace("%y%", String.valueOf(fullLoc.getBlockY()))
                                    .replace("%z%", String.valueOf(fullLoc.getBlockZ())));
                        }
                        continue; // Gehe zum nächsten Item
                    }
                    // A free local rest chest takes the item when no target exists.
                    if (activeRestChestLocation != null) {
                        targetChestLocation = activeRestChestLocation;
                        isRestChest = true;
                    } else if (serverCrosslink && mysqlEnabled && mysqlManager != null) {
                        // The first remote rest row takes the whole stack as a transfer.
                        for (Map<String, Object> raw : mysqlManager.getRestChests(ownerUUID.toString())) {
                            if (raw == null || !isRemoteChest(raw)) continue;
                            String targetServerName = getChestServer(raw);
                            mysqlManager.setupTransferTable();
                            mysqlManager.addTransfer(ownerUUID.toString(), item.getType().name(), item.getAmount(), (String) raw.get("world"), targetServerName, serverName);
                            sourceInventory.setItem(slot, null);
                            if (isDebug()) getLogger().info("[CrossLink] " + item.getAmount() + "x " + item.getType().name() + " \u2192 Server:'" + (targetServerName.isEmpty() ? "?" : targetServerName) + "' Welt:'" + raw.get("world") + "' (Rest-Transfer-DB)");
                            isCrosslink = true; break;
                        }
                        if (isCrosslink) continue;
                    }
                }
            }

            else if (isChestCachedFull(targetChestLocation)) {
                // A destination marked full is swapped for another free target slot, or else a
                // free rest chest; with none, the owner is warned and the item stays.
                Location nextSlot = null;
                for (Location loc : targetChestList) { if (loc != null && !isChestCachedFull(loc) && !loc.equals(targetChestLocation)) { nextSlot = loc; break; } }
                if (nextSlot == null) {
                    if (allRestChestsFull) {
                        if (ownerPlayer != null && canSendFullChestMessage(ownerUUID, item.getType())) {
                            ownerPlayer.sendMessage(getMessage("target-chest-full")
                                    .replace("%item%", item.getType().name())
                                    .replace("%x%", String.valueOf(targetChestLocation.getBlockX()))
                                    .replace("%y%", String.valueOf(targetChestLocation.getBlockY()))
                                    .replace("%z%", String.valueOf(targetChestLocation.getBlockZ())));
                        }
                        continue; // Nächstes Item prüfen
                    }
                    // Wenn keine freien Rest-Truhen existieren, nur einmal aufs Ziel hinweisen
                    if (activeRestChestLocation == null) {
                        if (ownerPlayer != null && canSendFullChestMessage(ownerUUID, item.getType())) {
                            ownerPlayer.sendMessage(getMessage("target-chest-full")
                                    .replace("%item%", item.getType().name())
                                    .replace("%x%", String.valueOf(targetChestLocation.getBlockX()))
                                    .replace("%y%", String.valueOf(targetChestLocation.getBlockY()))
                                    .replace("%z%", String.valueOf(targetChestLocation.getBlockZ())));
                        }
                        continue;
                    }
                    // Rest-Truhe verfügbar -> in die erste freie Rest-Truhe einsortieren statt Warnung
                    targetChestLocation = activeRestChestLocation;
                    isRestChest = true;
                } else targetChestLocation = nextSlot;
            }

            // No destination at all leaves the item in place.
            if (targetChestLocation == null) continue;

            if (!(targetChestLocation.getBlock().getState() instanceof Chest)) {
                // Chat-Warnung an den Inhaber, dass die Ziel-Truhe verschwunden ist (debounced)
                if (!isTrashDest && ownerPlayer != null && canSendFullChestMessage(ownerUUID, item.getType())) {
                    ownerPlayer.sendMessage(getMessage("target-chest-missing").replace("%item%", isRestChest ? "Rest-Truhe" : item.getType().name()));
                }
                // A destination that is no longer a chest: trash is skipped, a rest record is
                // deleted, and in YAML mode the whole target entry of this item, every slot
                // included, is deleted.
                if (isTrashDest) {
                    continue;
                } else if (isRestChest) {
                    if (mysqlEnabled && mysqlManager != null) mysqlManager.removeRestChestByLocation(ownerUUID.toString(), targetChestLocation.getWorld().getName(), targetChestLocation.getBlockX(), targetChestLocation.getBlockY(), targetChestLocation.getBlockZ());
                    else {
                        String basePath = "players." + ownerUUID + ".rest-chests";
                        if (playerData.contains(basePath)) {
                            for (String slotKey : new ArrayList<>(playerData.getConfigurationSection(basePath).getKeys(false))) {
                                String rPath = basePath + "." + slotKey;
                                if (targetChestLocation.getWorld().getName().equals(playerData.getString(rPath + ".world")) && targetChestLocation.getBlockX() == playerData.getInt(rPath + ".x") && targetChestLocation.getBlockY() == playerData.getInt(rPath + ".y") && targetChestLocation.getBlockZ() == playerData.getInt(rPath + ".z")) { playerData.set(rPath, null); break; }
                            }
                        }
                        playerData.set("players." + ownerUUID + ".rest-chest", null); savePlayerData();
                    }
                    continue;
                }
                if (!mysqlEnabled) { playerData.set("players." + ownerUUID + ".target-chests." + item.getType().name(), null); savePlayerData(); }
                continue;
            }

            // The destination's live inventory is written to directly.
            Chest targetChest = (Chest) targetChestLocation.getBlock().getState();
            Inventory targetInventory = targetChest.getInventory();
            boolean isValidTarget = false;
            Block signBlock = null;

            if (isTrashDest) {
                // Müll-Truhe: keine Schild-Validierung nötig, Besitzer bereits bestätigt
                isValidTarget = true;
            } else {
                // The destination is valid only with an attached sign of the right kind whose
                // owner matches the owner name or reads 'Unknown'; trash destinations skip this
                // test.
                List<Block> chestBlocks = getChestBlocks(targetChest);
                signSearch: for (Block b : chestBlocks) {
                    for (Block face : new Block[]{b.getRelative(1, 0, 0), b.getRelative(-1, 0, 0), b.getRelative(0, 0, 1), b.getRelative(0, 0, -1)}) {
                        if (face.getState() instanceof Sign sign && isSignAttachedToChest(face, b)) {
                            String[] lines = sign.getLines();
                            String l0 = ChatColor.stripColor(lines[0] != null ? lines[0] : "");
                            String l1 = ChatColor.stripColor(lines[1] != null ? lines[1] : "");
                            String l3Clean = ChatColor.stripColor(lines[3] != null ? lines[3] : "");

                            // Clean-Format: Erst prüfen ob Truhe überhaupt ein Target/Rest-Schild hat
                            if (isCleanTargetSign(sign)) {
                                String signOwnerName = getCleanSignOwner(sign);
                                if (signOwnerName.equalsIgnoreCase(ownerName) || signOwnerName.equalsIgnoreCase("Unknown")) {
                                    isValidTarget = true; signBlock = face; break signSearch;
                                }
                            } else if (isCleanRestSign(sign) && isRestChest) {
                                String signOwnerName = getCleanSignOwnerAny(sign);
                                if (signOwnerName.equalsIgnoreCase(ownerName) || signOwnerName.equalsIgnoreCase("Unknown")) {
                                    isValidTarget = true; signBlock = face; break signSearch;
                                }
                            } else {
                                // Standard signs must match the destination kind: rest for rest
                                // chests, target for targets.
                                boolean typeMatches = isRestChest ? l1.equalsIgnoreCase("rest") : isZiel(l1);
                                String signOwnerName = l3Clean.replace("[Public]", "").replace("[public]", "").trim();
                                if (l0.equalsIgnoreCase("[asc]") && typeMatches && (signOwnerName.equalsIgnoreCase(ownerName) || signOwnerName.equalsIgnoreCase("Unknown"))) {
                                    isValidTarget = true; signBlock = face; break signSearch;
                                }
                            }
                        }
                    }
                }
            }

            // If no sign validates at a target chest, the item goes to the free rest chest instead;
            // a rest chest that fails keeps the item where it is. signBlock stays null there, so no
            // sign is recoloured.
            if (!isValidTarget) {
                // Wenn die Ziel-Truhe nicht gültig ist, versuche stattdessen eine Rest-Truhe zu verwenden
                if (!isRestChest && !allRestChestsFull && activeRestChestLocation != null) {
                    targetChestLocation = activeRestChestLocation;
                    isRestChest = true;
                    if (targetChestLocation.getBlock().getState() instanceof Chest) {
                        Chest restChest = (Chest) targetChestLocation.getBlock().getState();
                        targetInventory = restChest.getInventory();
                        // Rest-Truhe ist jetzt das aktive Ziel -> weiter mit Einsortieren unten
                    } else {
                        // A rest location that no longer holds a chest skips the item for this
                        // cycle.
                        continue; // Rest-Truhe ist keine Truhe mehr -> nächstes Item
                    }
                } else {
                    // Keine gültige Rest-Truhe verfügbar -> Item bleibt liegen
                    continue;
                }
            }

            // A clone is offered so the source stack stays unchanged until the result is known.
            ItemStack itemToTransfer = item.clone();
            Map<Integer, ItemStack> leftover = targetInventory.addItem(itemToTransfer);
            // Any leftover means the destination ran out of space.
            boolean isFull = !leftover.isEmpty();

            // Wenn Ziel-Truhe voll: Cache aktualisieren + Debounced Spieler-Nachricht
            if (isFull) {
                // Marked full for ten seconds; the owner is warned only for target chests, not for
                // rest or trash.
                markChestFull(targetChestLocation);
                if (!isRestChest && !isTrashDest && ownerPlayer != null && canSendFullChestMessage(ownerUUID, item.getType())) {
                    ownerPlayer.sendMessage(getMessage("target-chest-full")
                            .replace("%item%", item.getType().name())
                            .replace("%x%", String.valueOf(targetChestLocation.getBlockX()))
                            .replace("%y%", String.valueOf(targetChestLocation.getBlockY()))
                            .replace("%z%", String.valueOf(targetChestLocation.getBlockZ())));
                }
            }

            // Only a validated sign is recoloured, with the full state after this move.
            if (signBlock != null) {
                Sign sign = (Sign) signBlock.getState();
                String[] lines = sign.getLines();
                String l0 = ChatColor.stripColor(lines[0] != null ? lines[0] : "");
                String l1 = ChatColor.stripColor(lines[1] != null ? lines[1] : "");
                String l2 = ChatColor.stripColor(lines[2] != null ? lines[2] : "");
                String l3Raw = lines[3] != null ? lines[3] : "";
                if (isCleanTargetSign(sign)) {
                    String cleanOwner = getCleanSignOwner(sign);
                    boolean cleanPublic = isChestPublic(sign);
                    // The clean sign is rebuilt from its shown item text with the full state of
                    // this move.
                    applyCleanTargetSign(sign, l0, cleanOwner, cleanPublic, isFull);
                    sign.update();
                } else if (isCleanRestSign(sign)) {
                    String cleanOwner = getCleanSignOwnerAny(sign);
                    boolean cleanPublic = isChestPublic(sign);
                    applyCleanRestSign(sign, cleanOwner, cleanPublic, isFull);
                    sign.update();
                } else if (l0.equalsIgnoreCase("[asc]") && (isZiel(l1) || l1.equalsIgnoreCase("rest"))) {
                    String configType = l1.equalsIgnoreCase("rest") ? "rest" : "target";
                    String colorType = isFull ? "full" : configType;
                    sign.setLine(0, getSignColor(colorType, "line1") + "[asc]");
                    sign.setLine(1, getSignColor(colorType, "line2") + l1);
                    sign.setLine(2, getSignColor(colorType, "line3") + l2);
                    sign.setLine(3, l3Raw); sign.update();
                }
            }

            if (!isFull) { sourceInventory.setItem(slot, null); spawnTransferParticles(null, targetChestLocation); }
            else if (!isRestChest) {
                // Ziel-Truhe voll -> verbliebenes Item in nächste freie Ziel-Truhe
                ItemStack remaining = leftover.isEmpty() ? null : leftover.get(0).clone();
                // Leftover from a full target tries the remaining targets for this item, marking
                // each one full that also overflows, then the free rest chest.
                boolean placed = (remaining == null);
                if (!placed) {
                    Location fullLoc = targetChestLocation;
                    for (Location loc : targetChestList) {
                        if (loc == null || isChestCachedFull(loc) || loc.equals(fullLoc)) continue;
                        if (!(loc.getBlock().getState() instanceof Chest)) continue;
                        Chest nextChest = (Chest) loc.getBlock().getState();
                        Map<Integer, ItemStack> nextLeftover = nextChest.getInventory().addItem(remaining.clone());
                        if (nextLeftover.isEmpty()) { sourceInventory.setItem(slot, null); spawnTransferParticles(null, loc); placed = true; break; }
                        markChestFull(loc); remaining = nextLeftover.get(0).clone();
                    }
                }
                if (!placed) {
                    // E.g. 64 items, 40 fit the target, 24 try the next targets, and what still
                    // remains goes to the rest chest or back into the source slot.
                    if (activeRestChestLocation != null && activeRestChestLocation.getBlock().getState() instanceof Chest) {
                        Chest restChest = (Chest) activeRestChestLocation.getBlock().getState();
                        Map<Integer, ItemStack> restLeftover = restChest.getInventory().addItem(remaining.clone());
                        if (restLeftover.isEmpty()) { sourceInventory.setItem(slot, null); spawnTransferParticles(null, activeRestChestLocation); }
                        else { markChestFull(activeRestChestLocation); item.setAmount(restLeftover.get(0).getAmount()); sourceInventory.setItem(slot, item); }
                    } else {
                        // Without a rest chest the owner is warned and the leftover amount stays
                        // in the source slot.
                        if (ownerPlayer != null && canSendFullChestMessage(ownerUUID, item.getType())) { String message = getMessage("target-chest-full").replace("%item%", item.getType().name()).replace("%x%", String.valueOf(targetChestLocation.getBlockX())).replace("%y%", String.valueOf(targetChestLocation.getBlockY())).replace("%z%", String.valueOf(targetChestLocation.getBlockZ())); ownerPlayer.sendMessage(message); }
                        item.setAmount(remaining.getAmount()); sourceInventory.setItem(slot, item);
                    }
                }
            }

            // A full rest chest passes its leftover to the next rest chest not marked full;
            // otherwise the leftover stays in the source slot.
            if (isFull && isRestChest) {
                Location nextRestLoc = null;
                for (Location loc : restChestLocations) { if (loc != null && !isChestCachedFull(loc) && !loc.equals(targetChestLocation)) { nextRestLoc = loc; break; } }
                if (nextRestLoc != null && nextRestLoc.getBlock().getState() instanceof Chest) {
                    Chest nextRestChest = (Chest) nextRestLoc.getBlock().getState();
                    Map<Integer, ItemStack> nextLeftover = nextRestChest.getInventory().addItem(leftover.isEmpty() ? new ItemStack(item.getType(), 0) : leftover.get(0).clone());
                    if (nextLeftover.isEmpty()) { sourceInventory.setItem(slot, null); spawnTransferParticles(null, nextRestLoc); }
                    else { markChestFull(nextRestLoc); item.setAmount(nextLeftover.get(0).getAmount()); sourceInventory.setItem(slot, item); }
                } else {
                    if (ownerPlayer != null && canSendFullChestMessage(ownerUUID, item.getType())) { String message = getMessage("target-chest-full").replace("%item%", item.getType().name()).replace("%x%", String.valueOf(targetChestLocation.getBlockX())).replace("%y%", String.valueOf(targetChestLocation.getBlockY())).replace("%z%", String.valueOf(targetChestLocation.getBlockZ())); ownerPlayer.sendMessage(message); }
                    for (ItemStack leftoverItem : leftover.values()) { if (leftoverItem != null && leftoverItem.getType() == item.getType()) { item.setAmount(leftoverItem.getAmount()); sourceInventory.setItem(slot, item); break; } }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Watches items moved by hoppers and similar blocks into chests. A trash chest destination
        // is processed one tick later; a move into a chest with an attached rest or input sign is
        // cancelled.
        Inventory destination = event.getDestination();
        InventoryHolder holder = destination.getHolder();
        if (!(holder instanceof Chest) && !(holder instanceof DoubleChest)) return;
        // destChest is set only for a single chest; a double chest is handled through its two
        // halves.
        Chest destChest = holder instanceof Chest ? (Chest) holder : null;
        List<Block> blocksToScan = new ArrayList<>();
        if (holder instanceof DoubleChest dc) {
            if (dc.getLeftSide() instanceof Chest)  blocksToScan.add(((Chest) dc.getLeftSide()).getBlock());
            if (dc.getRightSide() instanceof Chest) blocksToScan.add(((Chest) dc.getRightSide()).getBlock());
        } else if (holder instanceof Chest) blocksToScan.add(destChest.getBlock());
        // Müll-Truhe prüfen
        Location destLocation = !blocksToScan.isEmpty() ? blocksToScan.get(0).getLocation() : (destChest != null ? destChest.getLocation() : null);
        // The trash check uses the first half's location.
        if (destLocation != null) {
            UUID trashOwnerUUID = trashChestManager.getTrashChestOwner(destLocation);
            if (trashOwnerUUID != null) {
                new BukkitRunnable() {
                    @Override public void run() {
                        if (destLocation.getBlock().getState() instanceof Chest fresh) { trashChestManager.processTrashChestInventory(trashOwnerUUID, fresh.getInventory()); }
                    }
                }.runTaskLater(this, 1L);
                return;
            }
        }
        for (Block b : blocksToScan) {
            for (Block face : new Block[]{b.getRelative(1, 0, 0), b.getRelative(-1, 0, 0), b.getRelative(0, 0, 1), b.getRelative(0, 0, -1)}) {
                if (face.getState() instanceof Sign sign && isSignAttachedToChest(face, b)) {
                    String[] lines = sign.getLines();
                    String l0 = ChatColor.stripColor(lines[0] != null ? lines[0] : "");
                    String l1 = ChatColor.stripColor(lines[1] != null ? lines[1] : "");
                    // Moves into rest or input chests are cancelled for standard and clean signs
                    // alike.
                    if ((l0.equalsIgnoreCase("[asc]") && l1.equalsIgnoreCase("rest")) || isCleanRestSign(sign)) { event.setCancelled(true); return; }
                    if ((l0.equalsIgnoreCase("[asc]") && l1.equalsIgnoreCase("input")) || isCleanInputSign(sign)) { event.setCancelled(true); return; }
                }
            }
        }
    }
}
