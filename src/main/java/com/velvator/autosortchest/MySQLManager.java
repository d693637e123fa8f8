/*
 * Stores players, marked chests, trash filters, server heartbeats and cross-server transfers in
 * MySQL over one JDBC connection held in a field. `connect` must succeed before any other call,
 * because `prepare` uses that connection directly. Next come `setupTables` and
 * `setupTransferTable`. Every read goes through `query`, which turns each row into a map keyed by
 * column label. Every write goes through `update`. SQL errors are logged and swallowed, so a
 * failed read returns an empty list and a failed write changes nothing without telling the caller.
 */
package com.velvator.autosortchest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * MySQL-Speicher für Spieler, Eingangs-, Ziel-, Rest- und Mülltruhen sowie die serverübergreifenden
 * Transfers. Jede Zeile wird als Map zurückgegeben, deren Schlüssel die Spaltennamen sind
 * (uuid, chest_id, item, slot, world, x, y, z, public, server, ...).
 */
public class MySQLManager {

    private static final Logger LOGGER = Logger.getLogger("AutoSortChest");

    private final String host;
    private final int port;
    private final String database;
    private final String user;
    private final String password;
    /**
     * Set only by `connect` and shared by every statement; it stays null until `connect` succeeds,
     * and nothing in this class reopens it after it closes.
     */
    private Connection connection;

    public MySQLManager(String host, int port, String database, String user, String password) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
    }

    // ─── Verbindung ─────────────────────────────────────────────────────────────

    /** Baut die Verbindung auf; false, wenn der Server nicht antwortet oder die Anmeldung scheitert. */
    public boolean connect() {
        try {
            // The connection URL is built by concatenation, and connectTimeout=5000 limits the
            // wait for an unreachable host to about five seconds before the `SQLException` path
            // returns false.
            connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database
                    + "?connectTimeout=5000&allowPublicKeyRetrieval=true&useSSL=false", user, password);
            return true;
        } catch (SQLException e) {
            LOGGER.warning("MySQL-Verbindung zu " + host + ":" + port + " fehlgeschlagen: " + e.getMessage());
            return false;
        }
    }

    public void disconnect() {
        try {
            // The null check lets `disconnect` run even when `connect` never succeeded.
            if (connection != null) connection.close();
        } catch (SQLException e) {
            LOGGER.warning("Fehler beim Trennen der MySQL-Verbindung: " + e.getMessage());
        }
    }

    /**
     * Callers get the shared connection itself, so closing it elsewhere makes every later `query`
     * and `update` here fail and log.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * IF NOT EXISTS makes repeated calls harmless, but an existing table keeps its old columns
     * even if a definition below differs.
     */
    public void setupTables() {
        update("CREATE TABLE IF NOT EXISTS asc_players (uuid VARCHAR(36) PRIMARY KEY, name VARCHAR(64))");
        // The key (uuid, chest_id) lets one player own many input chests, and an empty server
        // string marks a chest not tied to any server.
        update("CREATE TABLE IF NOT EXISTS asc_input_chests (uuid VARCHAR(36) NOT NULL, chest_id VARCHAR(36) NOT NULL,"
                + " world VARCHAR(64) NOT NULL, x INT NOT NULL, y INT NOT NULL, z INT NOT NULL,"
                + " public BOOLEAN NOT NULL DEFAULT FALSE, server VARCHAR(64) NOT NULL DEFAULT '', PRIMARY KEY (uuid, chest_id))");
        // The key (uuid, item, slot) lets one item have several target chests, told apart by slot.
        update("CREATE TABLE IF NOT EXISTS asc_target_chests (uuid VARCHAR(36) NOT NULL, item VARCHAR(128) NOT NULL,"
                + " slot INT NOT NULL, world VARCHAR(64) NOT NULL, x INT NOT NULL, y INT NOT NULL, z INT NOT NULL,"
                + " public BOOLEAN NOT NULL DEFAULT FALSE, server VARCHAR(64) NOT NULL DEFAULT '', PRIMARY KEY (uuid, item, slot))");
        // The location is not part of the key (uuid, slot), which is why `setRestChest` first
        // looks up the slot by location.
        update("CREATE TABLE IF NOT EXISTS asc_rest_chests (uuid VARCHAR(36) NOT NULL, slot INT NOT NULL,"
                + " world VARCHAR(64) NOT NULL, x INT NOT NULL, y INT NOT NULL, z INT NOT NULL,"
                + " public BOOLEAN NOT NULL DEFAULT FALSE, server VARCHAR(64) NOT NULL DEFAULT '', PRIMARY KEY (uuid, slot))");
        // With uuid as the primary key each player has at most one trash chest, and
        // `setTrashChest`'s REPLACE moves it.
        update("CREATE TABLE IF NOT EXISTS asc_trash_chests (uuid VARCHAR(36) PRIMARY KEY, world VARCHAR(64) NOT NULL,"
                + " x INT NOT NULL, y INT NOT NULL, z INT NOT NULL, server VARCHAR(64) NOT NULL DEFAULT '')");
        // The auto-increment id gives insertion order, and nothing stops the same item from being
        // stored twice for one player.
        update("CREATE TABLE IF NOT EXISTS asc_trash_items (id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + " uuid VARCHAR(36) NOT NULL, item TEXT NOT NULL)");
        update("CREATE TABLE IF NOT EXISTS asc_servers (server_name VARCHAR(64) PRIMARY KEY, last_seen TIMESTAMP NOT NULL)");
    }

    public void setupTransferTable() {
        // target_world may be NULL, and created_at is filled in by the database on insert.
        update("CREATE TABLE IF NOT EXISTS asc_transfers (id BIGINT AUTO_INCREMENT PRIMARY KEY, uuid VARCHAR(36) NOT NULL,"
                + " item VARCHAR(128) NOT NULL, amount INT NOT NULL, target_world VARCHAR(64),"
                + " target_server VARCHAR(64) NOT NULL DEFAULT '', source_server VARCHAR(64) NOT NULL DEFAULT '',"
                + " created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
    }

    /** Vermerkt, dass dieser Server gerade lebt. */
    public void heartbeat(String serverName) {
        // REPLACE on the key server_name keeps one row per server and refreshes its timestamp on
        // each call.
        update("REPLACE INTO asc_servers (server_name, last_seen) VALUES (?, CURRENT_TIMESTAMP)", serverName);
    }

    // ─── Spieler ────────────────────────────────────────────────────────────────

    public void savePlayer(String uuid, String name) {
        // This is an upsert: a known uuid keeps its row and only its name changes.
        update("INSERT INTO asc_players (uuid, name) VALUES (?, ?) ON DUPLICATE KEY UPDATE name = VALUES(name)", uuid, name);
    }

    public List<Map<String, Object>> getAllPlayers() {
        return query("SELECT uuid, name FROM asc_players");
    }

    // ─── Eingangstruhen ─────────────────────────────────────────────────────────

    public void addInputChest(String uuid, String chestId, String world, int x, int y, int z, boolean isPublic) {
        // An empty server string stores the chest as belonging to no particular server.
        addInputChest(uuid, chestId, world, x, y, z, isPublic, "");
    }

    public void addInputChest(String uuid, String chestId, String world, int x, int y, int z, boolean isPublic, String server) {
        // REPLACE deletes any row with the same (uuid, chest_id) and inserts the new one, so
        // re-adding an id moves that chest.
        update("REPLACE INTO asc_input_chests (uuid, chest_id, world, x, y, z, public, server) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                uuid, chestId, world, x, y, z, isPublic, server);
    }

    public List<Map<String, Object>> getInputChests(String uuid) {
        return query("SELECT chest_id, world, x, y, z, public, server FROM asc_input_chests WHERE uuid = ?", uuid);
    }

    public void removeInputChest(String uuid, String chestId) {
        update("DELETE FROM asc_input_chests WHERE uuid = ? AND chest_id = ?", uuid, chestId);
    }

    // ─── Zieltruhen (mehrere Slots pro Item) ────────────────────────────────────

    public void setTargetChest(String uuid, String item, int slot, String world, int x, int y, int z, boolean isPublic, String server) {
        // A slot already used for the item is overwritten; to add another chest, take the slot
        // from `getNextTargetSlot`.
        update("REPLACE INTO asc_target_chests (uuid, item, slot, world, x, y, z, public, server) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                uuid, item, slot, world, x, y, z, isPublic, server);
    }

    /** Die Zieltruhe mit dem kleinsten Slot für das Item, oder null. */
    public Map<String, Object> getTargetChest(String uuid, String item) {
        // ORDER BY slot LIMIT 1 picks the lowest slot; for example, with slots 1 and 3 it returns
        // slot 1.
        List<Map<String, Object>> rows = query("SELECT item, slot, world, x, y, z, public, server FROM asc_target_chests"
                + " WHERE uuid = ? AND item = ? ORDER BY slot LIMIT 1", uuid, item);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<Map<String, Object>> getTargetChests(String uuid) {
        // Rows come grouped by item and ascending by slot within each item.
        return query("SELECT item, slot, world, x, y, z, public, server FROM asc_target_chests WHERE uuid = ? ORDER BY item, slot", uuid);
    }

    public List<Map<String, Object>> getTargetChestsForItem(String uuid, String item) {
        return query("SELECT item, slot, world, x, y, z, public, server FROM asc_target_chests"
                + " WHERE uuid = ? AND item = ? ORDER BY slot", uuid, item);
    }

    /** Der nächste freie Slot: höchster Slot des Items plus eins, 0 wenn es keinen gibt. */
    public int getNextTargetSlot(String uuid, String item) {
        // An aggregate without GROUP BY returns exactly one row. With slots 0 and 2 the result is
        // 2+1=3, so gaps are not reused. With no rows MAX is NULL and COALESCE gives 0.
        List<Map<String, Object>> rows = query("SELECT COALESCE(MAX(slot) + 1, 0) AS next_slot FROM asc_target_chests"
                + " WHERE uuid = ? AND item = ?", uuid, item);
        // The value is read through `Number` so any numeric type the driver returns for the
        // computed column converts.
        return ((Number) rows.get(0).get("next_slot")).intValue();
    }

    /** Das Item der Zieltruhe an diesem Ort, oder null. */
    public String getItemForLocation(String uuid, String world, int x, int y, int z) {
        // If several slots sit at the same block, the lowest slot's item is returned.
        List<Map<String, Object>> rows = query("SELECT item FROM asc_target_chests WHERE uuid = ? AND world = ? AND x = ? AND y = ? AND z = ?"
                + " ORDER BY slot LIMIT 1", uuid, world, x, y, z);
        return rows.isEmpty() ? null : (String) rows.get(0).get("item");
    }

    public void removeTargetChestSlot(String uuid, String item, int slot) {
        update("DELETE FROM asc_target_chests WHERE uuid = ? AND item = ? AND slot = ?", uuid, item, slot);
    }

    // ─── Rest-Truhen ────────────────────────────────────────────────────────────

    public void setRestChest(String uuid, String world, int x, int y, int z, boolean isPublic) {
        setRestChest(uuid, world, x, y, z, isPublic, "");
    }

    /** Ein bekannter Ort behält seinen Slot und ändert nur public und server; ein neuer bekommt den nächsten Slot. */
    public void setRestChest(String uuid, String world, int x, int y, int z, boolean isPublic, String server) {
        // Reusing a known location's slot means a second call for the same block only rewrites
        // public and server, instead of adding a duplicate row.
        int slot = getRestSlotForLocation(uuid, world, x, y, z);
        if (slot < 0) {
            // For a new location the slot becomes one past the player's highest: with slots 0 and
            // 1 it is 2, and with none it is 0.
            List<Map<String, Object>> rows = query("SELECT COALESCE(MAX(slot) + 1, 0) AS next_slot FROM asc_rest_chests WHERE uuid = ?", uuid);
            slot = ((Number) rows.get(0).get("next_slot")).intValue();
        }
        // REPLACE on (uuid, slot) overwrites the row at that slot, which for a known location is
        // its own row.
        update("REPLACE INTO asc_rest_chests (uuid, slot, world, x, y, z, public, server) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                uuid, slot, world, x, y, z, isPublic, server);
    }

    public List<Map<String, Object>> getRestChests(String uuid) {
        return query("SELECT slot, world, x, y, z, public, server FROM asc_rest_chests WHERE uuid = ? ORDER BY slot", uuid);
    }

    public int countRestChests(String uuid) {
        // Counting fetches the full list, so a failed query counts as 0.
        return getRestChests(uuid).size();
    }

    /** Der Slot der Rest-Truhe an diesem Ort, oder -1. */
    public int getRestSlotForLocation(String uuid, String world, int x, int y, int z) {
        List<Map<String, Object>> rows = query("SELECT slot FROM asc_rest_chests WHERE uuid = ? AND world = ? AND x = ? AND y = ? AND z = ?",
                uuid, world, x, y, z);
        // The INT column comes back from `getObject` as `Integer`; -1 means the block holds no
        // rest chest of this player.
        return rows.isEmpty() ? -1 : (Integer) rows.get(0).get("slot");
    }

    public void removeRestChestByLocation(String uuid, String world, int x, int y, int z) {
        // Removing a chest leaves a gap in the slots; the next new chest still gets the highest
        // slot plus one.
        update("DELETE FROM asc_rest_chests WHERE uuid = ? AND world = ? AND x = ? AND y = ? AND z = ?", uuid, world, x, y, z);
    }

    // ─── Mülltruhen und Filter ──────────────────────────────────────────────────

    public void setTrashChest(String uuid, String world, int x, int y, int z, String server) {
        // REPLACE on the uuid key replaces the player's previous trash chest.
        update("REPLACE INTO asc_trash_chests (uuid, world, x, y, z, server) VALUES (?, ?, ?, ?, ?, ?)", uuid, world, x, y, z, server);
    }

    /** Die Mülltruhe des Spielers, wenn sie auf diesem Server steht oder keinem Server zugeordnet ist; sonst null. */
    public Map<String, Object> getTrashChest(String uuid, String serverName) {
        // For server "lobby", rows with server "lobby" or "" match, while a row with "survival"
        // yields null.
        List<Map<String, Object>> rows = query("SELECT uuid, world, x, y, z, server FROM asc_trash_chests"
                + " WHERE uuid = ? AND (server = ? OR server = '')", uuid, serverName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<Map<String, Object>> getAllTrashChests() {
        return query("SELECT uuid, world, x, y, z, server FROM asc_trash_chests");
    }

    public void removeTrashChest(String uuid) {
        update("DELETE FROM asc_trash_chests WHERE uuid = ?", uuid);
    }

    public List<String> getTrashItems(String uuid) {
        List<String> items = new ArrayList<>();
        // ORDER BY id returns the filter items in the order they were inserted.
        for (Map<String, Object> row : query("SELECT item FROM asc_trash_items WHERE uuid = ? ORDER BY id", uuid)) {
            items.add((String) row.get("item"));
        }
        return items;
    }

    /** Ersetzt die ganze Filterliste. */
    public void setTrashItems(String uuid, List<String> items) {
        // Clearing first and then inserting one row per element stores the list in its given
        // order, including any duplicates.
        removeAllTrashItems(uuid);
        for (String item : items) addTrashItem(uuid, item);
    }

    public void addTrashItem(String uuid, String item) {
        update("INSERT INTO asc_trash_items (uuid, item) VALUES (?, ?)", uuid, item);
    }

    public void removeAllTrashItems(String uuid) {
        update("DELETE FROM asc_trash_items WHERE uuid = ?", uuid);
    }

    // ─── Öffentlich ─────────────────────────────────────────────────────────────

    /** True, wenn eine Eingangs-, Ziel- oder Rest-Truhe an diesem Ort öffentlich ist. */
    public boolean isLocationPublic(String world, int x, int y, int z) {
        // The same condition is appended to all three SELECTs, so the parameters below repeat
        // world, x, y, z three times in that order.
        String where = " WHERE world = ? AND x = ? AND y = ? AND z = ? AND public = TRUE";
        // UNION merges the three tables; any row at all means at least one chest at the block is
        // public.
        return !query("SELECT 1 FROM asc_input_chests" + where + " UNION SELECT 1 FROM asc_target_chests" + where
                + " UNION SELECT 1 FROM asc_rest_chests" + where, world, x, y, z, world, x, y, z, world, x, y, z).isEmpty();
    }

    // ─── Serverübergreifende Transfers ──────────────────────────────────────────

    public void addTransfer(String uuid, String item, int amount, String targetWorld, String targetServer, String sourceServer) {
        // An empty targetServer lets `getPendingTransfers` on any server pick the transfer up.
        update("INSERT INTO asc_transfers (uuid, item, amount, target_world, target_server, source_server) VALUES (?, ?, ?, ?, ?, ?)",
                uuid, item, amount, targetWorld, targetServer, sourceServer);
    }

    /** Die offenen Transfers des Spielers für diesen Server oder für keinen bestimmten Server. */
    public List<Map<String, Object>> getPendingTransfers(String uuid, String serverName) {
        // ORDER BY id returns the oldest pending transfers first.
        return query("SELECT id, item, amount, target_world, target_server, source_server FROM asc_transfers"
                + " WHERE uuid = ? AND (target_server = ? OR target_server = '') ORDER BY id", uuid, serverName);
    }

    /**
     * The id comes from the id column of a `getPendingTransfers` row; it is BIGINT, hence long.
     */
    public void updateTransferAmount(long id, int amount) {
        update("UPDATE asc_transfers SET amount = ? WHERE id = ?", amount, id);
    }

    public void deleteTransfer(long id) {
        update("DELETE FROM asc_transfers WHERE id = ?", id);
    }

    // ─── Hilfsmethoden ──────────────────────────────────────────────────────────

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        // JDBC parameters are 1-based, so params[0] binds the first '?'. `setObject` lets the
        // driver choose the SQL type from the Java value.
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    /** Führt eine Abfrage aus; jede Zeile wird eine Map Spaltenname → Wert. Bei einem Fehler: leere Liste. */
    private List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Try-with-resources closes both the result set and the statement, even when reading
        // fails.
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                // `getColumnLabel` makes an alias such as next_slot the map key, and
                // `LinkedHashMap` keeps the SELECT's column order.
                for (int i = 1; i <= meta.getColumnCount(); i++) row.put(meta.getColumnLabel(i), rs.getObject(i));
                rows.add(row);
            }
        } catch (SQLException e) {
            // Rows read before the error stay in the returned list.
            LOGGER.warning("MySQL-Fehler bei \"" + sql + "\": " + e.getMessage());
        }
        return rows;
    }

    private void update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            // The affected-row count is discarded, so callers cannot tell whether anything
            // changed.
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.warning("MySQL-Fehler bei \"" + sql + "\": " + e.getMessage());
        }
    }
}
