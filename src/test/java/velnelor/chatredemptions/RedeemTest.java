/*
 * Sends redemption requests over HTTP to the plug-in's port and checks the body returned for each
 * outcome. The outcomes covered are a success, the refusals, per-player pass mode and the three
 * cooldown modes. Each test resets the config and data first. BOB ends at pass= so that a test can
 * append whichever pass it wants to try.
 */
package velnelor.chatredemptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RedeemTest extends ServerTest {
    static final String BOB = "/redeem?redemption=diamond&target=Bob&sender=viewer&pass=";
    static final String ALICE = "/redeem?redemption=diamond&target=Alice&sender=viewer&pass=change-me";

    @BeforeAll
    static void startServer() throws Exception {
        start("");
    }

    @Test
    void redeemsOverHttp() throws Exception {
        reset("");
        // The nickname takes the target's place in the reply, while the item still goes to Bob.
        assertEquals("viewer gave Streamer a diamond!", get(PORT, BOB + "change-me&nickname=Streamer"));
        assertTrue(server.getShown().contains("[Bob's inventory] given 1 DIAMOND"));
    }

    @Test
    void answersEachRefusalWithItsResponse() throws Exception {
        reset("");
        // Another path answers Missing arguments, while /redeem with an unknown redemption or no
        // sender answers Invalid arguments.
        assertEquals("Missing arguments.", get(PORT, "/other?redemption=diamond"));
        assertEquals("Invalid arguments.", get(PORT, "/redeem?redemption=nothing&target=Bob&sender=viewer&pass=change-me"));
        assertEquals("Invalid arguments.", get(PORT, "/redeem?redemption=diamond&target=Bob&pass=change-me"));
        assertEquals("That player is not online.", get(PORT, "/redeem?redemption=diamond&target=Carol&sender=viewer&pass=change-me"));
        assertEquals("Invalid pass.", get(PORT, BOB + "wrong"));
        plugin.getParser().setEnabled(false);
        // With the pass accepted, turning the global switch off still refuses the request.
        assertEquals("Redemptions are disabled.", get(PORT, BOB + "change-me"));
    }

    @Test
    void perPlayerModeTakesTheTargetsOwnPassAndSwitch() throws Exception {
        reset("", "per-player-pass: true");
        UUID bob = Bukkit.getPlayer("Bob").getUniqueId();
        String pass = plugin.getParser().generatePass(bob).toString();
        // In per-player mode the pass the default config accepts no longer works; only Bob's
        // generated pass does.
        assertEquals("Invalid pass.", get(PORT, BOB + "change-me"));
        plugin.getParser().setEnabled(false);
        assertEquals("Redemptions are disabled.", get(PORT, BOB + pass));
        plugin.getParser().setEnabled(true);
        // generatePass leaves Bob's own switch off, so the global switch alone is not enough.
        assertEquals("Redemptions are disabled for this player.", get(PORT, BOB + pass));
        plugin.getParser().setEnabled(bob, true);
        assertEquals("viewer gave Bob a diamond!", get(PORT, BOB + pass));
    }

    @Test
    void cooldownsRunGloballyOrPerPlayerUnlessDisabled() throws Exception {
        long now = System.currentTimeMillis();
        // The data holds a global stamp from 200 ms ago and Bob's own stamp from 9200 ms ago. The
        // replies of 29s and 20s both fit a 30-second cooldown with the remainder rounded down
        // (29.8 and 20.8).
        String stamps = "global:\n  cooldown:\n    diamond: " + (now - 200) + "\nusers:\n  "
                + Bukkit.getPlayer("Bob").getUniqueId() + ":\n    cooldown:\n      diamond: " + (now - 9200) + "\n";
        reset(stamps);
        // The global stamp refuses any target, Alice included.
        assertEquals("This redemption is on cooldown for 29s.", get(PORT, ALICE));

        reset(stamps, "per-player-cooldown: true");
        assertEquals("This redemption is on cooldown for 20s.", get(PORT, BOB + "change-me"));
        // Per-player cooldowns read only Bob's stamp, so Alice, who has none, redeems.
        assertEquals("viewer gave Alice a diamond!", get(PORT, ALICE));

        reset(stamps, "disable-cooldowns: true");
        // disable-cooldowns ignores both stamps.
        assertEquals("viewer gave Bob a diamond!", get(PORT, BOB + "change-me"));
    }
}
