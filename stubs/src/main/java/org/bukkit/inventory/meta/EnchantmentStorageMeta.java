// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/** The meta of an enchanted book; no item in the stand-in has one. */
public interface EnchantmentStorageMeta {
    Map<Enchantment, Integer> getStoredEnchants();
}
