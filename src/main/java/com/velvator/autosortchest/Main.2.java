package com.velvator.autosortchest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Main extends JavaPlugin implements Listener, CommandExecutor {
    
    // BungeeCord-Support
    private boolean serverCrosslink = true;
    private String serverName = "";
    
    private TrashChestManager trashChestManager;
    private File playerDataFile;
    private FileConfiguration playerData;
    private FileConfiguration config;
    
    // Sortier- und Säuberungs-Tasks
    private BukkitTask sortTask = null;
    private BukkitTask cleanTask = null;
    private BukkitTask heartbeatTask = null;
    private BukkitTask restResortTask = null;

    private List<String> worldBlacklist; // Welt-Blacklist
    
    // MySQL
    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUser;
    private String mysqlPassword;
    
    /**
     * volatile because this flag is written by the async save task and read on the main thread.
     */
    private volatile boolean playerDataDirty = false; // Dirty-Flag für Auto-Save (Demand-Driven)
    /**
     * Also touched from both the main thread and the async save thread.
     */
    private volatile boolean saveInProgress = false; // Verhindert konkurrierende Async-Saves
    private boolean updateAvailable = false; // Update-Checker: Flag für Admin-Benachrichtigung
    private String latestVersion = ""; // Update-Checker: Neueste verfügbare Version
    
    /**
     * Exportiert alle Spielerdaten aus MySQL zurück in players.yml.
     * @return Anzahl der exportierten Spieler, oder -1 bei Fehler/wenn MySQL nicht aktiv.
     */
    private int exportMySQLToYaml() {
        if (mysqlManager == null) return -1;
        
        // Backup vorher erstellen
        File backupFile = new File(getDataFolder(), "players_backup_" + System.currentTimeMillis() + ".yml");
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
        // The players section is created up front, so an empty database still yields a players.yml
        // that loadPlayerData accepts without warning.
        exportData.createSection("players");
        
        int playerCount = 0;
        
        try {
            // Alle Spieler aus MySQL holen
            java.util.List<java.util.Map<String, Object>> allPlayers = mysqlManager.getAllPlayers();
            
            for (java.util.Map<String, Object> playerRow : allPlayers) {
                String uuidString = (String) playerRow.get("uuid");
                // Every database row counts as an exported player, even one that has no chests.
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
                    // Each item's target chest is written to slot 0 of that item, so a later row
                    // for the same item replaces an earlier one in the export.
                    String path = "players." + uuidString + ".target-chests." + item + ".0";
                    exportData.set(path + ".world", chest.get("world"));
                    exportData.set(path + ".x", chest.get("x"));
                    exportData.set(path + ".y", chest.get("y"));
                    exportData.set(path + ".z", chest.get("z"));
                    exportData.set(path + ".public", chest.get("public"));
                }
                
                // Restkisten exportieren
                java.util.List<java.util.Map<String, Object>> restChests = mysqlManager.getRestChests(uuidString);
                for (java.util.Map<String, Object> restChest : restChests) {
                    // This cast throws if the slot value is missing or not an Integer. The catch
                    // below then returns -1 and players.yml is not written.
                    int restSlot = (int) restChest.get("slot");
                    String path = "players." + uuidString + ".rest-chests." + restSlot;
                    exportData.set(path + ".world", restChest.get("world"));
                    exportData.set(path + ".x", restChest.get("x"));
                    exportData.set(path + ".y", restChest.get("y"));
                    exportData.set(path + ".z", restChest.get("z"));
                    exportData.set(path + ".public", restChest.get("public"));
                }
            }
            
            // The file is saved before the in-memory data is replaced. If the save fails,
            // playerData keeps its previous contents.
            exportData.save(playerDataFile);
            playerData = exportData;
            
            getLogger().info("MySQL-Export nach YAML abgeschlossen. " + playerCount + " Spieler exportiert.");
            return playerCount;
            
        } catch (Exception e) {
            getLogger().warning("Fehler beim MySQL-Export: " + e.getMessage());
            return -1;
        }
    }
    
    @Override
    public void onEnable() {
        // Config initialisieren
        saveDefaultConfig();
        config = getConfig();
        
        loadOptionalSettings();
        
        // MySQL initialisieren
        if (mysqlEnabled) {
            mysqlManager = new MySQLManager(mysqlHost, mysqlPort, mysqlDatabase, mysqlUser, mysqlPassword);
            if (mysqlManager.connect()) {
                mysqlManager.setupTables();
                mysqlManager.setupTransferTable();
                
                getLogger().info("MySQL-Verbindung erfolgreich hergestellt.");
            } else {
                getLogger().warning("MySQL-Verbindung fehlgeschlagen! Fallback auf YAML.");
                // From here on, mysqlEnabled=false routes every storage check to YAML.
                mysqlEnabled = false;
            }
        }

        // Spielerdaten-Datei initialisieren
        playerDataFile = new File(getDataFolder(), "players.yml");
        if (!playerDataFile.exists()) {
            // The false flag copies the bundled players.yml only when none exists and never
            // overwrites one.
            saveResource("players.yml", false);
        }
        // playerData has to be loaded before the migration check, because the migration reads from
        // it.
        loadPlayerData();
        
        // Bei leerer MySQL-DB einmalig YAML-Daten migrieren
        if (mysqlEnabled && mysqlManager != null) {
            // Migration runs only while the database has no player rows. After the first
            // successful migration it is skipped on later starts.
            if (mysqlManager.getAllPlayers().isEmpty()) {
                getLogger().info("Leere MySQL-Datenbank erkannt – migriere YAML-Daten einmalig...");
                migrateYamlToMySQL();
            } else {
                
                getLogger().info("MySQL enthält bereits Spielerdaten – automatische Migration übersprungen.");
            }
        }

        // Events und Commands registrieren
        getServer().getPluginManager().registerEvents(this, this);
        // "asc" must be declared in plugin.yml, otherwise getCommand returns null here.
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
            
            // The version result is applied on the main thread, where onPlayerJoin reads
            // latestVersion and updateAvailable.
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
        // An empty server name selects the world-based legacy mode.
        if (!serverName.isEmpty()) getLogger().info("[BungeeCord] Dieser Server läuft als: \"" + serverName + "\"");
        else getLogger().info("[BungeeCord] Kein server_name gesetzt – Legacy-Modus (welt-basiert).");
    }

    /**
     * Prüft, ob eine Welt auf der Blacklist steht.
     * @param world Die zu prüfende Welt
     * @return true wenn die Welt blockiert ist
     */
    private boolean isWorldBlacklisted(World world) {
        // A null world never counts as blacklisted.
        if (world == null) {
            return false;
        }
        // Before the blacklist is loaded (still null), no world is blocked.
        return worldBlacklist != null && worldBlacklist.contains(world.getName());
    }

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
        // The null check covers an onEnable that stopped before the manager was created.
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
        return player.isOp() || player.hasPermission("autosortchest.admin");
    }

    /**
     * Prüft, ob ein Text einen Ziel-Schild-Eintrag darstellt ("ziel" oder "target").
     * @param text Der zu prüfende Text
     * @return true wenn Ziel-Schild
     */
    private boolean isZiel(String text) {
        // Case-insensitive. text must not be null.
        return text.equalsIgnoreCase("ziel") || text.equalsIgnoreCase("target");
    }

    /**
     * Prüft, ob ein Text einen Müll-Schild-Eintrag darstellt ("trash", "müll" oder "mull").
     * @param text Der zu prüfende Text
     * @return true wenn Müll-Schild
     */
    private boolean isMuell(String text) {
        // "mull" accepts the spelling without the umlaut.
        return text.equalsIgnoreCase("trash") || text.equalsIgnoreCase("müll") || text.equalsIgnoreCase("mull");
    }

    /**
     * Gibt die sprachabhängige Schild-Beschriftung (Config "language": de/en) für einen Schlüssel zurück.
     * @param key z.B. "target", "trash", "input_clean"
     * @return Sprach-String
     */
    private String getSignLabel(String key) {
        // A null config or a missing key means German. Any value other than "en"
        // (case-insensitive) also gives German.
        boolean isEn = "en".equalsIgnoreCase(config != null ? config.getString("language", "de") : "de");
        switch (key) {
            case "target": return isEn ? "target" : "ziel";
            case "input_clean": return isEn ? "Input" : "Eingang";
            case "trash_clean": return isEn ? "Trash" : "Müll";
            case "trash": return isEn ? "trash" : "m\u00fcll";
            case "public": return isEn ? "Public" : "Öffentlich";
            case "private": return isEn ? "Private" : "Privat";
            // Unknown keys are returned unchanged.
            default: return key;
        }
    }

    /**
     * Prüft ob der Server im "Clean Sign Mode" läuft (sign-style.clean-target).
     * 
     * @return true wenn clean-target aktiviert ist
     */
    private boolean isCleanSignMode() {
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
        // Colour codes are stripped first, so the §8 prefix written by the apply methods does not
        // stop the match. Index 3 is the fourth sign line.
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
        // Checks the same four markers as getCleanSignType, and both must list the same set.
        return line3.contains("[asc:target]") || line3.contains("[asc:input]") || line3.contains("[asc:rest]") || line3.contains("[asc:trash]");
    }

    /**
     * Ermittelt den Clean-Sign-Typ aus line3.
     * @return "target", "input", "rest", "trash" oder null
     */
    private String getCleanSignType(Sign sign) {
        String l3 = org.bukkit.ChatColor.stripColor(sign.getLine(3));
        // If a line held several markers, the first match in this order would win.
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
        // Target signs hold the item on line 0 and the owner on line 1. All other types hold the
        // owner on line 0.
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
        String pubLabel = getCleanSignColor("input", "line3") + (isPublic ? getSignLabel("public") : getSignLabel("private"));
        // "[Public]" is appended after the marker, so the contains() checks still match public
        // signs.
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
        // A full rest chest uses the "full" colour set for all of its lines.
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
        // Assumes the target layout. On input, rest or trash signs line 1 is not the owner.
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
        // A null location or owner gives null without looking anything up.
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
                // Only block coordinates and world are compared. Stored entries with no world are
                // skipped, and the first matching item wins.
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
        List<Block> blocks = new ArrayList<>();
        // The holder decides single or double: a double chest's inventory is held by a DoubleChest
        // that covers both halves.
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
        // Empty if the holder is neither a Chest nor a DoubleChest.
        return blocks;
    }


    /**
     * Markiere players.yml als modifiziert – wird später durch flushPlayerData gespeichert.
     */
    private void savePlayerData() {
        // This only marks the data as changed. The file is written later by flushPlayerData.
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
        // Nothing happens unless a change was marked, and only while both data and file are set.
        if (!playerDataDirty || playerData == null || playerDataFile == null) return;

        // While a save is running, this call does nothing. playerDataDirty stays true, so the next
        // flush picks the changes up.
        if (saveInProgress) return;
        saveInProgress = true;
        // The flag is cleared before the async write. Changes made during the write set it again
        // and are saved by the next flush.
        playerDataDirty = false;

        // The references are captured now, so the task writes the object and file current at
        // scheduling time, even if the fields are replaced later.
        final FileConfiguration snapshot = playerData;
        final File target = playerDataFile;

        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                snapshot.save(target);
            } catch (IOException e) {
                getLogger().warning("Fehler beim asynchronen Speichern von players.yml: " + e.getMessage());
                // After a failed write the flag is set again, so the next flush retries.
                playerDataDirty = true;
            } finally {
                // In finally, so the guard is released even when the save throws something other
                // than IOException.
                saveInProgress = false;
            }
        });
    }

    /**
     * Speichert players.yml synchron.
     */
    private void savePlayerDataSync() {
        if (playerData == null || playerDataFile == null) return;
        try {
            playerData.save(playerDataFile);
        } catch (IOException e) {
            getLogger().warning("Fehler beim Speichern der players.yml: " + e.getMessage());
        }
    }

    private void loadPlayerData() {
        if (playerDataFile == null) {
            playerDataFile = new File(getDataFolder(), "players.yml");
        }
        try {
            if (!playerDataFile.exists()) {
                saveResource("players.yml", false);
                getLogger().info("Neue players.yml erstellt");
            }
            playerData = YamlConfiguration.loadConfiguration(playerDataFile);
            if (playerData.getConfigurationSection("players") == null) {
                getLogger().warning("Abschnitt 'players' in players.yml fehlt. Initialisiere leer.");
                playerData.createSection("players");
                // A missing players section is created and written at once, so the file on disk
                // matches memory.
                savePlayerDataSync(); // Synchron: Init
            } else {
                int playerCount = playerData.getConfigurationSection("players").getKeys(false).size();
                getLogger().info("players.yml geladen mit " + playerCount + " Spieler-Einträgen");
            }
            // Runs after every load that gets this far, so the cache reflects the playerData just
            // loaded.
            buildYamlPublicCache();
        } catch (Exception e) {
            // On any load failure, playerData becomes an empty players section, and that empty
            // state is saved over players.yml.
            getLogger().warning("Fehler beim Laden von players.yml: " + e.getMessage());
            playerData = new YamlConfiguration();
            playerData.createSection("players");
            savePlayerDataSync(); // Synchron: Fehlerbehandlung
        }
    }

    /**
     * Config-Update: Neueste Version sicherstellen – nur fehlende Keys werden ergänzt.
     */
    private void updateConfig() {
        File configFile = new File(getDataFolder(), "config.yml");
        
        // Standard-Config laden
        InputStream defaultConfigStream = getResource("config.yml");
        if (defaultConfigStream == null) {
            getLogger().warning("Standard-config.yml nicht im Jar gefunden! Überspringe Config-Update.");
            return;
        }
        
        FileConfiguration defaultConfig;
        try {
            defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultConfigStream));
        } catch (Exception e) {
            getLogger().warning("Fehler beim Laden der Standard-config.yml: " + e.getMessage());
            return;
        }
        
        // Config-Version prüfen und aktualisieren
        String currentVersion = config.getString("version", "1.0");
        // The version string is compared exactly. A missing key counts as "1.0" and is raised to
        // "2.4".
        if (!currentVersion.equals("2.4")) {
            getLogger().info("Config-Version wird von " + currentVersion + " auf 2.4 aktualisiert.");
            config.set("version", "2.4");
        }
        
        // Nur fehlende Keys aus der Standard-Config hinzufügen
        int addedKeys = mergeDefaults(defaultConfig, config);
        
        if (addedKeys > 0) {
            getLogger().info(addedKeys + " neue Config-Key(s) aus der Standard-config.yml ergänzt.");
        }
        
        // Config speichern, wenn Änderungen vorgenommen wurden
        if (!currentVersion.equals("2.4") || addedKeys > 0) {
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
        int count = 0;
        for (String key : defaults.getKeys(false)) {
            String fullPath = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;
            
            // If the target holds a plain value where the defaults have a section, createSection
            // below replaces that value with a section.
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
                    if (getConfig().getBoolean("debug", false)) {
                        getLogger().info("[Config-Update] Neuer Key ergänzt: " + fullPath + " = " + defaults.get(key));
                    }
                    // Only leaf values are counted. A newly created empty section adds nothing by
                    // itself.
                    count++;
                }
            }
        }
        return count;
    }

    
}
