/*
 * Checks that each kind of action a redemption can list reaches the right players and inventory
 * slots. It runs redemptions through the console's test command and reads the console lines the
 * server shows. The class-wide setup writes one config with a redemption per action case, each
 * with a zero cooldown so a redemption can run again within one test. Inventory tests first clear
 * Bob's slots with emptied so that earlier tests leave nothing behind.
 */
package velnelor.chatredemptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActionsTest extends ServerTest {

    @BeforeAll
    static void startServer() throws Exception {
        // The settings text takes the place of the config's redemptions line. [jump, high] is the
        // one entry that the warning check expects to fail.
        start("", "redemptions:\n"
                + "  show: {message: Shown, cooldown: 0, execute: [[title, 'Hi %player%', target], [subtitle, sub, target],"
                + " [actionbar, bar, target], [message, 'from %sender%', everyone], [sound, entity_creeper_primed, everyone],"
                + " [spawn, zombie, 2, target], [damage, 4, target], [stat, hunger, 5, target], [damage, kill, target], [jump, high]]}\n"
                + "  cmd: {message: Ran, cooldown: 0, execute: [[command, 'say %sender% to %nickname%']]}\n"
                + "  sword: {message: Sword, cooldown: 0, execute: [[item, give, lucky-sword, target]]}\n"
                + "  dirt: {message: Dirt, cooldown: 0, execute: [[item, give, dirt, 5, target]]}\n"
                + "  take10: {message: Took, cooldown: 0, execute: [[item, take, dirt, 10, target]]}\n"
                + "  takeall: {message: Took, cooldown: 0, execute: [[item, take, dirt, all, target]]}\n"
                + "  clearhand: {message: Cleared, cooldown: 0, execute: [[clear, hand, target]]}\n"
                + "  swords: {message: Cleared, cooldown: 0, execute: [[clear, hotbar, target, lucky-sword]]}\n"
                + "  dropall: {message: Dropped, cooldown: 0, execute: [[drop, inventory, target, 0.5]]}\n"
                + "  drophand: {message: Dropped, cooldown: 0, execute: [[drop, hand, target, '1']]}");
    }

    static PlayerInventory emptied(String name) {
        PlayerInventory inventory = Bukkit.getPlayer(name).getInventory();
        // Clears slots 0 through 40, which includes slot 40 used by clearAndDropActOnTheirScope,
        // so each test starts from an empty inventory.
        for (int i = 0; i < 41; i++) {
            inventory.setItem(i, null);
        }
        return inventory;
    }

    @Test
    void actionsReachTheTargetOrEveryone() {
        List<String> warnings = new ArrayList<>();
        // Captures every message logged under the plug-in's logger name, so the last assertion can
        // require exactly one failed action.
        Logger.getLogger("ChatRedemptions").addHandler(new Handler() {
            public void publish(LogRecord record) {
                warnings.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        // Bob is the target and viewer the sender. The test command answers its console sender,
        // which is why the redemption's message shows as [to CONSOLE] Shown.
        List<String> shown = run("chatredemptions test show Bob viewer");
        // A title action leaves the subtitle null, and a subtitle action leaves the title null.
        // Damage 4 leaves Bob at 16.0, so he started at 20.0, and damage kill sets health to 0.0.
        // The sound reaches both players, while the message goes out as one broadcast.
        assertTrue(shown.containsAll(List.of("[Bob] title: Hi Bob / subtitle: null", "[Bob] title: null / subtitle: sub",
                "[Bob] ACTION_BAR: bar", "[broadcast] from viewer", "[Alice] hears ENTITY_CREEPER_PRIMED",
                "[Bob] hears ENTITY_CREEPER_PRIMED", "[Bob] takes 4.0 damage, health 16.0", "[Bob] food level set to 5",
                "[Bob] health set to 0.0", "[to CONSOLE] Shown")));
        // [spawn, zombie, 2, target] spawns one zombie per count at Bob's position, so the line
        // appears exactly twice.
        assertEquals(2, shown.stream().filter("[world] spawned ZOMBIE at world 0.0 64.0 0.0"::equals).count());
        // Target-only actions must not reach Alice, the other online player.
        assertTrue(shown.stream().noneMatch(line -> line.startsWith("[Alice] title")));
        // The warning names the action list and the sender. No other action logged anything.
        assertEquals(List.of("Problem executing action: [jump, high] (sent by viewer)"), warnings);
    }

    @Test
    void commandRunsAsTheConsoleWithValuesStrippedOfWhitespace() throws Exception {
        // The sender and nickname arrive with a raw space and a tab, and the command that runs has
        // both removed. The HTTP body is the redemption's message.
        assertEquals("Ran", get(PORT, "/redeem?redemption=cmd&target=Bob&sender=John Doe&nickname=Big\tBob&pass=change-me"));
        // The request does not go through run, which ticks for itself, so the test ticks the
        // scheduler once before looking for the command.
        server.getScheduler().tick();
        assertTrue(server.getShown().contains("CONSOLE issued server command: /say JohnDoe to BigBob"));
    }

    @Test
    void giveFillsTheInventoryThenDropsAtTheFeet() {
        PlayerInventory inventory = emptied("Bob");
        run("chatredemptions test sword Bob");
        // lucky-sword gives a single DIAMOND_SWORD, which lands in slot 0 of the empty inventory.
        assertEquals("1 DIAMOND_SWORD", String.valueOf(inventory.getItem(0)));
        // Full stone stacks in all 36 storage slots leave no room, so the five dirt fall at Bob's
        // feet, world 0.0 64.0 0.0.
        for (int i = 0; i < 36; i++) {
            inventory.setItem(i, new ItemStack(Material.STONE, 64));
        }
        assertTrue(run("chatredemptions test dirt Bob").contains("[world] dropped 5 DIRT at world 0.0 64.0 0.0"));
    }

    @Test
    void takeRemovesAnAmountAcrossStacksOrAll() {
        PlayerInventory inventory = emptied("Bob");
        inventory.setItem(0, new ItemStack(Material.DIRT, 4));
        inventory.setItem(1, new ItemStack(Material.STONE, 1));
        inventory.setItem(2, new ItemStack(Material.DIRT, 64));
        inventory.setItem(3, new ItemStack(Material.DIRT, 2));
        // Taking 10 walks the slots in order: slot 0's 4 dirt all go, the remaining 6 come from
        // slot 2 (64 - 6 = 58), and slot 3 and the stone are untouched.
        run("chatredemptions test take10 Bob");
        assertNull(inventory.getItem(0));
        assertEquals("58 DIRT", String.valueOf(inventory.getItem(2)));
        assertEquals("2 DIRT", String.valueOf(inventory.getItem(3)));
        // all removes every dirt stack left, 58 plus 2, and leaves other materials alone.
        run("chatredemptions test takeall Bob");
        assertNull(inventory.getItem(2));
        assertNull(inventory.getItem(3));
        assertEquals("1 STONE", String.valueOf(inventory.getItem(1)));
    }

    @Test
    void clearAndDropActOnTheirScope() {
        PlayerInventory inventory = emptied("Bob");
        // Dirt counts equal slot + 1 (1, 9, 10, 41), so each later assertion shows which slot an
        // item came from.
        for (int slot : new int[] {0, 8, 9, 40}) {
            inventory.setItem(slot, new ItemStack(Material.DIRT, slot + 1));
        }
        // clear hand empties only the held slot, 0 here, and the hotbar's slot 8 keeps its 9 dirt.
        run("chatredemptions test clearhand Bob");
        assertNull(inventory.getItem(0));
        assertEquals("9 DIRT", String.valueOf(inventory.getItem(8)));

        // clear hotbar with lucky-sword puts a sword in slot 8, while slot 9, outside the hotbar,
        // keeps its 10 dirt.
        run("chatredemptions test swords Bob");
        assertEquals("1 DIAMOND_SWORD", String.valueOf(inventory.getItem(8)));
        assertEquals("10 DIRT", String.valueOf(inventory.getItem(9)));

        List<String> shown = run("chatredemptions test dropall Bob");
        // Eleven drops match nine hotbar slots each holding a sword, plus slot 9's dirt and slot
        // 40's 41 dirt.
        assertEquals(11, shown.stream().filter(line -> line.startsWith("[world] dropped")).count());
        // The action's 0.5 shows as the velocity 0.00,0.00,0.50, a facing along z scaled by 0.5.
        assertTrue(shown.contains("[world] 41 DIRT thrown at 0.00,0.00,0.50, pickup delay 40"));
        assertTrue(Arrays.stream(inventory.getContents()).allMatch(item -> item == null));

        inventory.setItem(0, new ItemStack(Material.BREAD, 3));
        // The quoted '1' is accepted like the bare 0.5 above. The whole 3-bread stack leaves slot
        // 0 and drops at 65.2, which is 1.2 above the feet height where give dropped its dirt.
        assertTrue(run("chatredemptions test drophand Bob").contains("[world] dropped 3 BREAD at world 0.0 65.2 0.0"));
        assertNull(inventory.getItem(0));
    }
}
