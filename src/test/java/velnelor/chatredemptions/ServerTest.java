package velnelor.chatredemptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a fresh folder with Alice (an operator) and Bob online and the
 * plug-in enabled, as the README's start command does. Each test class runs in its own JVM.
 */
abstract class ServerTest {
    static final int PORT = 18765;

    /**
     * Static, so one folder serves every test of a class.
     */
    @TempDir
    static Path folder;
    static Server server;
    static ChatRedemptions plugin;

    /** Starts the server on config.yml and data.yml as prepare writes them. */
    static void start(String data, String... settings) throws Exception {
        prepare(data, settings);
        server = Server.start(folder.toFile(), "op:Alice", "Bob");
        plugin = (ChatRedemptions) server.getPlugin();
    }

    /** As a start on the running server: prepare, then the plug-in reloads without saving. */
    static void reset(String data, String... settings) throws IOException {
        prepare(data, settings);
        // false skips the save, which would overwrite the data.yml just written.
        plugin.reload(false);
    }

    /**
     * Writes data.yml, and config.yml: the default with the test port and each "key: value" text
     * in place of that key's line ("redemptions:" followed by lines adds redemptions).
     */
    static void prepare(String data, String... settings) throws IOException {
        Path dataFolder = folder.resolve("plugins/ChatRedemptions");
        Files.createDirectories(dataFolder);
        String text;
        try (InputStream in = ServerTest.class.getResourceAsStream("/config.yml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> lines = new ArrayList<>(List.of(settings));
        // The port goes first, so a port: setting later in the list replaces that line again.
        lines.add(0, "port: " + PORT);
        for (String setting : lines) {
            // The key keeps its colon, so port: never matches a key like port-x. Only the first
            // matching line is replaced.
            String key = setting.substring(0, setting.indexOf(':') + 1).trim();
            // $1 keeps the line's indentation, and quoteReplacement keeps any $ or \ in the
            // setting literal.
            text = Pattern.compile("(?m)^(\\s*)" + Pattern.quote(key) + ".*$").matcher(text)
                    .replaceFirst("$1" + Matcher.quoteReplacement(setting));
        }
        Files.writeString(dataFolder.resolve("config.yml"), text);
        Files.writeString(dataFolder.resolve("data.yml"), data);
    }

    /** Runs a console line as the stand-in's console does, then two ticks; answers what the console showed. */
    static List<String> run(String line) {
        // Only lines shown after this point are returned, copied because the list keeps growing.
        int from = server.getShown().size();
        server.runLine(line);
        server.getScheduler().tick();
        server.getScheduler().tick();
        return new ArrayList<>(server.getShown().subList(from, server.getShown().size()));
    }

    /** Sends a GET request for the path to the plug-in's port; answers the body. */
    static String get(int port, String path) throws IOException {
        try (Socket socket = new Socket("localhost", port)) {
            OutputStream out = socket.getOutputStream();
            // No Connection: close is sent, so readAllBytes returns only once the plug-in closes
            // the socket.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The body follows the first blank line after the headers.
            return response.substring(response.indexOf("\r\n\r\n") + 4).trim();
        }
    }
}
