/*
 * Starts the server with only Alice online and without prepare, so the plug-in runs on its own
 * default config. It writes config.yml, shows help for a bare command and listens on port 8765.
 * Stopping the server writes data.yml and closes that port, so a new connection is refused.
 */
package velnelor.chatredemptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void startsAsTheServerStartsIt() throws Exception {
        server = Server.start(folder.toFile(), "op:Alice");

        assertTrue(Files.exists(folder.resolve("plugins/ChatRedemptions/config.yml")));
        assertTrue(run("chatredemptions").contains("[to CONSOLE] §c/chatredemptions reload §8- §fReload the plugin"));
        assertEquals("Missing arguments.", get(8765, "/redeem"));

        server.stop();
        assertTrue(Files.exists(folder.resolve("plugins/ChatRedemptions/data.yml")));
        assertThrows(ConnectException.class, () -> get(8765, "/redeem"));
    }
}
