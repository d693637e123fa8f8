package com.velvator.autosortchest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener, CommandExecutor {

    // TrashChestManager: Trash/Filter-Operationen
    private TrashChestManager trashChestManager;
    private FileConfiguration playerData;
    // MySQL Support
    private MySQLManager mysqlManager;
    private boolean mysqlEnabled;
    private boolean chestLimitsEnabled = true; // true = Limits aktiv, false = aus

    // ============= SIGN INTERACT COOLDOWN =============
    // Letzter Klick-Zeitpunkt pro Spieler+Schild-Block
    private final Map<String, Long> signInteractCooldown = new HashMap<>();

    // ============= PLAYER INTERACT LOGIC =============
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Alle nicht-RIGHT_CLICK_BLOCK Aktionen ignorieren
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();
        Block clickedBlock = event.getClickedBlock();
        ItemStack itemInHand = event.getItem();

        if (clickedBlock == null) return;

        // Sneak-Klick auf ASC-Schild -> Interaktion sofort blockieren
        if (player.isSneaking()) {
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

            if (isAscSign) {
                // Schild-Cooldown (300 ms pro Spieler+Block)
                String cooldownKey = player.getUniqueId() + ":" + clickedBlock.getX()
                        + ":" + clickedBlock.getY() + ":" + clickedBlock.getZ();
                long now = System.currentTimeMillis();
                Long lastInteract = signInteractCooldown.get(cooldownKey);
                if (lastInteract != null && (now - lastInteract) < 300) {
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
                if (sign.getBlockData() instanceof org.bukkit.block.data.type.WallSign wallSign) {
                    Block attachedBlock = sign.getBlock().getRelative(wallSign.getFacing().getOppositeFace());
                    final Block potentialChest = attachedBlock;
                    if (potentialChest.getState() instanceof org.bukkit.block.Chest) {
                        chestBlock = potentialChest;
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
                if (cleanType != null) {
                    line1Clean = cleanType.equals("target") ? getSignLabel("target") : cleanType;
                } else {
                    String line1Raw = lines[1] != null ? lines[1] : "";
                    line1Clean = ChatColor.stripColor(line1Raw);
                }

                // Müll-Truhe: Filter-GUI öffnen
                if (isMuell(line1Clean)) {
                    String ownerName;
                    if (isCleanTrashSign(sign)) {
                        ownerName = getCleanSignOwnerAny(sign);
                    } else {
                        String line3Raw = lines[3] != null ? lines[3] : "";
                        ownerName = ChatColor.stripColor(line3Raw).trim();
                    }
                    boolean isOwner = ownerName.equalsIgnoreCase(player.getName());
                    if (!isOwner && !isAdmin(player)) {
                        player.sendMessage(getMessage("not-your-chest"));
                        event.setCancelled(true);
                        return;
                    }
                    UUID ownerUUID2 = playerUUID;
                    if (!isOwner) {
                        @SuppressWarnings("deprecation") OfflinePlayer op2 = Bukkit.getOfflinePlayer(ownerName);
                        if (op2.hasPlayedBefore() && op2.getUniqueId() != null) {
                            ownerUUID2 = op2.getUniqueId();
                        }
                    }
                    event.setCancelled(true); // WICHTIG: Truhe öffnet sich nicht zusätzlich
                    trashChestManager.openConfigGui(player, ownerUUID2);
                    return;
                }

                // Ziel-/Rest-Truhe
                boolean isTargetOrRest = isZiel(line1Clean) || line1Clean.equalsIgnoreCase("rest");
                if (isTargetOrRest) {
                    String line3Raw = lines[3] != null ? lines[3] : "";
                    // Owner-Erkennung für Ziel/Rest (Clean Signs)
                    String line3Clean = ChatColor.stripColor(line3Raw);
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

                    boolean isOwner = pureOwnerName.equalsIgnoreCase(player.getName());

                    // Sneak-Klick zum Umschalten Public/Privat für Ziel-/Rest-Truhen
                    if (player.isSneaking() && (itemInHand == null || itemInHand.getType() == Material.AIR)) {
                        if (!isOwner && !isAdmin(player)) {
                            player.sendMessage(getMessage("not-your-chest"));
                            event.setCancelled(true);
                            return;
                        }
                        boolean isPublicNow = isChestPublic(sign);
                        boolean newPublic = !isPublicNow;
                        // Bestimme den korrekten Typ basierend auf line1Clean
                        String colorType = line1Clean.equalsIgnoreCase("rest") ? "rest" : "target";
                        String newModeText = newPublic ? getMessage("mode-public") : getMessage("mode-private");
                        // line4 mit korrekter Farbe setzen
                        if (isCleanTargetSign(sign)) {
                            String itemName = ChatColor.stripColor(sign.getLine(0));
                            applyCleanTargetSign(sign, itemName, pureOwnerName, newPublic,
                                chestBlock != null && chestBlock.getState() instanceof Chest c2
                                    && isInventoryFull(c2.getInventory()));
                        } else if (isCleanRestSign(sign)) {
                            applyCleanRestSign(sign, pureOwnerName, newPublic,
                                chestBlock != null && chestBlock.getState() instanceof Chest c3
                                    && isInventoryFull(c3.getInventory()));
                        } else {
                            String newLine4 = newPublic
                                    ? getSignColor(colorType, "line4") + pureOwnerName + " " + ChatColor.RESET + "[Public]"
                                    : getSignColor(colorType, "line4") + pureOwnerName;
                            sign.setLine(3, newLine4);
                        }
                        sign.update();
                        // Datenbank aktualisieren
                        if (isZiel(line1Clean)) {
                            String line2Clean;
                            if (isCleanTargetSign(sign)) {
                                line2Clean = findItemForChestLocation(playerUUID, chestBlock != null ? chestBlock.getLocation() : null);
                            } else {
                                String line2Raw = lines[2] != null ? lines[2] : "";
                                line2Clean = ChatColor.stripColor(line2Raw);
                            }
                            Material material = Material.matchMaterial(line2Clean != null ? line2Clean : "");
                            if (material != null && material != Material.AIR) {
                                setTargetChestLocation(playerUUID, chestBlock != null ? chestBlock.getLocation() : null, material, newPublic);
                            }
                        } else if (line1Clean.equalsIgnoreCase("rest")) {
                            setRestChestLocation(playerUUID, chestBlock != null ? chestBlock.getLocation() : null, newPublic);
                        }
                        player.sendMessage(getMessage("mode-changed").replace("%mode%", newModeText));
                        event.setCancelled(true);
                        return;
                    }

                    // Ziel-Truhe mit Item in der Hand registrieren (inkl. Limit-Prüfung)
                    if (isZiel(line1Clean) && itemInHand != null && itemInHand.getType() != Material.AIR) {
                        if (chestLimitsEnabled) {
                        // Prüfe Limits
                            int maxChests = getChestLimitForPlayer(player, "target");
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
                            String thisLoc = chestBlock.getWorld().getName() + ":" + chestBlock.getX() + ":" + chestBlock.getY() + ":" + chestBlock.getZ();
                            boolean alreadyTarget = uniqueChestLocations.contains(thisLoc);
                            boolean alreadyThisItem = false;
                            if (mysqlEnabled && mysqlManager != null) {
                                List<Map<String, Object>> sameItemChests = mysqlManager.getTargetChestsForItem(playerUUID.toString(), itemInHand.getType().name());
                                for (Map<String, Object> e : sameItemChests) {
                                    String w = (String) e.get("world");
                                    if (w != null && w.equals(chestBlock.getWorld().getName())
                                            && ((Integer) e.get("x")).intValue() == chestBlock.getX()
                                            && ((Integer) e.get("y")).intValue() == chestBlock.getY()
                                            && ((Integer) e.get("z")).intValue() == chestBlock.getZ()) {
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

                        // Check if sign has owner (Clean Sign or Normal Sign)
                        if (!pureOwnerName.isEmpty() && !pureOwnerName.equalsIgnoreCase("Unknown") && !isOwner && !isAdmin(player)) {
                            player.sendMessage(getMessage("not-your-chest"));
                            event.setCancelled(true);
                            return;
                        }

                        // Alten Zieleintrag für diese Location entfernen (falls Item gewechselt)
                        removeOldTargetEntry(player.getUniqueId(), chestBlock.getLocation(), itemInHand.getType().name());

                        // Check if chest is full
                        Chest chest = (Chest) chestBlock.getState();
                        boolean isFull = isInventoryFull(chest.getInventory());
                        String colorType = isFull ? "full" : "target";

                        // Update sign lines with item (Clean Sign oder Normal)
                        if (isCleanSignMode()) {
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
                            if (pureOwnerName.isEmpty() || pureOwnerName.equalsIgnoreCase("Unknown")) {
                                finalLine4 = getSignColor("target", "line4") + player.getName();
                            }
                            sign.setLine(3, finalLine4);
                        }

                        sign.update();
                        // Set as target chest
                        setTargetChestLocation(player.getUniqueId(), chestBlock.getLocation(), itemInHand.getType());
                        player.sendMessage(getMessage("target-chest-set").replace("%item%", itemInHand.getType().name()));
                        event.setCancelled(true);
                        return;
                    }

                    // Access Control: owner, public chest or admin
                    if (!isOwner && !isChestPublic(sign) && !isAdmin(player)) {
                        player.sendMessage(getMessage("not-your-chest"));
                        event.setCancelled(true);
                        return;
                    }

                    // Open the chest
                    event.setCancelled(true);
                    if (chestBlock.getState() instanceof Chest) {
                        // Titel passend zum Schildtyp (Ziel/Rest)
                        String chestType = line1Clean.equalsIgnoreCase("rest") ? "rest" : "target";
                        openTitledChestInventory(player, chestBlock, buildChestTitle(sign, chestType));
                    }
                    return;
                }

                // Input Chest
                if (line1Clean.equalsIgnoreCase("input")) {
                    String line3Raw = lines[3] != null ? lines[3] : "";
                    // Owner-Erkennung für Input (Clean Signs)
                    String line3Clean = ChatColor.stripColor(line3Raw);
                    boolean isCleanInputSgn = isCleanInputSign(sign);

                    // Owner: Clean Sign oder normales Schild
                    String pureOwnerName2;
                    if (isCleanInputSgn) {
                        pureOwnerName2 = getCleanSignOwnerAny(sign);
                    } else {
                        pureOwnerName2 = line3Clean
                                .replace("[Public]", "")
                                .replace("[public]", "")
                                .trim();
                    }

                    boolean isOwner2 = pureOwnerName2.equalsIgnoreCase(player.getName());

                    // Sneak-Klick zum Umschalten Public/Privat für Input
                    if (player.isSneaking() && (itemInHand == null || itemInHand.getType() == Material.AIR)) {
                        if (!isOwner2 && !isAdmin(player)) {
                            player.sendMessage(getMessage("not-your-chest"));
                            event.setCancelled(true);
                            return;
                        }
                        boolean isPublicNow = isChestPublic(sign);
                        boolean newPublic = !isPublicNow;
                        String newModeText = newPublic ? getMessage("mode-public") : getMessage("mode-private");

                        if (isCleanInputSgn) {
                            applyCleanInputSign(sign, pureOwnerName2, newPublic);
                        } else {
                            String newLine4 = newPublic
                                    ? getSignColor("input", "line4") + pureOwnerName2 + " " + ChatColor.RESET + "[Public]"
                                    : getSignColor("input", "line4") + pureOwnerName2;
                            sign.setLine(3, newLine4);
                        }
                        sign.update();
                        setInputChestLocation(playerUUID, chestBlock.getLocation(), newPublic);
                        player.sendMessage(getMessage("mode-changed").replace("%mode%", newModeText));
                        event.setCancelled(true);
                        return;
                    }

                    // Access Control for Input Chest: owner, public chest or admin
                    if (!isOwner2 && !isChestPublic(sign) && !isAdmin(player)) {
                        player.sendMessage(getMessage("not-your-chest"));
                        event.setCancelled(true);
                        return;
                    }

                    // Open the chest
                    event.setCancelled(true);
                    if (chestBlock.getState() instanceof Chest) {
                        openTitledChestInventory(player, chestBlock, buildChestTitle(sign, "input"));
                    }
                    return;
                }
            }
            return;
        }

        if (event.getClickedBlock().getState() instanceof org.bukkit.block.Chest) {
            Block chestBlock = event.getClickedBlock();
            // Müll-Truhe direkt erkennen (ohne Schild-Scan)
            UUID trashOwnerDirect = trashChestManager.getTrashChestOwner(chestBlock.getLocation());
            if (trashOwnerDirect != null) {
                Bukkit.getOfflinePlayer(trashOwnerDirect);
                boolean isOwnerDirect = trashOwnerDirect.equals(playerUUID);
                if (!isOwnerDirect && !isAdmin(player)) {
                    player.sendMessage(getMessage("not-your-chest"));
                    event.setCancelled(true);
                    return;
                }
                // Zeige Trash-Info
                List<ItemStack> filter = trashChestManager.getFilter(trashOwnerDirect);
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
                        boolean isPublicNow = isChestPublic(sign);
                        boolean newPublic = !isPublicNow;
                        String newModeText = newPublic ? getMessage("mode-public") : getMessage("mode-private");
                        String colorType = line1Clean.equalsIgnoreCase("rest") ? "rest" : "target";

                        if (isCleanTargetSign(sign)) {
                            // Ziel Clean Sign – line4 mit korrekter Farbe setzen
                            String itemName = ChatColor.stripColor(sign.getLine(0));
                            Block cb = chestBlock;
                            Chest c = (cb.getState() instanceof Chest cx) ? cx : null;
                            boolean isFull = c != null && isInventoryFull(c.getInventory());
                            applyCleanTargetSign(sign, itemName, pureOwnerName, newPublic, isFull);
                        } else if (isCleanRestSign(sign)) {
                            // Rest Clean Sign – line4 mit korrekter Farbe setzen
                            Block cb = chestBlock;
                            Chest c = (cb.getState() instanceof Chest cx) ? cx : null;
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
                            String itemKey;
                            if (isCleanTargetSign(sign)) {
                                itemKey = findItemForChestLocation(playerUUID, chestBlock.getLocation());
                            } else {
                                itemKey = ChatColor.stripColor(lines[2] != null ? lines[2] : "");
                            }
                            Material mat = Material.matchMaterial(itemKey != null ? itemKey : "");
                            if (mat != null && mat != Material.AIR) {
                                setTargetChestLocation(playerUUID, chestBlock.getLocation(), mat, newPublic);
                            }
                        } else {
                            setRestChestLocation(playerUUID, chestBlock.getLocation(), newPublic);
                        }
                        player.sendMessage(getMessage("mode-changed").replace("%mode%", newModeText));
                        event.setCancelled(true);
                        return;
                    }

                    // Ziel-Chest mit Item in der Hand registrieren
                    if (isZiel(line1Clean)) {
                        String line2Clean = ChatColor.stripColor(lines[2] != null ? lines[2] : "");
                        // Falls line2 leer ist, Item in Hand nutzen um Ziel zu registrieren
                        if (line2Clean.isEmpty()) {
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
                                String basePath2 = "players." + playerUUID + ".target-chests";
                                if (playerData.contains(basePath2)) {
                                    for (String itemKey : playerData.getConfigurationSection(basePath2).getKeys(false)) {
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
                            String thisLoc2 = chestBlock.getWorld().getName()+":"+chestBlock.getX()+":"+chestBlock.getY()+":"+chestBlock.getZ();
                            boolean alreadyTarget2 = uniqueChestLocations.contains(thisLoc2);
                            boolean alreadyThisItem2 = false;
                            if (mysqlEnabled && mysqlManager != null) {
                                List<Map<String, Object>> sameItemChests2 = mysqlManager.getTargetChestsForItem(playerUUID.toString(), itemInHand.getType().name());
                                for (Map<String, Object> e : sameItemChests2) {
                                    String w = (String) e.get("world");
                                    if (w != null && w.equals(chestBlock.getWorld().getName()) && ((Integer) e.get("x")).intValue()==chestBlock.getX() && ((Integer) e.get("y")).intValue()==chestBlock.getY() && ((Integer) e.get("z")).intValue()==chestBlock.getZ()) { alreadyThisItem2 = true; break; }
                                }
                            } else {
                                for (Location sl : getTargetChestSlotsYaml(playerUUID, itemInHand.getType().name())) {
                                    if (sl != null && sl.getWorld() != null && sl.getWorld().getName().equals(chestBlock.getWorld().getName()) && sl.getBlockX()==chestBlock.getX() && sl.getBlockY()==chestBlock.getY() && sl.getBlockZ()==chestBlock.getZ()) { alreadyThisItem2=true; break; }
                                }
                            }
                            if (!alreadyTarget2 && uniqueChestLocations.size() >= maxChests) {
                                player.sendMessage(getMessage("limit-target-reached").replace("%max%", String.valueOf(maxChests)));
                                event.setCancelled(true);
                                return;
                            }
                            if (!alreadyThisItem2 && countForThisItem >= maxPerItem) {
                                player.sendMessage(getMessage("limit-target-per-item").replace("%item%", itemInHand.getType().name()).replace("%max%", String.valueOf(maxPerItem)));
                                event.setCancelled(true);
                                return;
                            }
                            } // END: if (chestLimitsEnabled)
                            // Alten Eintrag evtl. entfernen und neuen setzen
                            removeOldTargetEntry(player.getUniqueId(), chestBlock.getLocation(), itemInHand.getType().name());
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
                        player.sendMessage(getMessage("not-your-chest"));
                        event.setCancelled(true);
                        return;
                    }
                }

                // Input Chest (MANUELLE TRUHE)
                if (line1Clean.equalsIgnoreCase("input")) {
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
                        setInputChestLocation(playerUUID, chestBlock.getLocation(), newPublic);
                        player.sendMessage(getMessage("mode-changed").replace("%mode%", newModeText));
                        event.setCancelled(true);
                        return;
                    }

                    // Zugriff prüfen: Owner, öffentlich oder Admin
                    if (!isOwner && !isChestPublic(sign) && !isAdmin(player)) {
                        player.sendMessage(getMessage("not-your-chest"));
                        event.setCancelled(true);
                        return;
                    }
                }
            }

            // Manuelle Truhen mit ASC-Schildern mit Titel öffnen
            if (signBlock != null && chestBlock.getState() instanceof org.bukkit.block.Chest) {
                org.bukkit.block.Sign sign = (org.bukkit.block.Sign) signBlock.getState();
                String[] lines = sign.getLines();

                // Bestimme Kistentyp
                String l1;
                String cleanType2 = getCleanSignType(sign);
                if (cleanType2 != null) {
                    l1 = cleanType2.equals("target") ? getSignLabel("target") : cleanType2;
                } else {
                    String line1Raw = lines[1] != null ? lines[1] : "";
                    l1 = ChatColor.stripColor(line1Raw);
                }
                String chestType2 = l1.equalsIgnoreCase("rest") ? "rest"
                    : (isMuell(l1)   ? "trash"
                    : (isZiel(l1) ? "target" : "input"));

                // Event abbrechen, Truhe mit Titel öffnen
                event.setCancelled(true);
                openTitledChestInventory(player, chestBlock, buildChestTitle(sign, chestType2));
            }
        }
    }

}
