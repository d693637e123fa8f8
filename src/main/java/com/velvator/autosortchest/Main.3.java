package com.velvator.autosortchest;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener, CommandExecutor {

    private TrashChestManager trashChestManager;

    private FileConfiguration playerData;

    private FileConfiguration config;

    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;

    // Cache für den Public-Status von Truhen (MySQL-Abfragen, 5s gültig)
    private final Map<String, Boolean> chestPublicCache = new HashMap<>();
    private final Map<String, Long> chestPublicCacheTimestamps = new HashMap<>();

    /**
     * Liest eine Location direkt aus einem Config-Pfad mit .world/.x/.y/.z.
     */
    private Location getLocationFromPath(String path) {
        // Null when the world name is missing or that world is not loaded. Missing coordinates
        // read as 0.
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
        // Entries whose world is not loaded keep their old path and are retried on a later start.
        // Keys that are not UUIDs are logged and skipped.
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
                        // The new list entry is written and saved before the old path is removed.
                        // The removal itself is only persisted by the save at the end.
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
            // The list format takes precedence. The old single path is read only when no list
            // exists for the player.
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
                // Stored locations that no longer hold a chest are skipped, and their stored data
                // is left untouched.
                if (!(chestBlock.getState() instanceof Chest)) continue;
                
                // Every block returned for the chest is searched. A neighbouring sign counts only
                // if it hangs on that exact block and has the requested type.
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
                    for (Location loc : getTargetChestSlotsYaml(playerUUID, itemType)) {
                        if (loc == null) continue;
                        Block chestBlock = loc.getBlock();
                        if (!(chestBlock.getState() instanceof Chest)) continue;
                        
                        Chest chest = (Chest) chestBlock.getState();
                        // Fullness is measured once per chest and selects the "full" colour set
                        // for every sign on it.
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
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(ownerUUID);
                if (offlinePlayer.getName() != null) {
                    ownerName = offlinePlayer.getName();
                }

                for (Block b : getChestBlocks((Chest) chestBlock.getState())) {
                    for (Block face : adjacentFaces(b)) {
                        if (face.getState() instanceof Sign sign) {
                            if (isSignAttachedToChest(face, b) && isAscSign(sign, "trash")) {
                                // Trash signs are always rewritten as neither public nor full.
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
        // Clean mode delegates to the clean layouts. An unknown type changes no lines, but the
        // sign is still updated below.
        if (isCleanSignMode()) {
            switch (type) {
                case "input" -> applyCleanInputSign(sign, ownerName, isPublic);
                case "target" -> applyCleanTargetSign(sign, itemName != null ? itemName : "", ownerName, isPublic, isFull);
                case "rest" -> applyCleanRestSign(sign, ownerName, isPublic, isFull);
                case "trash" -> applyCleanTrashSign(sign, ownerName);
            }
        } else {
            // Only input and target signs show the public marker. Rest and trash signs never do.
            String pubSuffix = isPublic ? " [Public]" : "";
            switch (type) {
                case "input" -> {
                    sign.setLine(0, getSignColor("input", "line1") + "[asc]");
                    sign.setLine(1, getSignColor("input", "line2") + "input");
                    sign.setLine(2, "");
                    sign.setLine(3, getSignColor("input", "line4") + ownerName + pubSuffix);
                }
                case "target" -> {
                    // A full chest switches all four lines to the "full" colour set instead of the
                    // type's own set.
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
        // Writes the changed lines back to the block. Without it the edits stay on this state
        // object only.
        sign.update();
    }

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
        // Clean-format signs are recognised by their own type first. The classic "[asc]" header on
        // line 0 is checked only when that finds nothing, case-insensitively and without colour
        // codes.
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
        // Only the four horizontal neighbours are returned, so signs above or below a chest block
        // are never found.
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
        // A null slot, or any stack below its own max size, means "not full". For example, 16 of
        // an item that stacks to 16 fills its slot. An inventory with no slots counts as full.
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
        String line3Clean = ChatColor.stripColor(line3);
        if (line3Clean.toLowerCase().contains("[public]")) {
            return true;
        }
        
        // 2. Truhe hinter dem Wandschild finden
        Block attachedBlock = null;
        // Only a wall sign has a block behind it. A standing sign skips the stored lookup and ends
        // in false.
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
                // Entries younger than 5000 ms are served from the map. For example, a value
                // stored at t=10000 is reused until t=14999, and at t=15000 the database is asked
                // again. The key uses block coordinates, e.g. "world:10:64:-3".
                if (ts != null && (System.currentTimeMillis() - ts < 5000)) {
                    return chestPublicCache.getOrDefault(cacheKey, false);
                }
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
        // With no config loaded, or no "debug" key, debug output is off.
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
        // Any language value other than "en", including a missing config, selects German.
        boolean isEn = "en".equalsIgnoreCase(config != null ? config.getString("language", "de") : "de");
        String lang = isEn ? "en" : "de";
        String fallback;
        switch (type) {
            // The target fallback is "%item%" in both languages. The language-specific default
            // then comes from the item label further down.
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
            // With no sign or no text on the item line, the label becomes "Target Chest" or
            // "Zieltruhe".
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
        BlockState state = chestBlock.getState();
        if (!(state instanceof Chest)) return;
        Chest chest = (Chest) state;

        // Schritt 1: Inventar öffnen
        player.openInventory(chest.getInventory());

        // Schritt 2: Titel setzen (nach 1 Tick)
        if (title != null && !title.isEmpty()) {
            final String finalTitle = title;
            // Delayed by one tick so the chest opened above is already the player's open menu when
            // its window id is read. The player may log out in that tick, so the online check
            // comes first.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                if (!player.isOnline()) return;

                trySetInventoryTitle(player, finalTitle);
                player.updateInventory();
            }, 1L);
        }
    }

    /**
     * Versucht, den Inventar-Titel per ClientboundOpenScreenPacket via NMS zu setzen.
     */
    private void trySetInventoryTitle(Player player, String rawTitle) {
        try {
            // ChatColor auflösen
            String colorized = ChatColor.translateAlternateColorCodes('&', rawTitle);

            // NMS-Layer holen
            Object nmsHandle = player.getClass().getMethod("getHandle").invoke(player);

            // Offenes Menü: containerMenu, activeContainer oder obfuskierte Feldnamen
            Object menu = reflectFieldAny(nmsHandle, "containerMenu", "activeContainer", "bW", "bV", "bU", "bT", "bS");
            if (menu == null) return;

            // Container-Window-ID
            int id = reflectIntFieldAny(menu, "containerId", "j", "w", "windowId");
            // reflectIntFieldAny gives -1 when no name matches or the value is not an Integer.
            // That result, and any id of 0 or below, stops here before a packet is built.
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

            // Uses the first public one-argument method named "send" and sends the packet exactly
            // once. If no such method exists, nothing is sent and no error is raised.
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
        // The first pass uses getField, which sees only public fields, inherited ones included. A
        // missing name moves on to the next name, but any other failure ends the pass early.
        for (String name : names) {
            try {
                return obj.getClass().getField(name).get(obj);
            } catch (NoSuchFieldException ignored) {
            } catch (Exception e) {
                break;
            }
        }
        // The second pass walks declared fields up the class chain, non-public ones included, and
        // forces access. Here the first match in declaration order wins, not the first name in the
        // argument list.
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
        Object val = reflectFieldAny(obj, names);
        // Only a boxed Integer counts. Null or any other type yields -1, which callers treat as
        // "no window".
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
        try {
            Class<?> packetCls = Class.forName("net.minecraft.network.protocol.game.ClientboundOpenScreenPacket");
            // Takes the first public three-parameter constructor and passes id, menu type and
            // component in that order. No match returns null.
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
        if (config == null) return ChatColor.RED + "Fehlende Konfiguration: " + key;
        // A missing key returns visible placeholder text naming the key, never null.
        String message = config.getString("messages." + key, "Fehlende Nachricht: " + key);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Holt die Schildfarbe für einen Schildtyp und eine Zeile
     */
    private String getSignColor(String type, String line) {
        // A missing config or key gives white.
        if (config == null) return "&f";
        String color = config.getString("sign-colors." + type + "." + line, "&f");
        return ChatColor.translateAlternateColorCodes('&', color);
    }

    /**
     * Holt die Farbe für Clean-Schilder
     */
    private String getCleanSignColor(String type, String line) {
        if (config == null) return ChatColor.WHITE.toString();
        String fallback;
        // Clean colours fall back to a related classic line when no "sign-colors-clean" entry
        // exists. For example, clean input line1 reuses classic input line4 (default "&1").
        // Combinations not listed default to "&f".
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
        if (!(signBlock.getBlockData() instanceof WallSign)) return false;

        WallSign wallSign = (WallSign) signBlock.getBlockData();

        // Attached means the block opposite the sign's facing is exactly the given chest block.
        // Standing signs never count.
        Block attachedBlock = signBlock.getRelative(wallSign.getFacing().getOppositeFace());

        return attachedBlock.equals(chestBlock);
    }

    /**
     * Fügt eine Eingangstruhe für einen Spieler hinzu.
     */
    private void addInputChestLocation(UUID playerUUID, Location location) {
        // Each input chest gets a fresh random key, so adding the same location twice creates two
        // entries. New entries start non-public and are saved at once.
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
        // The short form always stores the chest as not public.
        setInputChestLocation(playerUUID, location, false);
    }

}
