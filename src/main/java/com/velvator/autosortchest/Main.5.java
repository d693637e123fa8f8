package com.velvator.autosortchest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plugin entry point that also handles the /asc command: help, info, reload, list, and moving
 * chest data in both directions between players.yml and MySQL.
 */
public class Main extends JavaPlugin implements Listener, CommandExecutor {

    private String serverName = "";
    private BukkitTask sortTask = null;
    private BukkitTask cleanTask = null;
    private BukkitTask heartbeatTask = null;
    private BukkitTask restResortTask = null;
    private TrashChestManager trashChestManager;

    private File playerDataFile;
    private FileConfiguration playerData;
    private FileConfiguration config;

    // MySQL
    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUser;
    private String mysqlPassword;

    // Optionale Einstellungen
    private int sortIntervalTicks;

    // Chest Limits
    private boolean chestLimitsEnabled = true;

    // ════════════════════════════════════════════════════════════════════════
    //  /ASC BEFEHLE
    // ════════════════════════════════════════════════════════════════════════

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Registered for "asc"; any other command name is left unhandled.
        if (!command.getName().equalsIgnoreCase("asc")) return false;

        // lang always ends up non-null, with "de" as the default, so the later equalsIgnoreCase
        // calls cannot fail. Any value other than "en" selects German.
        String lang = config != null ? config.getString("language", "de") : "de";
        if (lang == null) lang = "de";

        // /asc list ist auch für Konsole erlaubt
        boolean isPlayer = sender instanceof Player;
        // Console senders get through only with reload, import, export or list, so help, info and
        // an empty argument list are reached only by players; the player.sendMessage calls in
        // those branches rely on this.
        if (!isPlayer && (args.length == 0 || (!args[0].equalsIgnoreCase("reload")
                && !args[0].equalsIgnoreCase("import") && !args[0].equalsIgnoreCase("export")
                && !args[0].equalsIgnoreCase("list")))) {
            sender.sendMessage(ChatColor.RED + "Dieser Befehl ist nur für Spieler! (Konsole: reload, import, export, list)");
            return true;
        }
        Player player = isPlayer ? (Player) sender : null;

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
            // The '&' codes are translated before splitting, and every line of the template starts
            // with its own code, so each line sent as a separate message keeps its colour.
            helpMessage = ChatColor.translateAlternateColorCodes('&', helpMessage);
            // player is never null here because the console check above turns away both an empty
            // argument list and "help" from non-players.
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
            infoMessage = infoMessage.replace("%version%", getDescription().getVersion())
                    .replace("%config_version%", config != null ? config.getString("version", "2.4") : "2.4")
                    .replace("%server_name%", serverName.isEmpty() ? "(nicht gesetzt)" : serverName)
                    .replace("%author%", String.join(", ", getDescription().getAuthors()));
            infoMessage = ChatColor.translateAlternateColorCodes('&', infoMessage);
            sender.sendMessage(infoMessage.split("\n"));
            return true;
        }

        // Reload-Befehl
        if (args[0].equalsIgnoreCase("reload")) {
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
                // The old connection is closed before a new manager is built, so two connections
                // are never held at once.
                if (mysqlManager != null) { mysqlManager.disconnect(); mysqlManager = null; }
                mysqlManager = new MySQLManager(mysqlHost, mysqlPort, mysqlDatabase, mysqlUser, mysqlPassword);
                if (mysqlManager.connect()) {
                    mysqlManager.setupTables();
                    mysqlManager.setupTransferTable();
                    getLogger().info("MySQL-Verbindung nach Reload erfolgreich hergestellt.");
                } else {
                    // On a failed connect, mysqlEnabled is cleared so every later branch that
                    // checks it, including loadPlayerData below, uses the YAML data instead.
                    getLogger().warning("MySQL-Verbindung nach Reload fehlgeschlagen! Fallback auf YAML.");
                    mysqlEnabled = false;
                    mysqlManager = null;
                }
            } else if (mysqlManager != null) {
                mysqlManager.disconnect();
                mysqlManager = null;
            }

            // Player data is loaded only after the MySQL decision above, so it comes from
            // whichever backend is active now.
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
            // Signs are refreshed on every reload; the two log lines above only record whether
            // language or clean-target actually changed.
            updateExistingSigns();
            migrateInputChests(); // Migration neu ausführen
            // Trash-Manager neu starten
            if (trashChestManager != null) {
                // The old trash task is stopped before the manager is replaced, so it does not
                // keep running next to the new one.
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
            if (!sender.hasPermission("autosortchest.list")) {
                sender.sendMessage(getMessage("no-permission"));
                return true;
            }
            boolean isEn = lang.equalsIgnoreCase("en");
            // The player name is required; without it only the usage line is sent.
            if (args.length < 2) {
                sender.sendMessage(ChatColor.RED + (isEn ? "Usage: /asc list <player>"
                        : "Verwendung: /asc list <Spieler>"));
                return true;
            }
            String targetName = args[1];
            // Auflösung der UUID (Online oder Offline)
            OfflinePlayer target = null;
            // Online players are matched first, case-insensitively, by name.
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
            // The UUID string is the key under "players." in the YAML file and the key passed to
            // the MySQL lookups.
            final String uuidStr = finalTarget.getUniqueId().toString();
            final String displayName = finalTarget.getName() != null ? finalTarget.getName() : targetName;

            // Async: Daten laden
            new BukkitRunnable() {
                @Override public void run() {
                    int inputCount = 0, targetCount = 0, restCount = 0, trashCount = 0;
                    if (mysqlEnabled && mysqlManager != null) {
                        inputCount  = mysqlManager.getInputChests(uuidStr).size();
                        targetCount = mysqlManager.getTargetChests(uuidStr).size();
                        restCount   = mysqlManager.countRestChests(uuidStr);
                        trashCount  = mysqlManager.getTrashChest(uuidStr, serverName) != null ? 1 : 0;
                    } else {
                        // Each child key under input-chests is one chest; a missing section counts
                        // as zero.
                        String inputPath = "players." + uuidStr + ".input-chests";
                        inputCount = playerData.contains(inputPath) && playerData.isConfigurationSection(inputPath)
                                ? playerData.getConfigurationSection(inputPath).getKeys(false).size() : 0;
                        String tPath = "players." + uuidStr + ".target-chests";
                        // Target chests exist in two YAML layouts. An item with a direct "world"
                        // key is one chest; otherwise each child key is a slot holding one chest.
                        // Example: item A flat plus item B with slots 0 and 1 gives targetCount 3.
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
                        // At most one trash chest is counted, detected by its "world" entry.
                        trashCount = playerData.contains("players." + uuidStr + ".trash-chest.world") ? 1 : 0;
                    }

                    // Limits laden (nur online)
                    String inputMax = null, targetMax = null, restMax = null, trashMax = "1";
                    // Limits depend on permissions, which can be checked only for an online
                    // player, so an offline target shows bare counts with no maximum.
                    boolean isOffline = !finalTarget.isOnline();
                    if (!isOffline && chestLimitsEnabled) {
                        Player onlineTarget = (Player) finalTarget;
                        if (!onlineTarget.isOp() && !onlineTarget.hasPermission("autosortchest.limit.bypass")) {
                            int iMax = getChestLimitForPlayer(onlineTarget, "input");
                            int tMax = getChestLimitForPlayer(onlineTarget, "target");
                            int rMax = getChestLimitForPlayer(onlineTarget, "rest");
                            // Integer.MAX_VALUE from the limit lookup is shown as "*". Example: a
                            // limit of 5 with 2 chests prints "2 / 5"; no limit prints "2 / *".
                            inputMax = iMax == Integer.MAX_VALUE ? "*" : String.valueOf(iMax);
                            targetMax = tMax == Integer.MAX_VALUE ? "*" : String.valueOf(tMax);
                            restMax = rMax == Integer.MAX_VALUE ? "*" : String.valueOf(rMax);
                        } else {
                            // Ops and holders of autosortchest.limit.bypass are shown "*" for
                            // input, target and rest.
                            inputMax = "*"; targetMax = "*"; restMax = "*";
                        }
                    } else {
                        // Online but with chest limits switched off, every maximum shows as "*";
                        // offline, the maximums stay null and only counts are printed.
                        inputMax = isOffline ? null : "*";
                        targetMax = isOffline ? null : "*";
                        restMax = isOffline ? null : "*";
                    }

                    // Effectively final copies for the inner runnable, which cannot capture the
                    // reassigned counters.
                    final int fIn = inputCount, fTa = targetCount, fRe = restCount, fTr = trashCount;
                    final String fInputMax = inputMax, fTargetMax = targetMax, fRestMax = restMax;
                    final String labelTarget = isEn ? "Target: " : "Ziel:   ";
                    final String labelTrash  = isEn ? "Trash:  " : "Müll:   ";
                    final String labelPlayer = isEn ? "Player: " : "Spieler: ";

                    // Output zurück auf Main-Thread
                    new BukkitRunnable() {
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
            if (!sender.hasPermission("autosortchest.import")) {
                sender.sendMessage(getMessage("no-permission"));
                return true;
            }
            if (!mysqlEnabled || mysqlManager == null) {
                sender.sendMessage(ChatColor.RED + "MySQL ist nicht aktiviert! Aktiviere MySQL in der config.yml zuerst.");
                return true;
            }
            // Import refuses to run when there are no player entries to copy.
            if (playerData == null || playerData.getConfigurationSection("players") == null
                    || playerData.getConfigurationSection("players").getKeys(false).isEmpty()) {
                sender.sendMessage(ChatColor.RED + "Die players.yml ist leer oder enthält keine Spielerdaten!");
                return true;
            }
            sender.sendMessage(ChatColor.YELLOW + "Importiere Daten aus players.yml nach MySQL...");
            // The import writes rows with REPLACE INTO semantics.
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
                                if (playerData.contains(itemBase + ".world")) {
                                    // Flaches Format: item → {world, x, y, z, public}
                                    String world = playerData.getString(itemBase + ".world");
                                    int x = playerData.getInt(itemBase + ".x");
                                    int y = playerData.getInt(itemBase + ".y");
                                    int z = playerData.getInt(itemBase + ".z");
                                    boolean isPublic = playerData.getBoolean(itemBase + ".public", false);
                                    // Flat entries have no slot of their own and are stored as
                                    // slot 0.
                                    mysqlManager.setTargetChest(uuidString, item, 0, world, x, y, z, isPublic, "");
                                    targetCount++;
                                } else if (playerData.isConfigurationSection(itemBase)) {
                                    // Verschachteltes Format: item → {slot → {world, x, y, z, public}}
                                    for (String slotKey : playerData.getConfigurationSection(itemBase).getKeys(false)) {
                                        String slotPath = itemBase + "." + slotKey;
                                        // Child keys without a "world" entry are skipped and not
                                        // counted.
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
                                        targetCount++;
                                    }
                                }
                            }
                        }

                        // Rest-Truhen (multi-Format + altes rest-chest Flat-Format)
                        String restBasePath = "players." + uuidString + ".rest-chests";
                        // The multi-entry rest-chests section takes precedence; the older single
                        // rest-chest entry is read only when rest-chests is absent, so the two are
                        // never both imported for one player.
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
                    // The totals are reported on the main thread once every player has been
                    // processed.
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
            if (!sender.hasPermission("autosortchest.export")) {
                sender.sendMessage(getMessage("no-permission"));
                return true;
            }
            // Export needs a live MySQL manager, since MySQL is its only source.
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
                    // A backup is made only when the file exists and holds at least one player; an
                    // empty or missing file is overwritten without a copy, and the result message
                    // reports the backup as skipped.
                    boolean hasYamlData = playerDataFile != null && playerDataFile.exists()
                            && playerData != null
                            && playerData.getConfigurationSection("players") != null
                            && !playerData.getConfigurationSection("players").getKeys(false).isEmpty();
                    if (hasYamlData) {
                        // The name carries the current time in milliseconds, so repeated exports
                        // produce separate backup files rather than overwriting one.
                        backupName = "players_backup_" + System.currentTimeMillis() + ".yml";
                        File backupFile = new File(getDataFolder(), backupName);
                        try {
                            Files.copy(playerDataFile.toPath(), backupFile.toPath());
                        } catch (IOException e) {
                            Bukkit.getScheduler().runTask(Main.this, () ->
                                    sender.sendMessage(ChatColor.RED + "Backup fehlgeschlagen: " + e.getMessage()));
                            // If the backup cannot be written, the export stops here, before
                            // players.yml is touched.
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
                                // Slot 0 als Standard für den Export
                                String path = "players." + uuidString + ".target-chests." + item + ".0";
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
                                // The cast requires the row's "slot" value to be an Integer.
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

                        final FileConfiguration finalExport = exportData;
                        final int fp = playerCount, fi = inputCount, ft = targetCount, fr = restCount;
                        final String finalBackupName = backupName;

                        Bukkit.getScheduler().runTask(Main.this, () -> {
                            // In-memory Cache aktualisieren
                            playerData = finalExport;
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
            sender.sendMessage(ChatColor.RED + "Verwendung: /asc [reload|import|export]");
            return true;
        }
        // For players, an unknown subcommand falls through to the same help text as "/asc help".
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

}
