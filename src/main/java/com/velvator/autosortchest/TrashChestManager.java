/*
 * Keeps one trash chest per player UUID: its block location, a list of exact filter items, and a
 * reverse index from block key back to the owner. All of this is loaded when the object is built,
 * from MySQL or from the YAML player data, and each change is written back to whichever store was
 * chosen. Filter entries are saved as Base64-serialized one-item stacks, and material names are
 * still accepted when reading. If an interval is configured, a repeating task deletes every chest
 * slot whose stack matches a filter entry. A 54-slot GUI pages through an owner's filter, and an
 * inner listener recognises it by title, maps its fixed slots to add, remove, page and clear
 * actions, and drops the per-viewer state one tick after the GUI is closed.
 */
package com.velvator.autosortchest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Chest;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Each construction loads the stored chests again and registers a new GuiListener, so every
 * instance adds its own click and close handlers.
 */
public class TrashChestManager {

    /**
     * The plugin supplies the config, the choice between MySQL and YAML, the player-data file,
     * this server's name, and the owner for scheduled tasks.
     */
    private final Main plugin;

    // ─── GUI-Titel ────────────────────────────────────────────────────────────────
    private String getGuiTitle() {
        // The title is rebuilt from config on every call, and the click and close handlers compare
        // against a freshly built value. Both sides must produce exactly the same string for the
        // GUI to be recognised.
        String color = getChestTitleColor();
        String title = isEnglish() ? "Configure Trash Chest" : "Mülltruhe konfigurieren";
        return color + "" + ChatColor.BOLD + title;
    }

    private boolean isEnglish() {
        // Any value other than "en" (case-insensitive) selects German, and a missing key also
        // defaults to German.
        return "en".equalsIgnoreCase(plugin.getConfig().getString("language", "de"));
    }

    // ─── Datenspeicher ────────────────────────────────────────────────────────────
    /** Spieler-UUID → Truhen-Location */
    private final Map<UUID, Location>     trashChestLocations = new HashMap<>();

    /** Spieler-UUID → exakte Filter-Items */
    private final Map<UUID, List<ItemStack>> trashFilterLists = new HashMap<>();

    /** Truhen-Location-Key → Besitzer-UUID */
    private final Map<String, UUID>       locationToOwner     = new HashMap<>();

    /** Spieler-UUID → Besitzer-UUID (aktuell geöffnete Konfigurations-GUI) */
    private final Map<UUID, UUID>         openGuiOwners       = new HashMap<>();

    /** Spieler-UUID → aktuelle GUI-Seite */
    private final Map<UUID, Integer>      playerPages         = new HashMap<>();

    /**
     * 45 slots are the top five rows of the 54-slot GUI, and the sixth row (slots 45–53) holds the
     * controls. The click handler also uses this value to turn a page and slot into a filter
     * index.
     */
    private static final int ITEMS_PER_PAGE = 45; // Slots 0-44
    /**
     * This is null while no timer runs, and startAutoTrashTask cancels any existing task before it
     * stores a new one.
     */
    private BukkitTask autoTrashTask = null;

    // ─── Totenkopf-Textur ─────────────────────────────────────────────────────────
    private static final String SKULL_TEXTURE =
            "http://textures.minecraft.net/texture/32518d04f9c06c95dd0edad617abb93d3d8657f01e659079d330cca6f65bccf7";

    // ─────────────────────────────────────────────────────────────────────────────
    // Item-Serialisierung (für vollständigen Vergleich)
    // ─────────────────────────────────────────────────────────────────────────────

    /** Serialisiert ein ItemStack zu Base64 für exakten Vergleich. */
    private static String itemToBase64(ItemStack item) {
        // Any serialization failure returns null, and callers skip null results, so such an item
        // is left out of the persisted list.
        try {
            // Immer Amount=1 damit Stack-Größe keinen Einfluss hat
            ItemStack copy = item.clone();
            copy.setAmount(1);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            org.bukkit.util.io.BukkitObjectOutputStream dataOut =
                    new org.bukkit.util.io.BukkitObjectOutputStream(out);
            // The Bukkit object stream writes the ItemStack through its
            // configuration-serialization form, which keeps meta such as enchantments, name and
            // lore.
            dataOut.writeObject(copy);
            // The stream is closed before toByteArray so that buffered bytes are flushed into the
            // output array first.
            dataOut.close();
            return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    /** Deserialisiert ein Base64-String zurück zu ItemStack. */
    private static ItemStack itemFromBase64(String data) {
        // A malformed Base64 string (the decoder throws IllegalArgumentException), an unreadable
        // stream, and a wrong object type at the cast all end in the catch and return null.
        // parseFilterEntry relies on this to fall back to material names.
        try {
            byte[] bytes = java.util.Base64.getDecoder().decode(data);
            java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(bytes);
            org.bukkit.util.io.BukkitObjectInputStream dataIn =
                    new org.bukkit.util.io.BukkitObjectInputStream(in);
            ItemStack item = (ItemStack) dataIn.readObject();
            dataIn.close();
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parst einen gespeicherten Filter-String zurück in ein ItemStack.
     * Unterstützt sowohl neues Base64-Format als auch altes Material-Name-Format (Migration).
     */
    private static ItemStack parseFilterEntry(String entry) {
        // Null or empty entries yield null, and both loaders then skip them.
        if (entry == null || entry.isEmpty()) return null;
        // Versuche Base64-Deserialisierung
        ItemStack item = itemFromBase64(entry);
        if (item != null) return item;
        // Fallback: altes Material-Format (für Migration bestehender Daten)
        Material mat = Material.matchMaterial(entry);
        // AIR is rejected so the in-memory filter holds only real item types.
        if (mat != null && mat != Material.AIR) return new ItemStack(mat, 1);
        return null;
    }

    /** Serialisiert eine Liste von ItemStacks zu einer Liste von Base64-Strings. */
    private static List<String> serializeFilter(List<ItemStack> items) {
        // The input order is kept. Items that fail to serialize are left out, so stored positions
        // can shift against the in-memory list.
        List<String> result = new ArrayList<>();
        for (ItemStack item : items) {
            String b64 = itemToBase64(item);
            if (b64 != null) result.add(b64);
        }
        return result;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Konstruktor
    // ─────────────────────────────────────────────────────────────────────────────
    public TrashChestManager(Main plugin) {
        this.plugin = plugin;
        // Stored chests are loaded before the listener is registered, so the maps are filled
        // before any GUI click can be handled.
        loadAllTrashChests();
        plugin.getServer().getPluginManager().registerEvents(new GuiListener(), plugin);
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Laden & Speichern
    // ─────────────────────────────────────────────────────────────────────────────

    private void loadAllTrashChests() {
        // The same MySQL-enabled-and-manager-present test guards every save and remove path, so
        // reads and writes go to the same store.
        if (plugin.isMysqlEnabled() && plugin.getMysqlManager() != null) {
            loadMySQL();
        } else {
            loadYaml();
        }
    }

    private void loadMySQL() {
        var db = plugin.getMysqlManager();
        String myServer = plugin.getServerName();
        for (Map<String, Object> row : db.getAllTrashChests()) {
            // Rows with an empty server name are loaded by every server, while rows tagged with a
            // different server name are skipped.
            String srv = (String) row.getOrDefault("server", "");
            if (!srv.isEmpty() && !srv.equals(myServer)) continue;
            try {
                // A malformed UUID throws IllegalArgumentException, which the catch at the end of
                // the loop swallows, and only that row is skipped.
                UUID uuid = UUID.fromString((String) row.get("uuid"));
                World world = Bukkit.getWorld((String) row.get("world"));
                // Chests in worlds that are not loaded at this moment are not added to memory.
                if (world == null) continue;
                // The coordinates are cast to Integer, so the resulting Location sits on whole
                // block coordinates.
                Location loc = new Location(world, (int)row.get("x"), (int)row.get("y"), (int)row.get("z"));
                trashChestLocations.put(uuid, loc);
                // The reverse index is filled in the same step so that getTrashChestOwner finds
                // the chest right after load.
                locationToOwner.put(locKey(loc), uuid);
                // Gespeicherte Items: Base64 oder altes Material-Format → beides versuchen
                List<ItemStack> items = new ArrayList<>();
                for (String entry : db.getTrashItems(uuid.toString())) {
                    ItemStack item = parseFilterEntry(entry);
                    if (item != null) items.add(item);
                }
                trashFilterLists.put(uuid, items);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    private void loadYaml() {
        FileConfiguration data = plugin.getPlayerData();
        // Without a data file or a "players" section, nothing is loaded and all maps stay empty.
        if (data == null || data.getConfigurationSection("players") == null) return;
        for (String uuidStr : data.getConfigurationSection("players").getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                // The layout is players.<uuid>.trash-chest.{world,x,y,z} for the chest and
                // players.<uuid>.trash-items for the Base64 list.
                String base = "players." + uuidStr + ".trash-chest";
                // A player without a stored world is skipped entirely, including any trash-items
                // listed for them.
                if (!data.contains(base + ".world")) continue;
                World world = Bukkit.getWorld(data.getString(base + ".world"));
                if (world == null) continue;
                Location loc = new Location(world,
                        data.getInt(base + ".x"), data.getInt(base + ".y"), data.getInt(base + ".z"));
                trashChestLocations.put(uuid, loc);
                locationToOwner.put(locKey(loc), uuid);
                // Gespeicherte Items: Base64 oder altes Material-Format → beides versuchen
                List<ItemStack> items = new ArrayList<>();
                for (String entry : data.getStringList("players." + uuidStr + ".trash-items")) {
                    ItemStack item = parseFilterEntry(entry);
                    if (item != null) items.add(item);
                }
                trashFilterLists.put(uuid, items);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    private void saveTrashChest(UUID uuid) {
        if (plugin.isMysqlEnabled() && plugin.getMysqlManager() != null) {
            saveMySQL(uuid);
        } else {
            saveYaml(uuid);
        }
    }

    private void saveMySQL(UUID uuid) {
        var db = plugin.getMysqlManager();
        String uuidStr = uuid.toString();
        Location loc = trashChestLocations.get(uuid);
        // When a location exists, the chest row is written together with this server's name and
        // the player's last known name. Without one, the chest row is deleted, but the item list
        // below is still written.
        if (loc != null && loc.getWorld() != null) {
            db.setTrashChest(uuidStr, loc.getWorld().getName(),
                    loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), plugin.getServerName());
            db.savePlayer(uuidStr, Bukkit.getOfflinePlayer(uuid).getName());
        } else {
            db.removeTrashChest(uuidStr);
        }
        // Items als Base64 speichern
        db.setTrashItems(uuidStr, serializeFilter(trashFilterLists.getOrDefault(uuid, new ArrayList<>())));
    }

    private void saveYaml(UUID uuid) {
        FileConfiguration data = plugin.getPlayerData();
        String uuidStr = uuid.toString();
        Location loc = trashChestLocations.get(uuid);
        if (loc != null && loc.getWorld() != null) {
            String path = "players." + uuidStr + ".trash-chest";
            data.set(path + ".world", loc.getWorld().getName());
            data.set(path + ".x", loc.getBlockX());
            data.set(path + ".y", loc.getBlockY());
            data.set(path + ".z", loc.getBlockZ());
        } else {
            // Setting the section to null removes the whole trash-chest block from the YAML tree.
            data.set("players." + uuidStr + ".trash-chest", null);
        }
        // Items als Base64 speichern
        data.set("players." + uuidStr + ".trash-items",
                serializeFilter(trashFilterLists.getOrDefault(uuid, new ArrayList<>())));
        // The player-data file is written to disk on every single save.
        plugin.savePlayerDataPublic();
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Truhen-Verwaltung
    // ─────────────────────────────────────────────────────────────────────────────

    public void setTrashChestLocation(UUID uuid, Location loc) {
        // When a chest is moved, the old block key is dropped first so that the old block no
        // longer resolves to this owner.
        Location old = trashChestLocations.get(uuid);
        if (old != null) locationToOwner.remove(locKey(old));
        trashChestLocations.put(uuid, loc);
        locationToOwner.put(locKey(loc), uuid);
        // An existing filter is kept when the chest is relocated, and only a new owner gets an
        // empty list.
        trashFilterLists.putIfAbsent(uuid, new ArrayList<>());
        saveTrashChest(uuid);
    }

    public void removeTrashChest(UUID uuid) {
        // The chest location, the reverse key and the filter are all removed from memory, and both
        // the chest and its items are then deleted from the active store.
        Location loc = trashChestLocations.remove(uuid);
        if (loc != null) locationToOwner.remove(locKey(loc));
        trashFilterLists.remove(uuid);
        if (plugin.isMysqlEnabled() && plugin.getMysqlManager() != null) {
            plugin.getMysqlManager().removeTrashChest(uuid.toString());
            plugin.getMysqlManager().removeAllTrashItems(uuid.toString());
        } else {
            FileConfiguration data = plugin.getPlayerData();
            data.set("players." + uuid + ".trash-chest", null);
            data.set("players." + uuid + ".trash-items", null);
            plugin.savePlayerDataPublic();
        }
    }

    public UUID getTrashChestOwner(Location loc) {
        // Only the world name and block coordinates form the key, so any Location inside the same
        // block resolves to the same owner. The world must not be null, because locKey reads its
        // name.
        return locationToOwner.get(locKey(loc));
    }

    public Location getTrashChestLocation(UUID uuid) {
        return trashChestLocations.get(uuid);
    }

    public Map<UUID, Location> getAllTrashChests() {
        // This is a shallow copy: callers may change the returned map freely, but the Location
        // objects inside are the stored ones.
        return new HashMap<>(trashChestLocations);
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Müll-Logik – EXAKTER Vergleich (isSimilar)
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Prüft ob das gegebene Material in der Filter-Liste des Besitzers ist.
     * Vergleicht nur das Material.
     */
    public boolean isTrashItem(UUID uuid, Material mat) {
        // Players without a chest location get false even if they still have filter entries.
        if (!trashChestLocations.containsKey(uuid)) return false;
        List<ItemStack> filter = trashFilterLists.getOrDefault(uuid, new ArrayList<>());
        if (filter.isEmpty()) return false; // Kein Filter → Items bleiben liegen
        for (ItemStack fi : filter) {
            // Only the item type is compared here, unlike processTrashChestInventory, which uses
            // full isSimilar matching.
            if (fi.getType() == mat) return true;
        }
        return false;
    }

    /**
     * Löscht alle Items aus der Truhe deren EXAKTES pendant (isSimilar) in der Filterliste ist.
     * Verzauberungen, Name, Lore, Schaden etc. müssen alle übereinstimmen.
     * Ist die Filterliste leer, passiert gar nichts.
     */
    public void processTrashChestInventory(UUID ownerUUID, Inventory inv) {
        List<ItemStack> filter = trashFilterLists.getOrDefault(ownerUUID, new ArrayList<>());
        if (filter.isEmpty()) return; // Filterliste leer → nichts löschen

        // Every slot of the given inventory is checked, and the first matching filter entry clears
        // it.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null || item.getType() == Material.AIR) continue;
            for (ItemStack filterItem : filter) {
                // isSimilar prüft exakt: Typ, Meta, Verzauberungen, Lore, Name, Schaden etc.
                if (filterItem.isSimilar(item)) {
                    inv.setItem(i, null);
                    break;
                }
            }
        }
    }

    /**
     * Leert die Mülltruhen-Truhe vollständig.
     */
    public void clearTrashChest(UUID ownerUUID) {
        Location loc = trashChestLocations.get(ownerUUID);
        if (loc == null || loc.getWorld() == null) return;
        // Nothing happens when the world is missing or the block is no longer a chest; otherwise
        // every slot of the chest inventory is emptied.
        if (loc.getBlock().getState() instanceof Chest chest) {
            chest.getInventory().clear();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Filter-Verwaltung (exakte ItemStack-Liste)
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Fügt ein exaktes ItemStack zur Filterliste hinzu.
     * Speichert Typ + Verzauberungen + Name + Lore + Schaden vollständig.
     *
     * @return true wenn hinzugefügt, false wenn ein identisches Item bereits existiert
     */
    public boolean addToFilter(UUID uuid, ItemStack item) {
        // Klon mit Amount=1 für Vergleich und Speicherung
        ItemStack normalized = item.clone();
        // The clone means the caller's held stack is not changed, and an amount of 1 makes the
        // stored entry independent of the stack size held.
        normalized.setAmount(1);
        // A filter list is created even for players who have no chest location yet.
        List<ItemStack> filter = trashFilterLists.computeIfAbsent(uuid, k -> new ArrayList<>());
        for (ItemStack existing : filter) {
            // An entry is a duplicate when isSimilar holds, so the same item type with different
            // enchantments is accepted as a new entry.
            if (existing.isSimilar(normalized)) return false; // Bereits vorhanden
        }
        filter.add(normalized);
        // Bei MySQL nur dieses eine neue Item speichern (addTrashItem), nicht die ganze Liste
        String b64 = itemToBase64(normalized);
        // On MySQL only the new row is appended, while YAML rewrites the player's whole entry.
        // When serialization fails, nothing is written and the entry exists only in memory.
        if (b64 != null) {
            if (plugin.isMysqlEnabled() && plugin.getMysqlManager() != null) {
                plugin.getMysqlManager().addTrashItem(uuid.toString(), b64);
            } else {
                saveTrashChest(uuid);
            }
        }
        return true;
    }

    /**
     * Entfernt ein übereinstimmendes Item aus der Filterliste.
     * Entfernt nur das EXAKT passende Item (isSimilar), nicht alle des gleichen Typs.
     *
     * @return true wenn entfernt, false wenn nicht gefunden
     */
    public boolean removeFromFilter(UUID uuid, ItemStack item) {
        // Only the first similar entry is taken, so two identical entries need two calls to remove
        // both.
        List<ItemStack> filter = trashFilterLists.get(uuid);
        if (filter == null) return false;
        ItemStack toRemove = null;
        for (ItemStack existing : filter) {
            if (existing.isSimilar(item)) { toRemove = existing; break; }
        }
        if (toRemove == null) return false;
        filter.remove(toRemove);
        if (plugin.isMysqlEnabled() && plugin.getMysqlManager() != null) {
            // On MySQL the full remaining list is rewritten rather than a single row deleted.
            plugin.getMysqlManager().setTrashItems(uuid.toString(), serializeFilter(filter));
        } else {
            saveTrashChest(uuid);
        }
        return true;
    }

    /** Gibt die vollständige Filterliste zurück (für GUI-Anzeige). */
    public List<ItemStack> getFilter(UUID uuid) {
        // When a list exists, the stored list itself is returned, so changes to it alter memory
        // without being saved. Otherwise a new empty list is returned.
        return trashFilterLists.getOrDefault(uuid, new ArrayList<>());
    }

    /**
     * Entfernt ein Item aus der Filterliste anhand seines Index.
     * Dadurch wird auch bei mehreren gleichen Einträgen nur EINER entfernt.
     */
    public boolean removeFromFilterByIndex(UUID uuid, int index) {
        List<ItemStack> filter = trashFilterLists.get(uuid);
        // The index refers to the full in-memory list order, and out-of-range or negative indexes
        // return false without any write.
        if (filter == null || index < 0 || index >= filter.size()) return false;
        filter.remove(index);
        if (plugin.isMysqlEnabled() && plugin.getMysqlManager() != null) {
            plugin.getMysqlManager().setTrashItems(uuid.toString(), serializeFilter(filter));
        } else {
            saveTrashChest(uuid);
        }
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Auto-Clear-Task
    // ─────────────────────────────────────────────────────────────────────────────

    public void startAutoTrashTask() {
        // Stopping first ensures that calling this again, for example after a config reload,
        // leaves only one timer running.
        stopAutoTrashTask();
        // An interval of zero or less, including a missing key, leaves auto-clearing off.
        int intervalSeconds = plugin.getConfig().getInt("trash.auto_clear_interval_seconds", 0);
        if (intervalSeconds <= 0) return;
        // Bukkit runs 20 ticks per second, so 300 seconds gives 6000 ticks. The first run comes
        // one full interval after start, not immediately.
        long ticks = intervalSeconds * 20L;
        autoTrashTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The loop walks a snapshot of the locations so that the live map can change
                // without disturbing it.
                for (Map.Entry<UUID, Location> entry : new HashMap<>(trashChestLocations).entrySet()) {
                    Location loc = entry.getValue();
                    if (loc == null || loc.getWorld() == null) continue;
                    if (loc.getBlock().getState() instanceof Chest chest) {
                        processTrashChestInventory(entry.getKey(), chest.getInventory());
                    }
                }
            }
        }.runTaskTimer(plugin, ticks, ticks);
    }

    public void stopAutoTrashTask() {
        if (autoTrashTask != null) { autoTrashTask.cancel(); autoTrashTask = null; }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // GUI – Konfigurationsansicht (detailliert mit Verzauberungen & Trankeffekten)
    // ─────────────────────────────────────────────────────────────────────────────

    public void openConfigGui(Player player, UUID ownerUUID) {
        // The GUI reopens on the page this viewer last saw, or on page 0.
        openConfigGui(player, ownerUUID, playerPages.getOrDefault(player.getUniqueId(), 0));
    }

    public void openConfigGui(Player player, UUID ownerUUID, int page) {
        // The viewer-to-owner link is recorded before opening, so clicks resolve the owner even
        // when the viewer is a different player.
        openGuiOwners.put(player.getUniqueId(), ownerUUID);
        boolean isEn = isEnglish();

        List<ItemStack> filter = trashFilterLists.getOrDefault(ownerUUID, new ArrayList<>());
        // Leere Einträge (null/AIR) herausfiltern
        List<ItemStack> validItems = new ArrayList<>();
        for (ItemStack fi : filter) {
            // Null and AIR entries are hidden here, and the page count and item count below use
            // this filtered list.
            if (fi != null && fi.getType() != Material.AIR) validItems.add(fi);
        }
        // For example, 46 items give ceil(46/45) = 2 pages and 0 items still give 1 page. A
        // requested page of 5 with 2 pages is then clamped to index 1.
        int totalPages = Math.max(1, (int) Math.ceil((double) validItems.size() / ITEMS_PER_PAGE));
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;
        playerPages.put(player.getUniqueId(), page);

        // The inventory has no holder, so the listener can only recognise it by its title.
        Inventory gui = Bukkit.createInventory(null, 54, getGuiTitle());
        int startIndex = page * ITEMS_PER_PAGE;
        // On page index 1 with 46 items, the start is 45 and the end is 46, so a single item
        // appears in slot 0.
        int endIndex   = Math.min(startIndex + ITEMS_PER_PAGE, validItems.size());

        // Slots 0-44: Filter-Items mit Details
        for (int i = startIndex; i < endIndex; i++) {
            ItemStack filterItem = validItems.get(i);
            // The decoration below is applied to a copy, so the stored filter entry keeps its own
            // name and lore.
            ItemStack display = filterItem.clone();
            display.setAmount(1);
            ItemMeta meta = display.getItemMeta();
            if (meta != null) {
                // Displayname: wenn nicht vorhanden, Matname verwenden
                if (!meta.hasDisplayName()) {
                    // The fallback name exists only on the display copy, and a real custom name is
                    // left unchanged.
                    meta.setDisplayName(getSignColor("trash", "line1") + ChatColor.BOLD
                            + formatMaterialName(filterItem.getType().name()));
                }

                // Lore mit Verzauberungen & Trankeffekten
                List<String> lore = new ArrayList<>();

                // Verzauberungen
                Map<Enchantment, Integer> enchants = meta.getEnchants();
                if (!enchants.isEmpty()) {
                    for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
                        // The key path of the namespaced key is formatted, so "fire_aspect"
                        // becomes "Fire Aspect".
                        String enchName = formatEnchantmentName(entry.getKey().getKey().getKey());
                        lore.add(ChatColor.AQUA + enchName + " " + toRoman(entry.getValue()));
                    }
                    lore.add("");
                }

                // Enchanted Books
                if (meta instanceof org.bukkit.inventory.meta.EnchantmentStorageMeta esm) {
                    Map<Enchantment, Integer> stored = esm.getStoredEnchants();
                    if (!stored.isEmpty()) {
                        for (Map.Entry<Enchantment, Integer> entry : stored.entrySet()) {
                            String enchName = formatEnchantmentName(entry.getKey().getKey().getKey());
                            lore.add(ChatColor.AQUA + enchName + " " + toRoman(entry.getValue()));
                        }
                        lore.add("");
                    }
                }

                // Trankeffekte (PotionMeta)
                if (meta instanceof org.bukkit.inventory.meta.PotionMeta pm) {
                    // Only custom effects are listed; a potion's base type does not appear in this
                    // list.
                    List<org.bukkit.potion.PotionEffect> effects = pm.getCustomEffects();
                    if (!effects.isEmpty()) {
                        for (org.bukkit.potion.PotionEffect effect : effects) {
                            // Amplifiers start at zero, so amplifier 1 shows "II". A duration of
                            // 3600 ticks shows "03:00".
                            lore.add(ChatColor.LIGHT_PURPLE + formatEffectName(effect.getType()) + " "
                                    + toRoman(effect.getAmplifier() + 1) + ChatColor.GRAY + " ("
                                    + formatDuration(effect.getDuration()) + ")");
                        }
                        lore.add("");
                    }
                }

                // Suspicious Stew Effects
                if (meta instanceof org.bukkit.inventory.meta.SuspiciousStewMeta ssm) {
                    List<org.bukkit.potion.PotionEffect> effects = ssm.getCustomEffects();
                    if (!effects.isEmpty()) {
                        for (org.bukkit.potion.PotionEffect effect : effects) {
                            lore.add(ChatColor.LIGHT_PURPLE + formatEffectName(effect.getType()) + " "
                                    + toRoman(effect.getAmplifier() + 1) + ChatColor.GRAY + " ("
                                    + formatDuration(effect.getDuration()) + ")");
                        }
                        lore.add("");
                    }
                }

                // Originale Lore des Items übernehmen (falls vorhanden)
                if (meta.hasLore()) {
                    // The item's own lore follows the generated lines, and a blank line separates
                    // it from the removal hint.
                    lore.addAll(meta.getLore());
                    lore.add("");
                }

                lore.add(ChatColor.RED + (isEn ? "▶ Right-click: Remove" : "▶ Rechtsklick: Entfernen"));
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            // Each entry goes to slot index minus startIndex, so every page fills slots 0 to 44
            // from the top.
            gui.setItem(i - startIndex, display);
        }

        // Slots 45-53: Navigation
        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) { fillerMeta.setDisplayName(" "); filler.setItemMeta(fillerMeta); }
        // The whole bottom row is filled first, and the buttons below then overwrite their own
        // slots.
        for (int i = 45; i <= 53; i++) gui.setItem(i, filler.clone());

        // Slot 45: Zurück
        if (page > 0) {
            ItemStack prev = new ItemStack(Material.ARROW);
            ItemMeta pm = prev.getItemMeta();
            if (pm != null) {
                pm.setDisplayName(ChatColor.YELLOW + "" + ChatColor.BOLD
                        + (isEn ? "◀ Previous Page" : "◀ Vorherige Seite"));
                // The page index is zero-based, so it already equals the one-based number of the
                // previous page. On index 2 the lore reads "Page 2 of N".
                pm.setLore(Arrays.asList(ChatColor.GRAY
                        + (isEn ? "Page " : "Seite ") + page
                        + (isEn ? " of " : " von ") + totalPages));
                prev.setItemMeta(pm);
            }
            gui.setItem(45, prev);
        }

        // Slot 46: Seiteninfo
        ItemStack pageInfo = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = pageInfo.getItemMeta();
        if (infoMeta != null) {
            infoMeta.setDisplayName(ChatColor.WHITE + "" + ChatColor.BOLD
                    + (isEn ? "Page " : "Seite ") + (page + 1) + " / " + totalPages);
            infoMeta.setLore(Arrays.asList(ChatColor.GRAY + String.valueOf(validItems.size())
                    + (isEn ? " items in filter" : " Items im Filter")));
            pageInfo.setItemMeta(infoMeta);
        }
        gui.setItem(46, pageInfo);

        // Slot 47: Weiter
        if (page < totalPages - 1) {
            ItemStack next = new ItemStack(Material.ARROW);
            ItemMeta nm = next.getItemMeta();
            if (nm != null) {
                nm.setDisplayName(ChatColor.YELLOW + "" + ChatColor.BOLD
                        + (isEn ? "Next Page ▶" : "Nächste Seite ▶"));
                nm.setLore(Arrays.asList(ChatColor.GRAY
                        + (isEn ? "Page " : "Seite ") + (page + 2)
                        + (isEn ? " of " : " von ") + totalPages));
                next.setItemMeta(nm);
            }
            gui.setItem(47, next);
        }

        // Slot 48: Info / Modus-Anzeige
        ItemStack modeInfo = new ItemStack(filter.isEmpty() ? Material.BARRIER : Material.HOPPER);
        ItemMeta imeta = modeInfo.getItemMeta();
        if (imeta != null) {
            if (filter.isEmpty()) {
                imeta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD
                        + (isEn ? "✗ Status: Disabled" : "✗ Status: Deaktiviert"));
                imeta.setLore(Arrays.asList(
                        ChatColor.GRAY + (isEn ? "No filter set –" : "Kein Filter gesetzt –"),
                        ChatColor.GRAY + (isEn ? "items will NOT be deleted." : "Items werden NICHT gelöscht."),
                        ChatColor.YELLOW + (isEn ? "Add items to activate the trash chest."
                                                  : "Füge Items hinzu um die Mülltruhe zu aktivieren.")
                ));
            } else {
                imeta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD
                        + (isEn ? "✔ Status: Active" : "✔ Status: Aktiv"));
                imeta.setLore(Arrays.asList(
                        ChatColor.GRAY + (isEn ? "Items are matched exactly:" : "Items werden exakt verglichen:"),
                        ChatColor.GRAY + (isEn ? "Type + enchantments + name must match."
                                                  : "Typ + Verzauberungen + Name müssen übereinstimmen.")
                ));
            }
            modeInfo.setItemMeta(imeta);
        }
        gui.setItem(48, modeInfo);

        // Slot 49: Item in Hand hinzufügen
        ItemStack addBtn = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        ItemMeta addMeta = addBtn.getItemMeta();
        if (addMeta != null) {
            addMeta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD
                    + (isEn ? "✚ Add Item" : "✚ Item hinzufügen"));
            addMeta.setLore(Arrays.asList(
                    ChatColor.GRAY + (isEn ? "Hold the exact item in your main hand"
                                              : "Genau das Item in die Haupthand nehmen"),
                    ChatColor.GRAY + (isEn ? "and click this button." : "und diesen Button klicken."),
                    ChatColor.YELLOW + (isEn ? "Enchantments & name are saved exactly."
                                                : "Verzauberungen & Name werden exakt gespeichert.")
            ));
            addBtn.setItemMeta(addMeta);
        }
        gui.setItem(49, addBtn);

        // Slot 53: Totenkopf – Mülltruhe sofort leeren
        gui.setItem(53, buildSkullButton());

        // Opening the new view closes any GUI already shown. The close handler's one-tick delay
        // keeps the page state when that GUI is this same configuration view.
        player.openInventory(gui);
    }

    /** Gibt die UUID des Besitzers zurück, dessen GUI der Spieler gerade geöffnet hat. */
    public UUID getGuiOwner(UUID playerUUID) {
        // This returns null when the player has no configuration GUI recorded.
        return openGuiOwners.get(playerUUID);
    }

    private ItemStack buildSkullButton() {
        boolean isEn = isEnglish();
        String label    = isEn ? "Empty Trash Chest"  : "Mülltruhe leeren";
        String lore1    = isEn ? "Click to immediately" : "Klicken um alle Items";
        String lore2    = isEn ? "delete all items."    : "sofort zu löschen.";
        ItemStack skull;
        try {
            skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            if (meta != null) {
                // A random profile UUID with a fixed name carries the skin texture from
                // SKULL_TEXTURE.
                PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID(), "TrashBtn");
                PlayerTextures textures = profile.getTextures();
                // A malformed URL or any other exception while building the head falls through to
                // the red-dye button, which has the same label and lore.
                textures.setSkin(new java.net.URL(SKULL_TEXTURE));
                profile.setTextures(textures);
                meta.setOwnerProfile(profile);
                meta.setDisplayName(getChestTitleColor() + "" + ChatColor.BOLD + label);
                meta.setLore(Arrays.asList(
                        ChatColor.GRAY + lore1,
                        ChatColor.GRAY + lore2
                ));
                skull.setItemMeta(meta);
            }
        } catch (Exception e) {
            skull = new ItemStack(Material.RED_DYE);
            ItemMeta meta = skull.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(getChestTitleColor() + "" + ChatColor.BOLD + label);
                meta.setLore(Arrays.asList(ChatColor.GRAY + lore1, ChatColor.GRAY + lore2));
                skull.setItemMeta(meta);
            }
        }
        return skull;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // GUI-Listener
    // ─────────────────────────────────────────────────────────────────────────────

    private class GuiListener implements Listener {

        /**
         * A click belongs to the configuration GUI only when the view title equals the current
         * getGuiTitle() result.
         */
        @EventHandler
        public void onInventoryClick(InventoryClickEvent event) {
            if (!(event.getWhoClicked() instanceof Player player)) return;
            // The labelled block lets each branch end handling with a break instead of nested else
            // chains.
            title_check:
            {
                String title = getGuiTitle();
                if (!title.equals(event.getView().getTitle())) break title_check;
                // Every click in this view is cancelled before any branch runs, including clicks
                // in the player's own inventory below, so items cannot be moved while the GUI is
                // open.
                event.setCancelled(true);

                // Raw slots 0–53 are the GUI and higher values are the player's inventory, which
                // none of the branches below act on.
                int clickedSlot = event.getRawSlot();
                UUID ownerUUID = openGuiOwners.get(player.getUniqueId());
                // Without a recorded owner, the click stays cancelled and nothing else happens.
                if (ownerUUID == null) break title_check;

                // Slot 53: Totenkopf – sofortiges Leeren
                if (clickedSlot == 53) {
                    // The owner's chest is cleared on any click type on slot 53, with no
                    // confirmation step.
                    clearTrashChest(ownerUUID);
                    player.sendMessage(getMessage("trash-cleared"));
                    break title_check;
                }

                // Navigation
                if (clickedSlot == 45) {
                    int currentPage = playerPages.getOrDefault(player.getUniqueId(), 0);
                    if (currentPage > 0) openConfigGui(player, ownerUUID, currentPage - 1);
                    break title_check;
                }
                if (clickedSlot == 47) {
                    int currentPage = playerPages.getOrDefault(player.getUniqueId(), 0);
                    List<ItemStack> f = trashFilterLists.getOrDefault(ownerUUID, new ArrayList<>());
                    // This page count comes from the full filter list, while the GUI counts only
                    // non-AIR entries.
                    int totalPages = Math.max(1, (int) Math.ceil((double) f.size() / ITEMS_PER_PAGE));
                    if (currentPage < totalPages - 1) openConfigGui(player, ownerUUID, currentPage + 1);
                    break title_check;
                }

                // "Item hinzufügen" (exakt!)
                if (clickedSlot == 49) {
                    // An empty main hand is reported as AIR.
                    ItemStack inHand = player.getInventory().getItemInMainHand();
                    if (inHand.getType() == Material.AIR) {
                        player.sendMessage(getMessage("no-item-in-hand"));
                        break title_check;
                    }
                    // addToFilter stores a one-item clone, and the held stack is left in the
                    // player's hand.
                    if (addToFilter(ownerUUID, inHand)) {
                        player.sendMessage(getMessage("trash-item-added")
                                .replace("%item%", getItemDisplayName(inHand)));
                    } else {
                        player.sendMessage(getMessage("trash-item-already"));
                    }
                    openConfigGui(player, ownerUUID);
                    break title_check;
                }

                // Item aus Filterliste entfernen (Rechtsklick auf Item)
                if (clickedSlot < ITEMS_PER_PAGE && event.isRightClick()) {
                    ItemStack clicked = event.getCurrentItem();
                    if (clicked == null || clicked.getType() == Material.AIR) break title_check;
                    int currentPage = playerPages.getOrDefault(player.getUniqueId(), 0);
                    // For example, page index 1 and slot 3 give filter index 45 + 3 = 48.
                    int filterIndex = currentPage * ITEMS_PER_PAGE + clickedSlot;
                    List<ItemStack> filterList = trashFilterLists.getOrDefault(ownerUUID, new ArrayList<>());
                    // The name is read before removal, because afterwards the same index points at
                    // the following entry.
                    String itemName = filterIndex < filterList.size()
                            ? getItemDisplayName(filterList.get(filterIndex))
                            : getItemDisplayName(clicked);
                    if (removeFromFilterByIndex(ownerUUID, filterIndex)) {
                        player.sendMessage(getMessage("trash-item-removed")
                                .replace("%item%", itemName));
                        openConfigGui(player, ownerUUID);
                    }
                }
            }
        }

        @EventHandler
        public void onInventoryClose(InventoryCloseEvent event) {
            if (!(event.getPlayer() instanceof Player player)) return;
            UUID playerUUID = player.getUniqueId();
            // Changing pages opens a new GUI, which fires a close event for the old one. Checking
            // one tick later keeps the owner and page when the newly open view is this same GUI
            // again.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                String openTitle = player.getOpenInventory().getTitle();
                // State is cleared only when the view the player has now is not the configuration
                // GUI.
                if (!getGuiTitle().equals(openTitle)) {
                    openGuiOwners.remove(playerUUID);
                    playerPages.remove(playerUUID);
                }
            }, 1L);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Hilfsmethoden
    // ─────────────────────────────────────────────────────────────────────────────

    private String getMessage(String key) {
        // A missing key produces a visible text naming the key, and &-color codes are translated.
        String msg = plugin.getConfig().getString("messages." + key, "messages." + key + " fehlt");
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    private String getSignColor(String type, String line) {
        // A missing sign color defaults to white ("&f").
        String raw = plugin.getConfig().getString("sign-colors." + type + "." + line, "&f");
        return ChatColor.translateAlternateColorCodes('&', raw);
    }

    private String getChestTitleColor() {
        boolean isEn = isEnglish();
        String lang  = isEn ? "en" : "de";
        String full  = plugin.getConfig().getString("chest-titles.trash." + lang,
                isEn ? "&4Trash Chest" : "&4Mülltruhe");
        StringBuilder codes = new StringBuilder();
        // Only leading colour and format codes are collected. "&4&lMülltruhe" yields "&4&l", and
        // scanning stops at the first character that is not one of those codes.
        for (int i = 0; i + 1 < full.length(); i++) {
            if (full.charAt(i) != '&') break;
            char next = full.charAt(i + 1);
            // Only lowercase code letters from the list are accepted, so "&A" ends the scan.
            if ("0123456789abcdefklmnor".indexOf(next) >= 0) { codes.append(full, i, i + 2); i++; }
            else break;
        }
        // If the title has no leading codes, dark red ("&4") is used.
        return ChatColor.translateAlternateColorCodes('&', codes.length() > 0 ? codes.toString() : "&4");
    }

    private String getItemDisplayName(ItemStack item) {
        // Colour codes are stripped from custom names so that chat messages show plain text.
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName())
            return ChatColor.stripColor(item.getItemMeta().getDisplayName());
        return formatMaterialName(item.getType().name());
    }

    private String locKey(Location loc) {
        // A block in world "world" at 10, 64, -5 gives "world:10:64:-5".
        return loc.getWorld().getName() + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }

    // ─── Zentrales Helfer-Programm: Material-/Effektnamen → lesbarer String ────────────

    /**
     * Konvertiert einen Material-Enum-Namen in einen gut lesbaren Titel-Case-String.
     * Beispiel: "GOLDEN_AXE" → "Golden Axe", "DIAMOND_SWORD" → "Diamond Sword".
     *
     * @param name Material-Enum-Name (z. B. "IRON_PICKAXE").
     * @return Lesbarer String (z. B. "Iron Pickaxe").
     */
    public static String formatMaterialName(String name) {
        // Consecutive underscores produce empty parts and doubled spaces: "A__B" becomes "A  B".
        if (name == null || name.isEmpty()) return "";
        String[] parts = name.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(' ');
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) sb.append(part.substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * Konvertiert einen Enchantment-Key in einen gut lesbaren Titel-Case-String.
     */
    private static String formatEnchantmentName(String key) {
        // This uses the same title-case rule as formatMaterialName and is applied to lowercase
        // namespaced key paths.
        if (key == null || key.isEmpty()) return "";
        String[] parts = key.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(' ');
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0)));
                if (part.length() > 1) sb.append(part.substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }

    /**
     * Konvertiert einen PotionEffectType in einen lesbaren Namen.
     */
    private String formatEffectName(org.bukkit.potion.PotionEffectType type) {
        boolean isEn = isEnglish();
        // Lowercasing the key path keeps the switch below case-insensitive, for example
        // "jump_boost".
        String key = type.getKey().getKey().toLowerCase();
        if (isEn) {
            // English names are simply the title-cased key, such as "Jump Boost".
            return formatEnchantmentName(key);
        }
        // Deutsche Namen für bekannte Effekte
        return switch (key) {
            case "speed"            -> "Geschwindigkeit";
            case "slowness"         -> "Langsamkeit";
            case "haste"            -> "Eile";
            case "mining_fatigue"   -> "Schwere";
            case "strength"         -> "Stärke";
            case "instant_health"   -> "Sofortige Heilung";
            case "instant_damage"   -> "Sofortiger Schaden";
            case "jump_boost"       -> "Sprungkraft";
            case "nausea"           -> "Übelkeit";
            case "regeneration"     -> "Regeneration";
            case "resistance"       -> "Resistenz";
            case "fire_resistance"  -> "Feuerschutz";
            case "water_breathing"  -> "Wasseratmung";
            case "invisibility"     -> "Unsichtbarkeit";
            case "blindness"        -> "Blindheit";
            case "night_vision"     -> "Nachtsicht";
            case "hunger"           -> "Hunger";
            case "weakness"         -> "Schwäche";
            case "poison"           -> "Gift";
            case "wither"           -> "Wither";
            case "health_boost"     -> "Gesundheitsschub";
            case "absorption"       -> "Absorption";
            case "saturation"       -> "Sättigung";
            case "glowing"          -> "Leuchten";
            case "levitation"       -> "Schweben";
            case "luck"             -> "Glück";
            case "unluck"           -> "Pech";
            case "slow_falling"     -> "Langsamer Fall";
            case "conduit_power"    -> "Leitungskraft";
            case "dolphins_grace"   -> "Delfingnade";
            case "bad_omen"         -> "Schlechtes Omen";
            case "hero_of_the_village" -> "Dorfheld";
            case "darkness"         -> "Dunkelheit";
            default                 -> formatEnchantmentName(key);
        };
    }

    /**
     * Formatiert Trank-/Effektdauer (Ticks) in MM:SS.
     */
    private static String formatDuration(int ticks) {
        // Integer division drops partial seconds: 59 ticks give 2 seconds, and 1250 ticks give 62
        // s, shown as "01:02".
        int totalSeconds = ticks / 20;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        // Minutes are not capped, so 72000 ticks give "60:00", and values over 99 minutes print
        // more digits.
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Konvertiert ganze Zahl (1–10) in römische Zahlen, sonst die Zahl selbst.
     */
    private static String toRoman(int level) {
        String[] roman = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Level 0, negative levels and levels above 10 print as digits, so 11 gives "11". The
        // empty first entry is never returned.
        return (level >= 1 && level <= 10) ? roman[level] : String.valueOf(level);
    }
}
