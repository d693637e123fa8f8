/*
 * Exercises the plug-in's MySQL storage end to end against a local test database: each test
 * enables the plug-in with the settings from mysql(), drives players, signs and the server clock,
 * then reads the asc_ tables directly over JDBC to check what the plug-in wrote. emptyTables drops
 * every asc_ table before each test, so the plug-in must recreate them on enable for the queries
 * to find anything. column is the shared read helper. Tests that call restart keep the same plugin
 * folder, which is how YAML imports, exports and transfers between servers are checked.
 */
package com.velvator.autosortchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** MySQL storage against the MariaDB of this machine (localhost:3306, root, database test). */
class MySqlTest extends StandInTest {
    /**
     * Used only for the tests' own reads, so it must name the same database as the mysql.*
     * settings in mysql(). The two driver options let the login work without TLS by fetching the
     * server's public key.
     */
    static final String URL = "jdbc:mysql://localhost:3306/test?allowPublicKeyRetrieval=true&useSSL=false";

    /** The mysql.* settings of the test database, followed by the given ones. */
    static Object[] mysql(Object... more) {
        // Returns a flat key, value, key, value array for enable. The extra pairs come after the
        // defaults, and enable sets pairs in order, so a later pair overrides an earlier one with
        // the same key. For example, mysql("mysql.port", 1) ends with the port set to 1.
        return Stream.concat(Stream.of("mysql.enabled", true, "mysql.host", "localhost", "mysql.port", 3306,
                "mysql.database", "test", "mysql.user", "root", "mysql.password", ""), Stream.of(more)).toArray();
    }

    @BeforeEach
    void emptyTables() throws Exception {
        // Drops the tables instead of deleting their rows, so neither the schema nor the data of
        // an earlier test can leak in.
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement st = c.createStatement()) {
            List<String> tables = new ArrayList<>();
            // In LIKE an underscore matches any single character, so it is escaped. The doubled
            // backslash is Java's escape for the single backslash that SQL sees.
            try (ResultSet rs = st.executeQuery("SHOW TABLES LIKE 'asc\\_%'")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            // Names are collected first and dropped only after the result set is closed, because
            // running another statement on st would close a result set that is still open.
            for (String table : tables) st.executeUpdate("DROP TABLE " + table);
        }
    }

    /** The first column of each row the query returns. */
    static List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        // Opens its own connection for each call and reads every column as a string. Numbers
        // therefore come back as text such as "3", and a boolean column comes back as "1".
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) values.add(rs.getString(1));
        }
        return values;
    }

    @Test
    void chestsLiveInMySqlAndSortingTogglesAndBreakingUseThem() throws Exception {
        enable(mysql());
        // True here means the connection succeeded. The port-1 test below shows the case where
        // MySQL ends up disabled.
        assertTrue(plugin.isMysqlEnabled());
        Player alex = server.join("Alex");
        Player bob = server.join("Bob");
        Block diamonds = target(alex, 0, 0, Material.DIAMOND);
        Block rest = marked(alex, 3, 0, "rest");
        Block trash = marked(alex, 6, 0, "trash");
        TrashTest.addToFilter(alex, trash, new ItemStack(Material.ROTTEN_FLESH));
        Block input = marked(alex, 9, 0, "input");
        String uuid = alex.getUniqueId().toString();

        // CONCAT packs item, slot and x into one string per row. The first target chest for an
        // item gets slot 0.
        assertEquals(List.of("DIAMOND:0:0"), column("SELECT CONCAT(item, ':', slot, ':', x) FROM asc_target_chests"));
        assertEquals(List.of("3"), column("SELECT x FROM asc_rest_chests"));
        // Trash chests are kept per player, so the row is looked up by Alex's uuid.
        assertEquals(List.of("6"), column("SELECT x FROM asc_trash_chests WHERE uuid = '" + uuid + "'"));
        // The one filter item added through the GUI becomes exactly one row.
        assertEquals(1, column("SELECT item FROM asc_trash_items").size());
        assertEquals(List.of("9"), column("SELECT x FROM asc_input_chests"));
        // With MySQL on, nothing is kept under players in the YAML player data.
        assertTrue(plugin.getPlayerData().getConfigurationSection("players").getKeys(false).isEmpty());

        inventory(input).addItem(new ItemStack(Material.DIAMOND, 4), new ItemStack(Material.DIRT, 2),
                new ItemStack(Material.ROTTEN_FLESH, 3));
        // Ticks so that the sort timer has run before counting. Diamonds go to their target, dirt
        // has no target and goes to rest, and rotten flesh is in the trash filter and goes to
        // trash.
        server.tick(22);
        assertEquals(4, count(inventory(diamonds), Material.DIAMOND));
        assertEquals(2, count(inventory(rest), Material.DIRT));
        assertEquals(3, count(inventory(trash), Material.ROTTEN_FLESH));

        alex.setSneaking(true);
        // A sneaking right-click on the input sign makes the chest public, stored as 1 in the
        // public column.
        alex.rightClick(sign(input));
        assertEquals(List.of("1"), column("SELECT public FROM asc_input_chests"));
        server.tick(7);
        // Bob is not the owner, yet he can open the input chest because it is now public.
        bob.rightClick(input);
        assertEquals(inventory(input), bob.getOpenInventory().getTopInventory());

        // Input, rest and trash chests are removed by breaking their signs, and the target chest
        // by breaking the chest itself. Afterwards every table is empty, including the filter
        // items of the removed trash chest.
        assertTrue(alex.breakBlock(sign(input)));
        assertTrue(alex.breakBlock(diamonds));
        assertTrue(alex.breakBlock(sign(rest)));
        assertTrue(alex.breakBlock(sign(trash)));
        // The third argument of assertEquals puts the table name into the failure message.
        for (String table : List.of("asc_input_chests", "asc_target_chests", "asc_rest_chests", "asc_trash_chests", "asc_trash_items")) {
            assertEquals(List.of(), column("SELECT uuid FROM " + table), table);
        }
    }

    @Test
    void givingATargetChestAnotherItemKeepsTheOtherChestsOfTheOldItem() throws Exception {
        // Allows two target chests per item, so that a second STONE chest can exist.
        enable(mysql("chest_limits.default.target_per_item", 2));
        Player alex = server.join("Alex");
        Block first = target(alex, 0, 0, Material.STONE);
        target(alex, 3, 0, Material.STONE);
        server.tick(7);
        hold(alex, Material.DIRT);
        // Right-clicking with DIRT reassigns only the first chest. The second chest still serves
        // STONE, so the rows are DIRT at x 0 and STONE at x 3.
        alex.rightClick(sign(first));
        assertEquals(List.of("DIRT:0", "STONE:3"), column("SELECT CONCAT(item, ':', x) FROM asc_target_chests ORDER BY item"));
    }

    @Test
    void aServerThatDoesNotAnswerFallsBackToYaml() throws Exception {
        // Nothing answers on port 1, so the plug-in turns MySQL off and stores chests in
        // players.yml instead.
        enable(mysql("mysql.port", 1));
        assertFalse(plugin.isMysqlEnabled());
        Player alex = server.join("Alex");
        marked(alex, 0, 0, "input");
        assertTrue(plugin.getPlayerData().contains("players." + alex.getUniqueId() + ".input-chests"));
    }

    @Test
    void firstStartCopiesPlayersYamlOnceAndImportCopiesItOnRequest() throws Exception {
        // Starts without MySQL, so the chests are first written to players.yml.
        enable();
        Player alex = server.join("Alex");
        marked(alex, 0, 0, "input");
        target(alex, 3, 0, Material.DIAMOND);
        marked(alex, 6, 0, "rest");
        // Import is refused while MySQL is off. The section sign at the start of the message is
        // the colour code.
        server.dispatchCommand(server.getConsoleSender(), "asc import");
        assertTrue(server.getConsoleSender().getMessages().contains(
                "\u00A7cMySQL ist nicht aktiviert! Aktiviere MySQL in der config.yml zuerst."));

        // On the first start with MySQL, the YAML data is copied into the empty tables.
        restart(mysql());
        assertEquals(List.of(alex.getUniqueId().toString()), column("SELECT uuid FROM asc_players"));
        assertEquals(List.of("0"), column("SELECT x FROM asc_input_chests"));
        assertEquals(List.of("DIAMOND"), column("SELECT item FROM asc_target_chests"));
        assertEquals(List.of("6"), column("SELECT x FROM asc_rest_chests"));

        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement st = c.createStatement()) {
            // Removes a row directly. After the next restart the row is still gone, which shows
            // that the automatic copy happens only on the first start.
            st.executeUpdate("DELETE FROM asc_input_chests");
        }
        restart(mysql());
        assertEquals(List.of(), column("SELECT x FROM asc_input_chests"));

        // An explicit import copies players.yml again. The ticks let the import finish before the
        // table is read.
        server.dispatchCommand(server.getConsoleSender(), "asc import");
        server.tick(2);
        assertEquals(List.of("0"), column("SELECT x FROM asc_input_chests"));
        // stripped removes colour codes so that the report compares as plain text. The second
        // argument of assertTrue prints the whole report when the check fails.
        List<String> report = CommandTest.stripped(server.getConsoleSender().getMessages());
        assertTrue(report.containsAll(List.of("Import erfolgreich abgeschlossen!", "  Spieler:        1",
                "  Eingangstruhen: 1", "  Zieltruhen:     1", "  Rest-Truhen:    1")), report.toString());
    }

    @Test
    void exportWritesMySqlBackToPlayersYamlWithABackup() throws Exception {
        enable();
        Player alex = server.join("Alex");
        marked(alex, 0, 0, "input");
        // The input chest was written to YAML before this restart. The chests made afterwards
        // exist only in MySQL.
        restart(mysql("chest_limits.default.target_per_item", 2));
        alex = server.join("Alex");
        target(alex, 3, 0, Material.DIAMOND);
        marked(alex, 6, 0, "rest");
        target(alex, 9, 0, Material.DIAMOND);
        // A snapshot of players.yml before the export, compared with the backup at the end.
        String before = java.nio.file.Files.readString(dataFile("players.yml").toPath());

        // Alex lacks the permission for export, while the console is allowed to run it.
        alex.performCommand("asc export");
        assertTrue(received(alex, "no-permission"));
        server.dispatchCommand(server.getConsoleSender(), "asc export");
        server.tick(2);
        List<String> report = CommandTest.stripped(server.getConsoleSender().getMessages());
        assertTrue(report.containsAll(List.of("Export erfolgreich abgeschlossen!", "  Spieler:        1")), report.toString());
        String base = "players." + alex.getUniqueId();
        // The two DIAMOND targets become entries 0 and 1, in the order they were made.
        assertEquals(3, players().getInt(base + ".target-chests.DIAMOND.0.x"));
        assertEquals(9, players().getInt(base + ".target-chests.DIAMOND.1.x"));
        assertEquals(6, players().getInt(base + ".rest-chests.0.x"));
        // Both the file on disk and the plug-in's in-memory player data now hold the single input
        // chest.
        assertEquals(1, players().getConfigurationSection(base + ".input-chests").getKeys(false).size());
        assertEquals(1, plugin.getPlayerData().getConfigurationSection(base + ".input-chests").getKeys(false).size());
        // The export leaves exactly one backup, and its content equals the file as it was before
        // the export.
        java.io.File[] backups = dataFile("").listFiles((dir, name) -> name.startsWith("players_backup_"));
        assertEquals(1, backups.length);
        assertEquals(before, java.nio.file.Files.readString(backups[0].toPath()));
    }

    @Test
    void itemsForATargetOnAnotherServerTravelThroughTheTransferTable() throws Exception {
        // server_name tells apart the servers that share one database.
        enable(mysql("server_name", "b"));
        Player alex = server.join("Alex");
        target(alex, 0, 0, Material.DIAMOND);
        server.tick(21);
        // After the ticks, server b has registered itself in asc_servers.
        assertEquals(List.of("b"), column("SELECT server_name FROM asc_servers"));

        // On server a, Alex has only an input chest, and the DIAMOND target exists only on b. The
        // 100 diamonds therefore leave the input and are queued in asc_transfers as stacks of 64
        // and 36, addressed to b from a.
        restart(mysql("server_name", "a"));
        alex = server.join("Alex");
        Block input = marked(alex, 9, 0, "input");
        inventory(input).addItem(new ItemStack(Material.DIAMOND, 100));
        server.tick(22);
        assertEquals(0, count(inventory(input), Material.DIAMOND));
        assertEquals(List.of("DIAMOND:64:b:a", "DIAMOND:36:b:a"),
                column("SELECT CONCAT(item, ':', amount, ':', target_server, ':', source_server) FROM asc_transfers ORDER BY id"));
        assertEquals(List.of("a", "b"), column("SELECT server_name FROM asc_servers ORDER BY server_name"));

        // Back on b, 26 stacks of stone plus 40 diamonds leave the 27-slot target with room for
        // only 24 more diamonds.
        restart(mysql("server_name", "b"));
        Block diamonds = chest(0, 0);
        for (int i = 0; i < 26; i++) inventory(diamonds).addItem(new ItemStack(Material.STONE, 64));
        inventory(diamonds).addItem(new ItemStack(Material.DIAMOND, 40));
        Block rest = marked(server.join("Alex"), 3, 0, "rest");
        // Of the queued diamonds, 24 fill the target to 64 and 36 reach the new rest chest. One
        // row with 40 is left over, and the next run moves it to rest (36 + 40 = 76), which
        // empties the table.
        server.tick(23);
        assertEquals(64, count(inventory(diamonds), Material.DIAMOND));
        assertEquals(36, count(inventory(rest), Material.DIAMOND));
        assertEquals(List.of("40"), column("SELECT amount FROM asc_transfers ORDER BY id"));
        server.tick(20);
        assertEquals(76, count(inventory(rest), Material.DIAMOND));
        assertEquals(List.of(), column("SELECT id FROM asc_transfers"));
    }
}
