// Stand-in (stubs/): a plain replacement for the Bukkit API of a Minecraft server, written from
// the plug-in's calls. It is not the real server and holds only what the plug-in uses.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.potion.PotionEffect;

/** The meta of a suspicious stew; no item in the stand-in has one. */
public interface SuspiciousStewMeta {
    List<PotionEffect> getCustomEffects();
}
