package com.velvator.autosortchest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fragt die neueste veröffentlichte Version des Plugins ab. Die Adresse ist die Systemeigenschaft
 * "autosortchest.update-url" (Standard: die SpigotMC-API), an die die Ressourcen-ID angehängt wird.
 */
public class UpdateChecker {

    private static final String DEFAULT_URL = "https://api.spigotmc.org/legacy/update.php?resource=";

    private final JavaPlugin plugin;
    private final int resourceId;

    public UpdateChecker(JavaPlugin plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    /** Liest die Version asynchron und übergibt sie dem Consumer; ohne Antwort nur eine Warnung. */
    public void getVersion(Consumer<String> consumer) {
        // The HTTP wait runs off the main server thread. The consumer is also called on that async
        // thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The property is read on every call, and the resource id is appended directly to its
            // value.
            String address = System.getProperty("autosortchest.update-url", DEFAULT_URL) + resourceId;
            try {
                URLConnection connection = URI.create(address).toURL().openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream()) {
                    String version = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                    // An empty reply is ignored without a warning.
                    if (!version.isEmpty()) consumer.accept(version);
                }
            } catch (IOException | IllegalArgumentException e) {
                plugin.getLogger().warning("Update-Prüfung fehlgeschlagen: " + e.getMessage());
            }
        });
    }

    /** Vergleicht Versionen wie "2.4.1" Teil für Teil als Zahlen; fehlende Teile zählen als 0. */
    public static boolean isCurrentVersionUpToDate(String current, String latest) {
        String[] cur = current.split("\\.");
        String[] lat = latest.split("\\.");
        // "2.4" against "2.4.1" compares 2=2, 4=4, then 0<1, giving false. Equal versions return
        // true.
        for (int i = 0; i < Math.max(cur.length, lat.length); i++) {
            int c = i < cur.length ? number(cur[i]) : 0;
            int l = i < lat.length ? number(lat[i]) : 0;
            if (c != l) return c > l;
        }
        return true;
    }

    /** Die Ziffern eines Versionsteils, z. B. "3-SNAPSHOT" → 3; ohne Ziffern 0. */
    private static int number(String part) {
        // "1a2" becomes 12. A run of digits too large for an int throws NumberFormatException.
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
