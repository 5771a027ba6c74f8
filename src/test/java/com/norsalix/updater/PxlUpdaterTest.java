/*
 * Runs the updater in the working directory against a local HTTP server and checks what it does to
 * the config file and the mods folder. The server answers each request path from the shared
 * answers map, which each test fills before constructing PxlUpdater. Before every test, gameFolder
 * resets that map, leaves only old.jar in mods and writes a config whose gitLink points at this
 * server's /pack. The tests then compare the config and the mods listing with what they expect.
 */
package com.norsalix.updater;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs in Surefire's working directory, target/game, as Forge runs the mod in the game folder
class PxlUpdaterTest {
    static final Path CONFIG = Paths.get("config", "pxl-updater.json");
    static final Path MODS = Paths.get("mods");
    /**
     * Request path to response body: a missing path gets 404, and an empty array gets 200 with no
     * body.
     */
    static final Map<String, byte[]> answers = new HashMap<>();
    static HttpServer server;
    String config;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 binds a free loopback port, which gameFolder reads back into gitLink.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answers.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, so a 404 or an empty answer carries nothing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void gameFolder() throws IOException {
        // Cleared first so that answers from an earlier test cannot leak into this one.
        answers.clear();
        Files.createDirectories(MODS);
        for (Path mod : mods()) Files.delete(mod);
        // x.jar in the working directory is removed because newVersionReplacesMods checks that it
        // never appears there.
        Files.deleteIfExists(Paths.get("x.jar"));
        Files.writeString(MODS.resolve("old.jar"), "old");
        Files.createDirectories(CONFIG.getParent());
        config = "{\"currentVersion\":\"1.0.0\",\"gitLink\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/pack\"}";
        Files.writeString(CONFIG, config);
    }

    static void answer(String path, String body) {
        answers.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    static List<Path> mods() throws IOException {
        // The try-with-resources closes the directory stream once the listing is collected.
        try (Stream<Path> mods = Files.list(MODS)) {
            return mods.toList();
        }
    }

    static JsonObject readConfig() throws IOException {
        return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
    }

    void assertUntouched() throws IOException {
        // Compares the exact text, so any rewrite of the config fails here even if the values are
        // the same.
        assertEquals(config, Files.readString(CONFIG));
        assertEquals(List.of(MODS.resolve("old.jar")), mods());
    }

    @Test
    void firstLoadWritesDefaultConfig() throws IOException {
        Files.delete(CONFIG);
        // The default gitLink leads off this machine: send it to a closed port here instead
        int closedPort;
        // Closing the socket frees the port with nothing listening, so connections through the
        // proxy are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        try {
            new PxlUpdater();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        JsonObject written = readConfig();
        assertEquals("1.0.0", written.get("currentVersion").getAsString());
        assertEquals("https://github.com/usuario/repo/raw/main/currentVersion", written.get("gitLink").getAsString());
    }

    @Test
    void sameVersionLeavesModsAndConfig() throws IOException {
        answer("/pack", "1.0.0\n");
        new PxlUpdater();
        assertUntouched();
    }

    @Test
    void newVersionReplacesMods() throws IOException {
        answer("/pack", "1.1.0\n");
        // Of the three listed names, only a.jar is expected in mods: notes.txt is not a jar,
        // ../x.jar must not land outside mods, and old.jar is removed.
        answer("/pack/mods", "a.jar\nnotes.txt\n../x.jar\n");
        answers.put("/pack/mods/a.jar", new byte[] {1, 2, 3});
        answer("/pack/mods/notes.txt", "notes");
        answer("/pack/mods/../x.jar", "x");
        new PxlUpdater();
        assertEquals(List.of(MODS.resolve("a.jar")), mods());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(MODS.resolve("a.jar")));
        assertTrue(Files.notExists(Paths.get("x.jar")));
        assertEquals("1.1.0", readConfig().get("currentVersion").getAsString());
    }

    @Test
    void failedListOrDownloadKeepsVersion() throws IOException {
        answer("/pack", "1.1.0\n");
        // The first run fails at the listing and the second at the download, and currentVersion
        // stays 1.0.0 after both.
        new PxlUpdater(); // nothing answers /pack/mods
        assertEquals("1.0.0", readConfig().get("currentVersion").getAsString());
        answer("/pack/mods", "a.jar\n");
        new PxlUpdater(); // nor /pack/mods/a.jar
        assertEquals("1.0.0", readConfig().get("currentVersion").getAsString());
    }

    @Test
    void failedOrEmptyAnswerChangesNothing() throws IOException {
        new PxlUpdater(); // nothing answers /pack: 404
        assertUntouched();
        // An empty answer comes back as 200 with no body, and this must change nothing either.
        answer("/pack", "");
        new PxlUpdater();
        assertUntouched();
    }
}
