/*
 * Drives the generator configuration view through a Console. Each test creates generator a, which
 * leaves its view open for Steve, then plays slot clicks and chat answers and checks both the
 * printed view and mines.yml. Slots 9 to 17 are the buttons: mode, timers, blocks, smelting, drop
 * mode, compressor, sound, message, and save and fill. In the blocks view, clicks at 55 and up
 * pick the items Steve was given. Waits of 0.1 s let two ticks pass before output that follows a
 * chat answer is read.
 */
package com.brisaTor.aceMines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigViewTest {

    /**
     * Flips four buttons away from the defaults a new view shows (Instant, Disabled, Drop on
     * Ground, Disabled), then flips the mode back and clicks a slot that holds no button.
     */
    @Test
    void togglesAreDrawnAndSaved(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("a", "0 60 0", "1 61 1");
        // Each click redraws the view, so the one output holds all four new labels.
        String out = c.play("Steve click 9", "Steve click 12", "Steve click 13", "Steve click 14");
        assertTrue(out.contains("  9: CLOCK x1 §bRespawn Mode: §6Timer") && out.contains("  12: FURNACE x1 §6Auto Smelt: §aEnabled")
                && out.contains("  13: HOPPER x1 §6Drop Mode: §aInventory") && out.contains("  14: PISTON x1 §6Compressor: §aEnabled"), out);
        // Timer mode is saved as instantMode false and inventory drops as autoPickup true, in this
        // key order.
        assertTrue(c.mines().contains("instantMode: false\n  autoPickup: true\n  autoSmelt: true\n  compressor: true\n"), c.mines());
        c.play("Steve click 9");
        assertTrue(c.mines().contains("instantMode: true\n"));
        // Slot 0 is not a button, so the click only plays a sound to Steve; assertEquals shows
        // that no redraw or message comes with it.
        assertEquals("[Steve] sound: BLOCK_TUFF_BREAK\n", c.play("Steve click 0"));
    }

    /**
     * Alex is not an op and opens plain 27-slot chests whose titles copy the plug-in's views.
     * Clicking the mode, compressor, save and a blocks slot, then closing with DIRT in the
     * inventory, must leave mines.yml unchanged.
     */
    @Test
    void renamedChestsChangeNothingForPlayersWithoutRights(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("a", "0 60 0", "1 61 1");
        String saved = c.mines();
        // The wait lets two ticks pass, so a change made a tick or two later would still show in
        // the file.
        c.play("join Alex", "Alex give DIRT", "Alex open AceMines Config - a", "Alex click 9", "Alex click 14", "Alex click 17",
                "Alex open Edit Blocks - a", "Alex click 27", "Alex close", "wait 0.1");
        assertEquals(saved, c.mines());
    }

    @Test
    void leftClicksCycleTheRespawnSound(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("a", "0 60 0", "1 61 1");
        // The first left click picks the first sound in the list, plays it to Steve, shows it in
        // the lore and saves it.
        String first = c.play("Steve click 15");
        assertTrue(first.contains("[Steve] sound: ENTITY_EXPERIENCE_ORB_PICKUP\n") && first.contains("Current: §bENTITY_EXPERIENCE_ORB_PICKUP"));
        assertTrue(c.mines().contains("respawnSound: ENTITY_EXPERIENCE_ORB_PICKUP"));
        // A right click neither changes the sound nor redraws the view.
        assertFalse(c.play("Steve click 15 RIGHT").contains("view:"));
        // Counting the first click as 1, this loop makes clicks 2 to 25. The two clicks below are
        // then the 26th, which shows the last sound, and the 27th, which wraps round to None.
        for (int i = 2; i < 26; i++) {
            c.play("Steve click 15");
        }
        assertTrue(c.play("Steve click 15").contains("Current: §bENTITY_WITHER_SPAWN"));
        assertTrue(c.play("Steve click 15").contains("Current: §bNone"));
        // None is saved by leaving the respawnSound key out of mines.yml.
        assertFalse(c.mines().contains("respawnSound"));
    }

    @Test
    void timersAreTypedInChat(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("a", "0 60 0", "1 61 1");
        c.play("join Alex");
        // Clicking 10 closes the view and asks in chat; Alex is online so it can be checked who
        // receives the answers.
        String prompt = c.play("Steve click 10");
        assertTrue(prompt.contains("[Steve] view closed\n") && prompt.contains("§b<players> <seconds>§e, §bclear"), prompt);
        // A single word is refused, and the next line still goes to the prompt.
        assertTrue(c.play("Steve chat soon").contains("§cInvalid format."));
        // So is a second value that is not a whole number; the valid answer below is still taken.
        assertTrue(c.play("Steve chat 3 x").contains("§cInvalid format."));
        String added = c.play("Steve chat 3 40", "wait 0.1");
        assertTrue(added.contains("§aTimer added: §e3+ players = 40s§a.") && added.contains("§e  3+ players = 40s |"), added);
        // The answer is kept out of chat, so Alex sees nothing.
        assertFalse(added.contains("[Alex]"));
        // The player count becomes a quoted string key, with the seconds as its value.
        assertTrue(c.mines().contains("timers:\n    '3': 40\n"), c.mines());

        assertTrue(c.play("Steve click 10", "Steve chat stop", "wait 0.1").contains("§cOperation cancelled."));
        // After stop, Steve's chat is ordinary again and reaches Alex.
        assertTrue(c.play("Steve chat hello").contains("[Alex] <Steve> hello"));
        // clear removes every timer: the lore falls back to the 5-second default line, and the
        // timers key leaves mines.yml.
        assertTrue(c.play("Steve click 10", "Steve chat clear", "wait 0.1").contains("§c  Default (5 seconds)"));
        assertFalse(c.mines().contains("timers"));
    }

    @Test
    void respawnMessageIsTypedInChat(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("a", "0 60 0", "1 61 1");
        assertTrue(c.play("Steve click 16").contains("§eType new respawn message in chat. Type §c'none' §eto clear it."));
        String set = c.play("Steve chat &#00FF00Mine &lreset", "wait 0.1");
        // The lore shows &#00FF00 as §x followed by each of its six hex digits behind a §, and &l
        // as §l, while mines.yml keeps the text as typed.
        assertTrue(set.contains("Current: §x§0§0§F§F§0§0Mine §lreset |"), set);
        assertTrue(c.mines().contains("respawnMessage: '&#00FF00Mine &lreset'"));
        assertTrue(c.play("Steve click 16", "Steve chat none", "wait 0.1").contains("Current: §cNone"));
    }

    /** The slot that shows the material in the last view printed. */
    static String slot(String out, String material) {
        // Only the text after the last "view: " is searched, so earlier redraws are ignored. If no
        // view was printed, lastIndexOf gives -1 and substring throws.
        Matcher m = Pattern.compile("  (\\d+): " + material + " x1 ").matcher(out.substring(out.lastIndexOf("view: ")));
        // With no match it gives "none", which a following click line cannot parse, so that line
        // prints a server error instead of a view.
        return m.find() ? m.group(1) : "none";
    }

    @Test
    void blockWeightsView(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("a", "0 60 0", "1 61 1");
        // Steve's slots 1, 2 and 3 now hold STONE, COAL_ORE and DIAMOND, reached at 55, 56 and 57
        // once slot 11 opens the blocks view.
        c.play("Steve give STONE", "Steve give COAL_ORE", "Steve give DIAMOND", "Steve click 11");
        // STONE is clicked twice but must be listed once, and DIAMOND, an item and not a block, is
        // not taken.
        String out = c.play("Steve click 55", "Steve click 56", "Steve click 57", "Steve click 55");
        String view = out.substring(out.lastIndexOf("view: "));
        // Two entries at weight 100 each give 100 / 200 = 50.0%.
        assertTrue(view.contains("§eSTONE | §7Weight: §b100 | §7Actual Chance: §650.0% |  | §aLeft-Click: §f+1 Weight | "
                + "§aShift+Left: §f+5 Weight | §cRight-Click: §f-1 Weight | §cShift+Right: §f-5 Weight | §4Drop (Q): §fRemove\n"), view);
        // Two STONE strings make the split give three parts: the one entry line names STONE as its
        // item and in its lore.
        assertTrue(view.contains("§eCOAL_ORE | §7Weight: §b100 |") && !view.contains("DIAMOND") && view.split("STONE").length == 3, view);
        String stone = slot(out, "STONE");
        // +1 and +5 take STONE from 100 to 106, so its chance becomes 106 / 206 = 51.46%, shown as
        // 51.5%.
        assertTrue(c.play("Steve click " + stone, "Steve click " + stone + " SHIFT_LEFT").contains("§eSTONE | §7Weight: §b106 | §7Actual Chance: §651.5%"));
        out = c.play("Steve click " + stone + " RIGHT", "Steve click " + stone + " SHIFT_RIGHT");
        assertTrue(out.contains("§eSTONE | §7Weight: §b100 |"), out);
        c.play("Steve close");
        assertTrue(c.mines().contains("    STONE: 100\n") && c.mines().contains("    COAL_ORE: 100\n"), c.mines());
        out = c.play("Steve /mines edit a", "Steve click 11");
        // Drop (Q) removes COAL_ORE, leaving STONE alone at 100.0%.
        out = c.play("Steve click " + slot(out, "COAL_ORE") + " DROP");
        assertTrue(out.contains("§eSTONE | §7Weight: §b100 | §7Actual Chance: §6100.0%") && !out.contains("§eCOAL_ORE"), out);
        out = c.play("Steve click 56");
        // COAL_ORE was clicked in again from slot 2; a middle click on its entry must then leave
        // no COAL_ORE in the view.
        out = c.play("Steve click " + slot(out, "COAL_ORE") + " MIDDLE");
        assertFalse(out.contains("§eCOAL_ORE"), out);
        // Twenty shift-right clicks on slot 0, where STONE is expected, take 20 × 5 = 100 off its
        // weight of 100.
        for (int i = 0; i < 20; i++) {
            c.play("Steve click 0 SHIFT_RIGHT");
        }
        // 45 goes back to the config view, and both its lore and mines.yml show that no block is
        // left.
        String back = c.play("Steve click 45");
        assertTrue(back.contains("view: AceMines Config - a") && back.contains("§c  No blocks configured!"), back);
        assertFalse(c.mines().contains("blocks"));
    }

    @Test
    void saveAndFillFillsTheRegion(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        // The region spans 20 × 20 × 20 = 8000 blocks, two of them the STONE corners placed for
        // the wand.
        c.create("a", "0 60 0", "19 79 19");
        assertTrue(c.play("Steve click 17").contains("§cGenerator §ea §chas no blocks configured."));
        // Four ticks after the refused fill, the region still holds 7998 air and the 2 corners.
        assertEquals("AIR: 7998\nSTONE: 2\n", c.play("wait 0.2", "blocks 0 60 0 19 79 19"));
        c.play("Steve give COAL_ORE", "Steve give IRON_ORE", "Steve /mines edit a", "Steve click 11", "Steve click 55", "Steve click 56",
                "Steve click 45");
        String out = c.play("Steve click 17", "wait 0.05");
        // The output must end with the close and the filling notice, so the waited tick prints
        // nothing more.
        assertTrue(out.endsWith("[Steve] view closed\n[Steve] §8[§x§0§0§B§4§D§8AceMines§8] §eFilling generator §ba§e...\n"), out);
        String blocks = c.play("blocks 0 60 0 19 79 19");
        // After that tick, 2000 blocks (1999 air and 1 corner) are still to fill while 6000 hold
        // the ores, so the fill is spread over ticks.
        assertTrue(blocks.startsWith("AIR: 1999\nSTONE: 1\nCOAL_ORE: ") && blocks.contains("IRON_ORE"), blocks);
        assertTrue(c.play("wait 0.1").contains("§aGenerator §ea §afilled."));
        assertFalse(c.play("blocks 0 60 0 19 79 19").contains("AIR"));
    }
}
