/*
 * Covers what happens when blocks inside a generator are broken or placed. The mine helper builds
 * a 3 × 3 × 3 generator of 27 blocks, fills it with one material and clicks config buttons by slot
 * number. Each test then breaks blocks as Steve and reads the world, the ground list and Steve's
 * inventory. Steve holds the wand in slot 0 and the stocked block in slot 1, so new drops and
 * given tools land from slot 2 up.
 */
package com.brisaTor.aceMines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiningTest {

    /** Generator "a" over 0 60 0 to 2 62 2, filled with the material, with the configuration view slots clicked. */
    static Console mine(Path dir, String material, String... slots) throws Exception {
        Console c = new Console(dir);
        c.create("a", "0 60 0", "2 62 2");
        c.stock("a", material);
        c.play("Steve /mines edit a");
        for (String slot : slots) {
            c.play("Steve click " + slot);
        }
        c.play("Steve close");
        return c;
    }

    @Test
    void instantModeReplacesTheBrokenBlock(@TempDir Path dir) throws Exception {
        Console c = mine(dir, "IRON_ORE");
        // In instant mode the broken block is replaced at once from the stock, so nothing is
        // printed and all 27 blocks stay ore.
        assertEquals("", c.play("Steve break 1 61 1"));
        assertEquals("IRON_ORE: 27\n", c.play("blocks 0 60 0 2 62 2"));
        assertEquals("item RAW_IRON x1 at 1.0 61.0 1.0\n", c.play("ground"));

        // A generator with no blocks replaces nothing: the broken corner stays air and its stone
        // falls as COBBLESTONE.
        c.create("empty", "10 60 0", "11 61 1");
        c.play("Steve break 10 60 0");
        assertEquals("AIR: 1\n", c.play("blocks 10 60 0 10 60 0"));
        assertTrue(c.play("ground").endsWith("item COBBLESTONE x1 at 10.0 60.0 0.0\n"));
    }

    @Test
    void dropsGoToTheInventoryAndAreSmelted(@TempDir Path dir) throws Exception {
        Console c = mine(dir, "IRON_ORE", "13");
        c.play("Steve break 1 61 1");
        // With slot 13 on, the raw iron lands in slot 2, after the wand and the stocked ore.
        assertTrue(c.play("Steve inv").contains("  2: RAW_IRON x1\n"));
        // Slot 12 turns on smelting, so the next drop arrives as an ingot and nothing falls to the
        // ground.
        c.play("Steve /mines edit a", "Steve click 12", "Steve close", "Steve break 1 61 1");
        assertTrue(c.play("Steve inv").contains("  3: IRON_INGOT x1\n"));
        assertEquals("", c.play("ground"));
    }

    @Test
    void compressorMakesBlocksOfNine(@TempDir Path dir) throws Exception {
        Console c = mine(dir, "IRON_ORE", "13", "14");
        // 22 given plus 1 mined makes 23 raw iron, which is 2 × 9 + 5: two blocks and five left
        // over.
        c.play("Steve give RAW_IRON 22", "Steve break 1 61 1");
        String inv = c.play("Steve inv");
        assertTrue(inv.contains("  2: RAW_IRON x5\n  3: RAW_IRON_BLOCK x2\n"), inv);
    }

    @Test
    void fullInventoryVoidsDropsAndWarnsOnce(@TempDir Path dir) throws Exception {
        Console c = mine(dir, "STONE", "13");
        // 2176 DIRT is 34 full stacks of 64; with the wand and the stocked STONE, this leaves no
        // room for the cobblestone drop.
        c.play("Steve give DIRT 2176");
        assertEquals("[Steve] title: §4§lINVENTORY FULL! | §cItems are being voided to prevent lag.\n[Steve] sound: BLOCK_NOTE_BLOCK_BASS\n",
                c.play("Steve break 1 61 1"));
        // The second break prints nothing, so the warning is not repeated.
        assertEquals("", c.play("Steve break 1 60 1"));
        assertEquals("", c.play("ground"));
        assertFalse(c.play("Steve inv").contains("COBBLESTONE"));
    }

    @Test
    void fortuneMultipliesDrops(@TempDir Path dir) throws Exception {
        Console c = mine(dir, "IRON_ORE");
        // Fortune III on the held pickaxe turns the one raw iron into four.
        c.play("Steve give DIAMOND_PICKAXE 1 FORTUNE=3", "Steve hold 2", "Steve break 1 61 1");
        assertEquals("item RAW_IRON x4 at 1.0 61.0 1.0\n", c.play("ground"));
        // replace changes every "enabled: true" in config.yml; after reload, the same pickaxe
        // gives one.
        Files.writeString(c.data("config.yml"), Files.readString(c.data("config.yml")).replace("enabled: true", "enabled: false"));
        c.play("Steve /mines reload", "Steve break 1 60 1");
        assertTrue(c.play("ground").endsWith("item RAW_IRON x1 at 1.0 60.0 1.0\n"));
    }

    @Test
    void toolsWearOutAndBreak(@TempDir Path dir) throws Exception {
        Console c = mine(dir, "STONE");
        // One break adds one damage: 5 becomes 6.
        c.play("Steve give DIAMOND_PICKAXE 1 damage=5", "Steve hold 2", "Steve break 1 61 1");
        assertTrue(c.play("Steve inv").contains("  2: DIAMOND_PICKAXE x1 damage=6\n"));
        // 1560 is one under the 1561 durability of DIAMOND_PICKAXE, so the next break destroys the
        // tool with a sound and empties slot 3.
        c.play("Steve give DIAMOND_PICKAXE 1 damage=1560", "Steve hold 3");
        assertEquals("[Steve] sound: ENTITY_ITEM_BREAK\n", c.play("Steve break 1 61 1"));
        assertFalse(c.play("Steve inv").contains("  3:"));

        // Vanilla Unbreaking III lets a tool take damage on about one break in four, near 50 over
        // 200 breaks; the bounds of 21 to 89 leave room for chance.
        c.play("Steve give DIAMOND_PICKAXE 1 UNBREAKING=3 damage=1", "Steve hold 3");
        for (int i = 0; i < 200; i++) {
            c.play("Steve break 1 61 1");
        }
        String inv = c.play("Steve inv");
        int damage = Integer.parseInt(inv.replaceAll("(?s).*  3: DIAMOND_PICKAXE x1 damage=(\\d+).*", "$1"));
        assertTrue(damage > 20 && damage < 90, inv);
        // A pickaxe given with no damage has damage 1 after one break.
        c.play("Steve give DIAMOND_PICKAXE", "Steve hold 4", "Steve break 1 61 1");
        assertTrue(c.play("Steve inv").contains("  4: DIAMOND_PICKAXE x1 damage=1\n"));
    }

    @Test
    void experienceMendsThenGoesToThePlayerOrFalls(@TempDir Path dir) throws Exception {
        Console c = mine(dir, "DIAMOND_ORE");
        c.play("Steve break 1 61 1");
        // Diamond ore's 5 experience falls as one orb at the block's centre.
        assertTrue(c.play("ground").contains("orb 5 at 1.5 61.5 1.5\n"));
        c.play("Steve /mines edit a", "Steve click 13", "Steve close");
        // With drops sent to the inventory, the held MENDING pickaxe loses its 4 damage, no damage
        // is printed, and Steve's total then shows 2.
        c.play("Steve give DIAMOND_PICKAXE 1 MENDING=1 damage=4", "Steve hold 2", "Steve break 1 61 1");
        String inv = c.play("Steve inv");
        assertTrue(inv.contains("  2: DIAMOND_PICKAXE x1 MENDING=1\n") && inv.endsWith("  exp: 2\n"), inv);
    }

    @Test
    void timerModeRefillsAfterTheTimer(@TempDir Path dir) throws Exception {
        // Slots 9, 15 and 10 set timer mode and the first respawn sound, and open the timers
        // prompt, which is still open after mine closes the view.
        Console c = mine(dir, "IRON_ORE", "9", "15", "10");
        // Timers of 3+ players = 2 s and 4+ players = 60 s and a message are set; Alex joins and
        // is sent far from the region.
        c.play("Steve chat 3 2", "wait 0.1", "Steve click 10", "Steve chat 4 60", "wait 0.1", "Steve click 16", "Steve chat &aRefilled!",
                "wait 0.1", "Steve close", "join Alex", "Alex tp 500 64 500");
        // Timer mode leaves broken blocks as air, so two blocks broken a second apart are both
        // still missing.
        c.play("Steve break 1 61 1", "wait 1", "Steve break 1 60 1");
        assertEquals("AIR: 2\nIRON_ORE: 25\n", c.play("blocks 0 60 0 2 62 2"));
        // Within 2.5 s of the first break both come back together. The message reaches every
        // online player, Alex too, and the sound reaches only Steve.
        String refill = c.play("wait 1.5");
        assertEquals("[Steve] §aRefilled!\n[Alex] §aRefilled!\n[Steve] sound: ENTITY_EXPERIENCE_ORB_PICKUP\n", refill);
        assertEquals("IRON_ORE: 27\n", c.play("blocks 0 60 0 2 62 2"));

        // With four players online, which meets the 60-second timer for 4+ players, the block is
        // still air 2.5 s later.
        c.play("join Bob", "join Carl", "Steve break 1 61 1", "wait 2.5");
        assertEquals("AIR: 1\nIRON_ORE: 26\n", c.play("blocks 0 60 0 2 62 2"));
    }

    @Test
    void stopDoesAPendingRefill(@TempDir Path dir) throws Exception {
        Console c = mine(dir, "IRON_ORE", "9");
        // stop disables the plug-in, and the region broken just before must be refilled by then.
        c.play("Steve break 1 61 1", "stop");
        assertEquals("IRON_ORE: 27\n", c.play("blocks 0 60 0 2 62 2"));
    }

    @Test
    void placingInsideAGeneratorIsCancelled(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("empty", "0 60 0", "2 62 2");
        // 1 61 1 is inside the region, so that place is cancelled; 3 61 1 is outside and gets
        // DIRT.
        c.play("Steve place DIRT 1 61 1", "Steve place DIRT 3 61 1");
        assertEquals("AIR: 2\nDIRT: 1\n", c.play("blocks 1 61 1 3 61 1"));
    }
}
