package com.velvator.autosortchest;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Main extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Crosslink is on by default. Incoming transfers also need serverName to be set.
     */
    private boolean serverCrosslink = true;
    private String serverName = "";

    private FileConfiguration playerData;

    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;

    /**
     * Incoming cross-server transfers are handled in three phases. Database reads happen off the
     * main thread, inventories are filled on the main thread, and each transfer row is updated or
     * deleted off the main thread again. An empty server name disables all of this, because the
     * query could not tell which rows are meant for this server.
     */
    private void processIncomingTransfers() {
        if (!mysqlEnabled || mysqlManager == null || serverName.isEmpty()) return;
        final String currentServerName = serverName;
        new BukkitRunnable() {
            @Override public void run() {
                // Async: alle Transfers und Chest-Daten laden
                // Struktur: List({ownerUUID, ownerName, transfers, targetChestRaws, restChestRaws})
                final List<Object[]> workItems = new ArrayList<>();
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
                        String ownerName = op.getName() != null ? op.getName() : uuidString;
                        workItems.add(new Object[]{ownerUUID, ownerName, transfers, targetChestRaws, restChestRaws});
                    }
                } catch (Exception e) {
                    getLogger().warning("[CrossLink] DB-Fehler in processIncomingTransfers: " + e.getMessage());
                    return;
                }
                // When no work was collected, no main-thread task is scheduled.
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
                                // Remote chests and chests in worlds not loaded here are skipped,
                                // because no Location can be built for them.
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
                                long transferId = (long) transfer.get("id");
                                Material mat = Material.matchMaterial(itemName);
                                // An item name that matches no material can never be delivered, so
                                // its row is deleted and those items are dropped.
                                if (mat == null) {
                                    final long tid = transferId;
                                    new BukkitRunnable() { @Override public void run() { mysqlManager.deleteTransfer(tid); } }.runTaskAsynchronously(Main.this);
                                    continue;
                                }
                                // Target chests are keyed by the exact "item" string from the
                                // database, so the transfer's item name must be spelled the same
                                // way.
                                List<Location> targetLocs2 = localTargets.getOrDefault(itemName, new ArrayList<>());
                                Location targetLoc = null;
                                for (Location l : targetLocs2) {
                                    if (l == null || isChestCachedFull(l)) continue;
                                    targetLoc = l; break;
                                }
                                if (targetLoc == null) {
                                    for (Location restLoc : localRestChests) {
                                        if (restLoc == null || isChestCachedFull(restLoc)) continue;
                                        targetLoc = restLoc; break;
                                    }
                                }
                                // If no free local chest is found, the transfer stays pending in
                                // the database.
                                if (targetLoc == null || !(targetLoc.getBlock().getState() instanceof Chest)) continue;

                                Chest targetChest = (Chest) targetLoc.getBlock().getState();
                                Map<Integer, ItemStack> leftover = targetChest.getInventory().addItem(new ItemStack(mat, amount));
                                // A single stack is added, so any leftover sits under key 0. For
                                // example, amount 64 with 10 left over gives 54 transferred and 10
                                // remaining.
                                int transferred = amount - (leftover.isEmpty() ? 0 : leftover.get(0).getAmount());
                                // When nothing fits, the row stays unchanged and is retried on the
                                // next run. This path never marks the chest as full.
                                if (transferred > 0) {
                                    spawnTransferParticles(null, targetLoc);
                                    if (isDebug()) getLogger().info("[CrossLink<-" + currentServerName + "] " + transferred + "x " + itemName + " fuer " + ownerName + " angekommen.");
                                    final long tid = transferId;
                                    final int remaining = leftover.isEmpty() ? 0 : leftover.get(0).getAmount();
                                    // Async: DB updaten
                                    new BukkitRunnable() {
                                        @Override public void run() {
                                            // A fully delivered transfer is deleted. A partial one
                                            // keeps only the undelivered remainder, so items are
                                            // not delivered twice.
                                            if (remaining == 0) mysqlManager.deleteTransfer(tid);
                                            else mysqlManager.updateTransferAmount(tid, remaining);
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
     * The list of owners comes from the asc_players table when MySQL is on, and from the "players"
     * section of the player data file otherwise. The actual moving always runs on the main thread.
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
                    // Inventories are only touched on the main thread, so the UUID list is handed
                    // back to it.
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
     * For each owner, this moves stacks out of rest chests into that owner's target chest for the
     * same material. A target only counts if it has an attached sign that names the owner.
     */
    private void resortRestChestsForPlayers(List<UUID> playerUUIDs) {
        for (UUID ownerUUID : playerUUIDs) {
            // Rest-Chests via getRestChestLocations
            List<Location> restLocs = getRestChestLocations(ownerUUID);
            // Owners without rest chests or without target chests have nothing to move.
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
            if (targetMap.isEmpty()) continue;

            // Sign owners are compared case-insensitively against this name. "Unknown" only
            // matches a sign that literally says so.
            String ownerName = "Unknown";
            org.bukkit.OfflinePlayer op = Bukkit.getOfflinePlayer(ownerUUID);
            if (op.getName() != null) ownerName = op.getName();
            final String finalOwnerName = ownerName;

            for (Location restLoc : restLocs) {
                if (restLoc == null || isWorldBlacklisted(restLoc.getWorld())) continue;
                if (!(restLoc.getBlock().getState() instanceof Chest)) continue;
                Chest restChest = (Chest) restLoc.getBlock().getState();
                Inventory restInv = restChest.getInventory();
                boolean anyMoved = false;

                for (int slot = 0; slot < restInv.getSize(); slot++) {
                    ItemStack item = restInv.getItem(slot);
                    if (item == null || item.getType() == Material.AIR) continue;
                    // The key is the material's enum name, such as "STONE", so stored item keys
                    // must use the same form.
                    List<Location> targets = targetMap.getOrDefault(item.getType().name(), new ArrayList<>());
                    Location targetLoc = null;
                    // Only the first target not cached as full is tried. If that chest is gone or
                    // fails the sign check, the slot stays where it is until the next run.
                    for (Location t : targets) { if (t != null && !isChestCachedFull(t)) { targetLoc = t; break; } }
                    if (targetLoc == null) continue;
                    if (!(targetLoc.getBlock().getState() instanceof Chest)) continue;
                    Chest targetChest = (Chest) targetLoc.getBlock().getState();

                    boolean validTarget = false;
                    for (Block b : getChestBlocks(targetChest)) {
                        // The four horizontal neighbours of every chest block are checked, so a
                        // sign on either half of a double chest is found.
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
                                // On the older sign format, line 3 holds the owner with an
                                // optional "[Public]" marker, which is removed before comparing.
                                sOwner = l3.replace("[Public]", "").replace("[public]", "").trim();
                            }
                            if (sOwner.equalsIgnoreCase(finalOwnerName)) { validTarget = true; break; }
                        }
                        if (validTarget) break;
                    }
                    if (!validTarget) continue;

                    // A clone is added so that the rest slot keeps its stack until the outcome is
                    // known.
                    Map<Integer, ItemStack> leftover = targetChest.getInventory().addItem(item.clone());
                    boolean full = !leftover.isEmpty();
                    if (full) {
                        markChestFull(targetLoc);
                        // For example, a stack of 64 with 20 left over moves 44 items and leaves
                        // 20 in the rest slot. Any leftover marks the target as full.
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
                                // Line 3, which holds the owner, is written back without
                                // recolouring.
                                ts.setLine(3, ts.getLine(3) != null ? ts.getLine(3) : "");
                                ts.update();
                            }
                        }
                    }
                }
                if (anyMoved && isDebug()) getLogger().info("[ResortRest] Rest-Truhe von " + finalOwnerName + " bei " + restLoc.getBlockX() + "," + restLoc.getBlockY() + "," + restLoc.getBlockZ() + " nachsortiert.");
            }
        }
    }

    /**
     * With MySQL, the player and chest reads run off the main thread and the chest checks run on
     * it afterwards. With the YAML file, everything runs synchronously here.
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
                                // With crosslink on, a chest tagged with a different server is
                                // ignored. If either server name is empty, the chest is not
                                // filtered out.
                                if (crosslink) { String cs = (String) c.getOrDefault("server", ""); if (!srvName.isEmpty() && !cs.isEmpty() && !cs.equals(srvName)) { return false; } }
                                return Bukkit.getWorld((String) c.get("world")) != null;
                            });
                            List<Map<String, Object>> preTargets = anyLocal ? mysqlManager.getTargetChests(uuidString) : new ArrayList<>();
                            List<Map<String, Object>> preRests   = anyLocal ? mysqlManager.getRestChests(uuidString)   : new ArrayList<>();
                            for (Map<String, Object> chest : chests) {
                                if (crosslink) { String chestServer = (String) chest.getOrDefault("server", ""); if (!srvName.isEmpty() && !chestServer.isEmpty() && !chestServer.equals(srvName)) { continue; } }
                                String worldName = (String) chest.get("world");
                                // This is only a snapshot. The world is looked up again on the
                                // main thread, because it may have been unloaded in between.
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
                                    // The precomputed maps are passed along so that the main
                                    // thread needs no database reads for this chest.
                                    checkSingleInputChest(ownerUUID, loc, (String) chest.get("chest_id"), false, targetLocs, restLocs);
                                } else if (crosslink) {
                                    checkRemoteInputChest(ownerUUID, chest);
                                }
                            }
                        }
                    }.runTask(Main.this);
                }
            }.runTaskAsynchronously(this);
            // This return keeps the YAML path from also running when MySQL is active.
            return;
        }
        if (playerData == null || playerData.getConfigurationSection("players") == null) return;
        for (String uuidString : playerData.getConfigurationSection("players").getKeys(false)) {
            UUID ownerUUID;
            try { ownerUUID = UUID.fromString(uuidString); } catch (IllegalArgumentException e) { continue; }
            String inputListPath = "players." + uuidString + ".input-chests";
            String oldInputPath  = "players." + uuidString + ".input-chest";
            List<String> chestsToCheck = new ArrayList<>();
            // The "input-chests" section takes precedence. The older single "input-chest" entry is
            // only checked when that section is missing, and its result is ignored.
            if (playerData.contains(inputListPath)) {
                chestsToCheck.addAll(playerData.getConfigurationSection(inputListPath).getKeys(false));
            } else if (playerData.contains(oldInputPath)) {
                Location loc = getLocationFromPath(oldInputPath);
                if (loc != null) checkSingleInputChest(ownerUUID, loc, "legacy", false);
                continue;
            }
            if (chestsToCheck.isEmpty()) continue;
            for (String chestId : chestsToCheck) {
                String path = inputListPath + "." + chestId;
                Location loc = getLocationFromPath(path);
                // An entry whose location cannot be read is removed from the player data without
                // an immediate save.
                if (loc == null) { playerData.set(path, null); continue; }
                boolean stillValid = checkSingleInputChest(ownerUUID, loc, chestId, false);
                // An input chest that is no longer valid is removed and saved right away. That
                // means one save for each removed chest.
                if (!stillValid) { playerData.set(path, null); savePlayerData(); }
            }
        }
    }

}
