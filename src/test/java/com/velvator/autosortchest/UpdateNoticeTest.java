/*
 * Checks the update notice. publish starts an HTTP server on a free local port that answers every
 * request with a fixed version string, and it points the plug-in at this server through the
 * autosortchest.update-url system property, so it must be called before enable. stopHttp stops the
 * server and sets the property to a port that nothing answers on, so later tests never reach it.
 * updateLines counts the notice lines a player received.
 */
package com.velvator.autosortchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The update checker asks a small HTTP server on this machine, set through its system property. */
class UpdateNoticeTest extends StandInTest {
    private HttpServer http;
    private String requested;

    /** Answers the version for the plug-in's resource id, as the real address does. */
    void publish(String version) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below with getAddress.
        http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> {
            // Records the path and query, so the test can check the resource id the plug-in
            // appended.
            requested = exchange.getRequestURI().toString();
            byte[] body = version.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // The plug-in appends its resource id to this prefix.
        System.setProperty("autosortchest.update-url", "http://localhost:" + http.getAddress().getPort() + "/update?resource=");
    }

    @AfterEach
    void stopHttp() {
        http.stop(0);
        System.setProperty("autosortchest.update-url", "http://localhost:1/");
    }

    long updateLines(Player player) {
        // Counts messages that contain the update notice text, after stripping colours.
        return player.getMessages().stream().map(ChatColor::stripColor).filter(m -> m.contains("Update verfügbar")).count();
    }

    @Test
    void aNewerVersionIsShownToAnAdminOneSecondAfterJoining() throws Exception {
        publish("9.1.0");
        enable();
        // The ticks let the check run. The path then ends in the plug-in's resource id.
        server.tick(3);
        assertEquals("/update?resource=131309", requested);
        // Admin is made an operator before joining, and Bob is not.
        server.getOfflinePlayer("Admin").setOp(true);
        Player admin = server.join("Admin");
        Player bob = server.join("Bob");
        // No notice after 19 ticks and one after the 20th, so the notice comes 20 ticks after
        // joining.
        server.tick(19);
        assertEquals(0, updateLines(admin));
        server.tick(1);
        assertEquals(1, updateLines(admin));
        assertTrue(admin.getMessages().stream().map(ChatColor::stripColor).anyMatch("Neue Version: 9.1.0"::equals));
        // Bob is not an operator and gets no notice.
        assertEquals(0, updateLines(bob));
    }

    @Test
    void theSameVersionIsShownToNobody() throws Exception {
        // A version equal to the plug-in's own gives no notice, even after waiting longer than the
        // 20-tick delay.
        publish("2.4");
        enable();
        server.tick(3);
        server.getOfflinePlayer("Admin").setOp(true);
        Player admin = server.join("Admin");
        server.tick(21);
        assertEquals(0, updateLines(admin));
    }
}
