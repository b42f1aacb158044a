/*
 * Drives the chatredemptions subcommands through console lines, or lines typed as Alice (an
 * operator) or Bob, and checks the replies and the parser's state. Most tests call reset first,
 * which rewrites config.yml and an empty data.yml and reloads without saving, so switches and
 * passes from an earlier test do not carry over. PER_PLAYER is added where a command exists, or
 * behaves differently, only in per-player pass mode. The last test stops and restarts the server
 * from the saved data.yml to check what persists.
 */
package velnelor.chatredemptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandTest extends ServerTest {
    /**
     * The config line that switches on per-player passes and switches; prepare puts it in place of
     * that key's default line.
     */
    static final String PER_PLAYER = "per-player-pass: true";

    @BeforeAll
    static void startServer() throws Exception {
        start("");
    }

    static UUID id(String name) {
        return Bukkit.getPlayer(name).getUniqueId();
    }

    /**
     * The parser's current pass for an online player, as text, to compare with what the commands
     * print.
     */
    static String pass(String name) {
        return plugin.getParser().getPass(id(name)).toString();
    }

    static Path dataFile() {
        return folder.resolve("plugins/ChatRedemptions/data.yml");
    }

    @Test
    void reloadSavesDataAndRereadsTheRedemptions() throws Exception {
        reset("");
        // Disables redemptions globally in memory only. The data.yml that prepare writes next is
        // empty, so the enabled: false found later can only come from reload saving before it
        // rereads.
        run("chatredemptions toggle");
        // This config adds gift, which the running plug-in has not read yet.
        prepare("", "redemptions:\n  gift: {message: Gift, cooldown: 0, execute: []}");
        // The reply is exactly the command echo and one confirmation line.
        assertEquals(List.of("CONSOLE issued server command: /chatredemptions reload", "[to CONSOLE] §aReloaded the configuration."),
                run("chatredemptions reload"));
        assertTrue(Files.readString(dataFile()).contains("enabled: false"));
        assertTrue(plugin.getParser().isValid("gift"));
    }

    @Test
    void testRunsARedemptionWithoutAPassAndForcesPastTheCooldown() throws Exception {
        reset("");
        assertTrue(run("chatredemptions test diamond Bob viewer").contains("[to CONSOLE] viewer gave Bob a diamond!"));
        // Without -f, the cooldown that the first run started refuses this run, and the redemption
        // never reaches Bob.
        assertTrue(run("chatredemptions test diamond Bob").contains("[to CONSOLE] This redemption is on cooldown for 29s."));
        assertTrue(run("chatredemptions test diamond Bob -f").contains("[Bob's inventory] given 1 DIAMOND"));
        // A player running test with no target is both the target and the sender.
        assertTrue(run("Alice: chatredemptions test diamond -f").contains("[to Alice] Alice gave Alice a diamond!"));
        // The console has no self to fall back on, and an offline name gets the same reply.
        assertTrue(run("chatredemptions test diamond").contains("[to CONSOLE] You must specify a valid target."));
        assertTrue(run("chatredemptions test diamond Carol").contains("[to CONSOLE] You must specify a valid target."));
        assertTrue(run("chatredemptions test").contains("[to CONSOLE] Remember to type a redemption."));
    }

    @Test
    void toggleFlipsTheGlobalSwitchOrAPlayersByMode() throws Exception {
        reset("");
        // Outside per-player mode, toggle from the console flips the global switch, which starts
        // enabled.
        assertTrue(run("chatredemptions toggle").contains("[to CONSOLE] §cChatRedemptions is now disabled globally."));

        reset("", PER_PLAYER);
        // In per-player mode, the first toggle enables Bob and, since he has no pass, generates
        // one, which the pass helper then reads back.
        List<String> shown = run("chatredemptions toggle Bob");
        assertTrue(shown.contains("[to CONSOLE] §aChatRedemptions is now enabled for Bob."));
        assertTrue(shown.contains("[to CONSOLE] Generated new pass for Bob: " + pass("Bob")));
        assertTrue(run("chatredemptions toggle Bob").contains("[to CONSOLE] §cChatRedemptions is now disabled for Bob."));
        // A player toggling with no name toggles himself.
        assertTrue(run("Alice: chatredemptions toggle").contains("[to Alice] §aChatRedemptions is now enabled for Alice."));
        assertTrue(run("chatredemptions toggle").contains("[to CONSOLE] You must specify a player."));
        assertTrue(run("chatredemptions toggle Carol").contains("[to CONSOLE] This is not a valid online player."));
        // The per-player toggles leave the global switch on.
        assertTrue(plugin.getParser().isEnabled());
    }

    @Test
    void toggleglobalWorksInPerPlayerMode() throws Exception {
        reset("", PER_PLAYER);
        // toggleglobal and its alias global both flip the global switch in per-player mode, from
        // the console or from a player.
        assertTrue(run("chatredemptions toggleglobal").contains("[to CONSOLE] §cChatRedemptions is now disabled globally."));
        assertTrue(run("Alice: chatredemptions global").contains("[to Alice] §aChatRedemptions is now enabled globally."));
    }

    @Test
    void seeShowsAPassAsTextOrAsAClickToCopy() throws Exception {
        reset("", PER_PLAYER);
        // see, pass and current are aliases. Before generatePass, Bob has no pass.
        assertTrue(run("chatredemptions see Bob").contains("[to CONSOLE] As it turns out, Bob doesn't have a pass..."));
        plugin.getParser().generatePass(id("Bob"));
        assertTrue(run("chatredemptions pass Bob").contains("[to CONSOLE] Current pass for Bob: " + pass("Bob")));
        // A player gets the pass as a click-to-copy message rather than plain text, rendered by
        // the server as [click COPY_TO_CLIPBOARD: ...].
        assertTrue(run("Alice: chatredemptions current Bob").contains("[to Alice] Here is the current pass for Bob: Click here to copy."
                + " [click COPY_TO_CLIPBOARD: " + pass("Bob") + "]"));
        assertTrue(run("chatredemptions see").contains("[to CONSOLE] You must specify a player."));
        assertTrue(run("chatredemptions see Carol").contains("[to CONSOLE] This is not a valid online player."));
    }

    @Test
    void generateMakesANewPass() throws Exception {
        reset("", PER_PLAYER);
        // generate and reset are aliases. From a player with no name, the command makes that
        // player's own pass and shows it click-to-copy.
        assertTrue(run("chatredemptions generate Bob").contains("[to CONSOLE] Generated new pass for Bob: " + pass("Bob")));
        assertTrue(run("Alice: chatredemptions reset").contains("[to Alice] Generated a new pass for Alice: Click here to copy."
                + " [click COPY_TO_CLIPBOARD: " + pass("Alice") + "]"));
    }

    @Test
    void deleteRemovesThePassAndDisablesThePlayer() throws Exception {
        reset("", PER_PLAYER);
        // Toggling first gives Bob both a pass and an enabled switch, so delete has both to undo.
        run("chatredemptions toggle Bob");
        assertTrue(run("chatredemptions delete Bob").contains("[to CONSOLE] Deleted the pass for Bob."));
        assertFalse(plugin.getParser().hasPass(id("Bob")));
        assertFalse(plugin.getParser().isEnabled(id("Bob")));
        // remove is an alias of delete.
        assertTrue(run("chatredemptions remove").contains("[to CONSOLE] You must specify a player."));
    }

    @Test
    void helpListsWhatTheSenderMayUse() throws Exception {
        reset("", PER_PLAYER);
        // subList(1, 10) skips the command echo. In per-player mode the console sees all seven
        // commands followed by the global status.
        assertEquals(List.of("[to CONSOLE] It seems like you're a bit lost in all these commands. Here is some help:",
                "[to CONSOLE] §c/chatredemptions toggle §7[player] §8- §fToggle redemptions for yourself or someone else.",
                "[to CONSOLE] §c/chatredemptions toggleglobal §8- §fToggle redemptions globally.",
                "[to CONSOLE] §c/chatredemptions reload §8- §fReload the plugin",
                "[to CONSOLE] §c/chatredemptions test §7[redemption] [target] [sender] [-f] §8- §fTest a redemption (use -f to override cooldowns/toggles).",
                "[to CONSOLE] §c/chatredemptions generate §7[player] §8- §fGenerate a new pass for yourself or another player.",
                "[to CONSOLE] §c/chatredemptions see §7[player] §8- §fSee the current pass for yourself or another player.",
                "[to CONSOLE] §c/chatredemptions delete §7[player] §8- §fDelete the current pass for yourself or another player.",
                "[to CONSOLE] §aChatRedemptions is currently enabled globally."),
                run("chatredemptions help").subList(1, 10));
        // Bob, with no permissions, gets no command lines, only the global status and his own
        // switch, which is off until toggled.
        assertEquals(List.of("[to Bob] It seems like you're a bit lost in all these commands. Here is some help:",
                "[to Bob] §aChatRedemptions is currently enabled globally.",
                "[to Bob] §cChatRedemptions is currently disabled for you."), run("Bob: chatredemptions").subList(1, 4));

        reset("");
        // Outside per-player mode, generate is not a subcommand, so it falls through to the help
        // text.
        assertTrue(run("chatredemptions generate Bob").contains("[to CONSOLE] It seems like you're a bit lost in all these commands. Here is some help:"));
    }

    @Test
    void aPlayerWithoutPermissionsIsRefused() throws Exception {
        reset("", PER_PLAYER);
        // Each pair is a subcommand and the action its refusal names; global shares its permission
        // text with toggle.
        for (String[] refusal : new String[][] {{"reload", "reload redemptions"}, {"test diamond", "test redemptions"},
                {"toggle", "toggle redemptions"}, {"global", "toggle redemptions"}, {"see", "see passes"},
                {"generate", "generate passes"}, {"delete", "delete passes"}}) {
            assertTrue(run("Bob: chatredemptions " + refusal[0]).contains("[to Bob] §cYou don't have permission to " + refusal[1] + "."));
        }
        // The refusals leave no side effect behind, such as a generated pass.
        assertFalse(plugin.getParser().hasPass(id("Bob")));
    }

    @Test
    void passesAndSwitchesAreKeptAcrossARestart() throws Exception {
        reset("", PER_PLAYER);
        // Enables Bob, which gives him a pass, then disables the global switch, so the restart has
        // both a per-player state and a global state to keep.
        run("chatredemptions toggle Bob");
        run("chatredemptions global");
        String bobsPass = pass("Bob");
        // Stopping disables the plug-in, which writes data.yml; the next start is given that
        // file's text as its data.
        server.stop();

        // Each restart runs on a port of its own, one above the last.
        start(Files.readString(dataFile()), PER_PLAYER, "port: " + (PORT + 1));
        assertEquals(bobsPass, pass("Bob"));
        assertTrue(plugin.getParser().isEnabled(id("Bob")));
        assertFalse(plugin.getParser().isEnabled());
        server.stop();

        // With keep-enabled-on-restart false, the saved global false is ignored and redemptions
        // start enabled.
        start(Files.readString(dataFile()), PER_PLAYER, "port: " + (PORT + 2), "keep-enabled-on-restart: false");
        assertTrue(plugin.getParser().isEnabled());
    }
}
