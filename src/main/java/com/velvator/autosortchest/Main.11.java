package com.velvator.autosortchest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Main extends JavaPlugin implements Listener, CommandExecutor {

    private boolean serverCrosslink = true;
    private String serverName = "";
    private TrashChestManager trashChestManager;
    private FileConfiguration playerData;
    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;

    // ================================================================
    // MAIN-FUNKTION: Item-Verteilung an verschiedene Ziel- oder Restkisten
    // ================================================================
    private void distributeItemsForOwner(UUID ownerUUID, Player ownerPlayer, Inventory sourceInventory, String ownerNameOverride, Location sourceLocation, Map<String, List<Location>> targetChestMap, List<Location> restChestLocs) {
        boolean hasItems = false;
        // Stops before any owner lookup or storage query when the source holds only empty or air
        // slots.
        for (ItemStack item : sourceInventory.getContents()) { if (item != null && item.getType() != Material.AIR) { hasItems = true; break; } }
        if (!hasItems) return;

        String ownerName = "Unknown";
        // The owner name comes from the override first, then the online player, then the offline
        // record if that player has joined before. Otherwise it stays "Unknown", and signs are
        // matched against that name.
        if (ownerNameOverride != null && !ownerNameOverride.isEmpty()) ownerName = ownerNameOverride;
        else if (ownerPlayer != null) ownerName = ownerPlayer.getName();
        else { OfflinePlayer op = getServer().getOfflinePlayer(ownerUUID); if (op.hasPlayedBefore()) ownerName = op.getName(); }

        // A null rest list means the owner has no rest chests, so allRestChestsFull is false.
        List<Location> restChestLocations = restChestLocs != null ? restChestLocs : new ArrayList<>();
        // Prüfen ob ALLE Rest-Truhen bekannterweise voll sind
        boolean allRestChestsFull = !restChestLocations.isEmpty() &&
                restChestLocations.stream().allMatch(l -> l != null && isChestCachedFull(l));

        // Loops by slot index because every outcome writes back through setItem(slot, ...): the
        // slot is cleared, or set to the amount that did not fit.
        for (int slot = 0; slot < sourceInventory.getSize(); slot++) {
            ItemStack item = sourceInventory.getItem(slot);
            if (item == null || item.getType() == Material.AIR) continue;

            // ----------------------------------------------------------------
            // 1) LOKALE ZIEL-TRUHE (erste nicht volle)
            // ----------------------------------------------------------------
            List<Location> targetChestList = (targetChestMap != null) ? targetChestMap.getOrDefault(item.getType().name(), new ArrayList<>()) : Collections.singletonList(getTargetChestLocation(ownerUUID, item.getType()));
            // Picks the first listed target that the cache does not mark full. It stays null when
            // the list is empty or every entry is cached full, and that sends the item down the
            // trash, remote and rest path.
            Location targetChestLocation = null;
            for (Location loc : targetChestList) { if (loc != null && !isChestCachedFull(loc)) { targetChestLocation = loc; break; } }
            boolean isRestChest = false;
            boolean isCrosslink = false;
            boolean isTrashDest = false;
            Location activeRestChestLocation = null;
            // The first free rest chest is worked out once per slot, before routing. Every
            // fallback below reuses it.
            for (Location loc : restChestLocations) { if (loc != null && !isChestCachedFull(loc)) { activeRestChestLocation = loc; break; } }

            // ----------------------------------------------------------------
            // 2) MÜLL-TRUHE
            // ----------------------------------------------------------------
            if (targetChestLocation == null && trashChestManager != null) {
                // The trash chest is used only when no free local target exists. A trash-listed
                // item that has a target still goes to that target.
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
                // A remote lookup needs crosslink on, MySQL on, and a manager.
                if (serverCrosslink && mysqlEnabled && mysqlManager != null) {
                    Map<String, Object> raw = mysqlManager.getTargetChest(ownerUUID.toString(), item.getType().name());
                    if (raw != null && isRemoteChest(raw)) {
                        String targetServerName = getChestServer(raw);
                        isCrosslink = true;
                        // The transfer table is set up before every insert.
                        mysqlManager.setupTransferTable();
                        mysqlManager.addTransfer(ownerUUID.toString(), item.getType().name(), item.getAmount(), (String) raw.get("world"), targetServerName, serverName);
                        // The slot is cleared as soon as the transfer row is queued. From then on
                        // the database row is the only record of these items.
                        sourceInventory.setItem(slot, null);
                        if (isDebug()) getLogger().info("[CrossLink] " + item.getAmount() + "x " + item.getType().name() + " \u2192 Server:'" + (targetServerName.isEmpty() ? "?" : targetServerName) + "' Welt:'" + raw.get("world") + "' (Transfer-DB)");
                        continue;
                    }
                }
                if (!isCrosslink) {
                    // Wenn keine Ziel-Truhe gefunden wurde (weder lokal noch remote), aber alle Rest-Truhen voll sind,
                    // dann dieses Item nicht weiter verarbeiten
                    if (allRestChestsFull) {
                        // The warning points at the first configured target and needs a non-empty
                        // list. The item stays in the source.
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
                    // A free local rest chest comes before any remote rest chest.
                    if (activeRestChestLocation != null) {
                        targetChestLocation = activeRestChestLocation;
                        isRestChest = true;
                    } else if (serverCrosslink && mysqlEnabled && mysqlManager != null) {
                        // Rows on this server are skipped. The first remote rest chest takes the
                        // whole stack and nothing more is tried.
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
                // Looks for another free target in the same list, other than the one already
                // chosen.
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
                        // With no free rest chest the item stays in the source slot. Only the
                        // debounced warning is sent.
                        continue;
                    }
                    // Rest-Truhe verfügbar -> in die erste freie Rest-Truhe einsortieren statt Warnung
                    targetChestLocation = activeRestChestLocation;
                    isRestChest = true;
                } else targetChestLocation = nextSlot;
            }

            // Reaching here with null means no target, trash, rest or remote destination exists,
            // so the item stays where it is.
            if (targetChestLocation == null) continue;

            // The stored location no longer holds a chest, so its registration is dropped. A trash
            // location is never dropped this way.
            if (!(targetChestLocation.getBlock().getState() instanceof Chest)) {
                // Chat-Warnung an den Inhaber, dass die Ziel-Truhe verschwunden ist (debounced)
                if (!isTrashDest && ownerPlayer != null && canSendFullChestMessage(ownerUUID, item.getType())) {
                    ownerPlayer.sendMessage(getMessage("target-chest-missing").replace("%item%", isRestChest ? "Rest-Truhe" : item.getType().name()));
                }
                if (isTrashDest) {
                    continue;
                } else if (isRestChest) {
                    if (mysqlEnabled && mysqlManager != null) mysqlManager.removeRestChestByLocation(ownerUUID.toString(), targetChestLocation.getWorld().getName(), targetChestLocation.getBlockX(), targetChestLocation.getBlockY(), targetChestLocation.getBlockZ());
                    else {
                        String basePath = "players." + ownerUUID + ".rest-chests";
                        if (playerData.contains(basePath)) {
                            // Iterates a copy of the keys because a matching entry is deleted from
                            // this same section.
                            for (String slotKey : new ArrayList<>(playerData.getConfigurationSection(basePath).getKeys(false))) {
                                String rPath = basePath + "." + slotKey;
                                // A rest entry matches only if world and block x/y/z are all
                                // equal. Only the first match is removed.
                                if (targetChestLocation.getWorld().getName().equals(playerData.getString(rPath + ".world")) && targetChestLocation.getBlockX() == playerData.getInt(rPath + ".x") && targetChestLocation.getBlockY() == playerData.getInt(rPath + ".y") && targetChestLocation.getBlockZ() == playerData.getInt(rPath + ".z")) { playerData.set(rPath, null); break; }
                            }
                        }
                        // The single "rest-chest" key is cleared every time this runs, along with
                        // the numbered entries.
                        playerData.set("players." + ownerUUID + ".rest-chest", null); savePlayerData();
                    }
                    continue;
                }
                // A target registration is removed only in file storage. With MySQL on, the entry
                // is left as it is.
                if (!mysqlEnabled) { playerData.set("players." + ownerUUID + ".target-chests." + item.getType().name(), null); savePlayerData(); }
                continue;
            }

            Chest targetChest = (Chest) targetChestLocation.getBlock().getState();
            Inventory targetInventory = targetChest.getInventory();
            boolean isValidTarget = false;
            Block signBlock = null;

            // A trash chest skips the sign check. It was found through the trash manager for this
            // owner.
            if (isTrashDest) {
                // Müll-Truhe: keine Schild-Validierung nötig, Besitzer bereits bestätigt
                isValidTarget = true;
            } else {
                // Covers both halves of a double chest, so a sign on either half counts.
                List<Block> chestBlocks = getChestBlocks(targetChest);
                signSearch: for (Block b : chestBlocks) {
                    // Only the four horizontal neighbours are checked. Signs above or below the
                    // chest are never found.
                    for (Block face : new Block[]{b.getRelative(1, 0, 0), b.getRelative(-1, 0, 0), b.getRelative(0, 0, 1), b.getRelative(0, 0, -1)}) {
                        if (face.getState() instanceof Sign sign && isSignAttachedToChest(face, b)) {
                            String[] lines = sign.getLines();
                            String l0 = ChatColor.stripColor(lines[0] != null ? lines[0] : "");
                            String l1 = ChatColor.stripColor(lines[1] != null ? lines[1] : "");
                            String l3Clean = ChatColor.stripColor(lines[3] != null ? lines[3] : "");

                            // Clean-Format: Erst prüfen ob Truhe überhaupt ein Target/Rest-Schild hat
                            if (isCleanTargetSign(sign)) {
                                String signOwnerName = getCleanSignOwner(sign);
                                // Owner names are compared case-insensitively. A sign owned by
                                // "Unknown" is accepted for any owner.
                                if (signOwnerName.equalsIgnoreCase(ownerName) || signOwnerName.equalsIgnoreCase("Unknown")) {
                                    isValidTarget = true; signBlock = face; break signSearch;
                                }
                            } else if (isCleanRestSign(sign) && isRestChest) {
                                String signOwnerName = getCleanSignOwnerAny(sign);
                                if (signOwnerName.equalsIgnoreCase(ownerName) || signOwnerName.equalsIgnoreCase("Unknown")) {
                                    isValidTarget = true; signBlock = face; break signSearch;
                                }
                            } else {
                                // Older format: line 0 "[asc]", line 1 the type, line 3 the owner
                                // with any "[Public]" tag removed.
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

            // If no sign validates, the item goes to the free rest chest instead. signBlock stays
            // null there, so no sign is recoloured.
            if (!isValidTarget) {
                // Wenn die Ziel-Truhe nicht gültig ist, versuche stattdessen eine Rest-Truhe zu verwenden
                if (!allRestChestsFull && activeRestChestLocation != null) {
                    targetChestLocation = activeRestChestLocation;
                    isRestChest = true;
                    if (targetChestLocation.getBlock().getState() instanceof Chest) {
                        Chest restChest = (Chest) targetChestLocation.getBlock().getState();
                        targetInventory = restChest.getInventory();
                        // Rest-Truhe ist jetzt das aktive Ziel -> weiter mit Einsortieren unten
                    } else {
                        continue; // Rest-Truhe ist keine Truhe mehr -> nächstes Item
                    }
                } else {
                    // Keine gültige Rest-Truhe verfügbar -> Item bleibt liegen
                    continue;
                }
            }

            // Works on a clone, so item keeps its original amount for the leftover handling below.
            ItemStack itemToTransfer = item.clone();
            Map<Integer, ItemStack> leftover = targetInventory.addItem(itemToTransfer);
            // Any leftover means the chest filled up partway through, so part of the stack may
            // already have moved.
            boolean isFull = !leftover.isEmpty();

            // Wenn Ziel-Truhe voll: Cache aktualisieren + Debounced Spieler-Nachricht
            if (isFull) {
                // Marking the chest full in the cache makes later slots skip it without touching
                // the block.
                markChestFull(targetChestLocation);
                // The full-chest message is only for real target chests, never for rest or trash
                // chests.
                if (!isRestChest && !isTrashDest && ownerPlayer != null && canSendFullChestMessage(ownerUUID, item.getType())) {
                    ownerPlayer.sendMessage(getMessage("target-chest-full")
                            .replace("%item%", item.getType().name())
                            .replace("%x%", String.valueOf(targetChestLocation.getBlockX()))
                            .replace("%y%", String.valueOf(targetChestLocation.getBlockY()))
                            .replace("%z%", String.valueOf(targetChestLocation.getBlockZ())));
                }
            }

            if (signBlock != null) {
                Sign sign = (Sign) signBlock.getState();
                String[] lines = sign.getLines();
                String l0 = ChatColor.stripColor(lines[0] != null ? lines[0] : "");
                String l1 = ChatColor.stripColor(lines[1] != null ? lines[1] : "");
                String l2 = ChatColor.stripColor(lines[2] != null ? lines[2] : "");
                // Line 3 keeps its raw colours. Lines 0 to 2 are recoloured, using the "full"
                // scheme while the chest is full.
                String l3Raw = lines[3] != null ? lines[3] : "";
                if (isCleanTargetSign(sign)) {
                    String cleanOwner = getCleanSignOwner(sign);
                    boolean cleanPublic = isChestPublic(sign);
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

            // The whole stack fit, so the source slot is emptied.
            if (!isFull) { sourceInventory.setItem(slot, null); spawnTransferParticles(null, targetChestLocation); }
            else if (!isRestChest) {
                // Ziel-Truhe voll -> verbliebenes Item in nächste freie Ziel-Truhe
                ItemStack remaining = leftover.isEmpty() ? null : leftover.get(0).clone();
                boolean placed = (remaining == null);
                if (!placed) {
                    Location fullLoc = targetChestLocation;
                    for (Location loc : targetChestList) {
                        if (loc == null || isChestCachedFull(loc) || loc.equals(fullLoc)) continue;
                        if (!(loc.getBlock().getState() instanceof Chest)) continue;
                        Chest nextChest = (Chest) loc.getBlock().getState();
                        Map<Integer, ItemStack> leftover2 = nextChest.getInventory().addItem(remaining.clone());
                        if (leftover2.isEmpty()) { sourceInventory.setItem(slot, null); spawnTransferParticles(null, loc); placed = true; break; }
                        // A partly filled chest is cached as full, and the remaining amount
                        // shrinks before the next target is tried.
                        markChestFull(loc); remaining = leftover2.get(0).clone();
                    }
                }
                if (!placed) {
                    // The rest chest is the last stop. Whatever still does not fit stays in the
                    // source slot with that leftover amount.
                    if (activeRestChestLocation != null && activeRestChestLocation.getBlock().getState() instanceof Chest) {
                        Chest restChest = (Chest) activeRestChestLocation.getBlock().getState();
                        Map<Integer, ItemStack> leftover3 = restChest.getInventory().addItem(remaining.clone());
                        if (leftover3.isEmpty()) { sourceInventory.setItem(slot, null); spawnTransferParticles(null, activeRestChestLocation); }
                        else { markChestFull(activeRestChestLocation); item.setAmount(leftover3.get(0).getAmount()); sourceInventory.setItem(slot, item); }
                    } else {
                        if (ownerPlayer != null && canSendFullChestMessage(ownerUUID, item.getType())) { String message = getMessage("target-chest-full").replace("%item%", item.getType().name()).replace("%x%", String.valueOf(targetChestLocation.getBlockX())).replace("%y%", String.valueOf(targetChestLocation.getBlockY())).replace("%z%", String.valueOf(targetChestLocation.getBlockZ())); ownerPlayer.sendMessage(message); }
                        // The source slot keeps only the amount that no chest accepted.
                        item.setAmount(remaining.getAmount()); sourceInventory.setItem(slot, item);
                    }
                }
            }

            // A full rest chest hands its leftover to at most one more free rest chest.
            if (isFull && isRestChest) {
                Location nextRestLoc = null;
                for (Location loc : restChestLocations) { if (loc != null && !isChestCachedFull(loc) && !loc.equals(targetChestLocation)) { nextRestLoc = loc; break; } }
                if (nextRestLoc != null && nextRestLoc.getBlock().getState() instanceof Chest) {
                    Chest nextRestChest = (Chest) nextRestLoc.getBlock().getState();
                    Map<Integer, ItemStack> leftover2 = nextRestChest.getInventory().addItem(leftover.isEmpty() ? new ItemStack(item.getType(), 0) : leftover.get(0).clone());
                    if (leftover2.isEmpty()) { sourceInventory.setItem(slot, null); spawnTransferParticles(null, nextRestLoc); }
                    else { markChestFull(nextRestLoc); item.setAmount(leftover2.get(0).getAmount()); sourceInventory.setItem(slot, item); }
                } else {
                    if (ownerPlayer != null && canSendFullChestMessage(ownerUUID, item.getType())) { String message = getMessage("target-chest-full").replace("%item%", item.getType().name()).replace("%x%", String.valueOf(targetChestLocation.getBlockX())).replace("%y%", String.valueOf(targetChestLocation.getBlockY())).replace("%z%", String.valueOf(targetChestLocation.getBlockZ())); ownerPlayer.sendMessage(message); }
                    // The source slot is set back to the leftover amount of the same item type.
                    for (ItemStack leftoverItem : leftover.values()) { if (leftoverItem != null && leftoverItem.getType() == item.getType()) { item.setAmount(leftoverItem.getAmount()); sourceInventory.setItem(slot, item); break; } }
                }
            }
        }
    }

    /**
     * Moves already cancelled by other listeners are not looked at.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        Inventory destination = event.getDestination();
        InventoryHolder holder = destination.getHolder();
        // Only moves into single or double chests are handled.
        if (!(holder instanceof Chest) && !(holder instanceof DoubleChest)) return;
        Chest destChest = holder instanceof Chest ? (Chest) holder : null;
        List<Block> blocksToScan = new ArrayList<>();
        // Both halves of a double chest are scanned for signs.
        if (holder instanceof DoubleChest dc) {
            if (dc.getLeftSide() instanceof Chest)  blocksToScan.add(((Chest) dc.getLeftSide()).getBlock());
            if (dc.getRightSide() instanceof Chest) blocksToScan.add(((Chest) dc.getRightSide()).getBlock());
        } else if (holder instanceof Chest) blocksToScan.add(destChest.getBlock());
        // Müll-Truhe prüfen
        Location destLocation = !blocksToScan.isEmpty() ? blocksToScan.get(0).getLocation() : (destChest != null ? destChest.getLocation() : null);
        // A trash chest is recognised by the location of its first scanned block.
        if (destLocation != null) {
            UUID trashOwnerUUID = trashChestManager.getTrashChestOwner(destLocation);
            if (trashOwnerUUID != null) {
                // Runs one tick later so the moved item is already in the chest. The chest state
                // is read fresh at that point.
                new BukkitRunnable() {
                    @Override public void run() {
                        if (destLocation.getBlock().getState() instanceof Chest fresh) { trashChestManager.processTrashChestInventory(trashOwnerUUID, fresh.getInventory()); }
                    }
                }.runTaskLater(this, 1L);
                // Moves into a trash chest are never cancelled, and no sign checks follow.
                return;
            }
        }
        UUID ownerUUID = null; String ownerName = null; boolean isInputChest = false;
        for (Block b : blocksToScan) {
            for (Block face : new Block[]{b.getRelative(1, 0, 0), b.getRelative(-1, 0, 0), b.getRelative(0, 0, 1), b.getRelative(0, 0, -1)}) {
                if (face.getState() instanceof Sign sign && isSignAttachedToChest(face, b)) {
                    String[] lines = sign.getLines();
                    String l0 = ChatColor.stripColor(lines[0] != null ? lines[0] : "");
                    String l1 = ChatColor.stripColor(lines[1] != null ? lines[1] : "");
                    // Hoppers and similar blocks may not feed rest or input chests. The move is
                    // cancelled at the first matching sign.
                    if ((l0.equalsIgnoreCase("[asc]") && l1.equalsIgnoreCase("rest")) || isCleanRestSign(sign)) { event.setCancelled(true); return; }
                    if ((l0.equalsIgnoreCase("[asc]") && l1.equalsIgnoreCase("input")) || isCleanInputSign(sign)) { event.setCancelled(true); return; }
                }
            }
        }
    }
}
