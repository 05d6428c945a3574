/*
 * Checks how generators are made, opened, deleted and kept across a restart, with every step
 * played as Steve through Console lines. Corners come from left and right wand clicks on placed
 * blocks, and /mines create turns that selection into a named region saved in mines.yml. The
 * delete test reads the world back with the blocks line. The restart test stops and starts the
 * same folder and compares the view before and after.
 */
package com.brisaTor.aceMines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneratorTest {

    @Test
    void wandClicksSetTheCorners(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.play("Steve place STONE 3 60 4", "Steve place STONE -2 70 9");
        // Left and right clicks on placed blocks set positions 1 and 2, with the coordinates as
        // given.
        assertTrue(c.play("Steve left 3 60 4").endsWith("§aPosition 1 set to §e3, 60, 4§a.\n"));
        assertTrue(c.play("Steve right -2 70 9").endsWith("§aPosition 2 set to §e-2, 70, 9§a.\n"));
        // No block stands at 5 5 5, so the click is on air with no block and sets nothing.
        assertEquals("", c.play("Steve left 5 5 5"));
        // A plain STICK held from slot 1 is not taken for the wand.
        assertEquals("", c.play("Steve give STICK", "Steve hold 1", "Steve left 3 60 4"));
    }

    @Test
    void createChecksItsInput(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        assertTrue(c.play("Steve /mines create").contains("§cUsage: /mines"));
        // With no corner, and below with only position 1, create asks for both.
        assertTrue(c.play("Steve /mines create a").contains("§cSelect both corners with the wand first."));
        c.play("Steve place STONE 0 60 0", "Steve left 0 60 0");
        assertTrue(c.play("Steve /mines create a").contains("§cSelect both corners with the wand first."));
        // Position 2 is taken in world_nether while position 1 stays in world.
        c.play("Steve tp world_nether 0 64 0", "Steve place STONE 1 60 1", "Steve right 1 60 1");
        assertTrue(c.play("Steve /mines create a").contains("§cBoth corners must be in the same world."));
        c.play("Steve tp world 0 64 0");
        c.create("a", "0 60 0", "1 61 1");
        // New corners do not help, because the name a is already taken.
        assertTrue(c.create("a", "0 60 5", "1 61 5").contains("§cA generator named §ea §calready exists."));
    }

    @Test
    void createMakesAGeneratorAndOpensItsView(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        String out = c.create("quarry", "4 70 -3", "1 60 2");
        assertTrue(out.contains("§aGenerator §equarry §acreated.\n[Steve] view: AceMines Config - quarry\n"), out);
        // Corners given as 4 70 -3 and 1 60 2 are stored as the lower and higher value on each
        // axis.
        assertTrue(c.mines().contains("  minX: 1\n  minY: 60\n  minZ: -3\n  maxX: 4\n  maxY: 70\n  maxZ: 2\n"), c.mines());
        for (String slot : new String[] {"  9: GOLD_BLOCK x1 §bRespawn Mode: §eInstant | §7Click to toggle.",
                "  10: COMPARATOR x1 §aConfigure Timers | §7Active Timers: | §c  Default (5 seconds) |  | §bClick to edit in chat.",
                "  11: CHEST x1 §dConfigure Blocks | §c  No blocks configured! |  | §bClick to open Block Configurator.",
                "  12: COBBLESTONE x1 §6Auto Smelt: §cDisabled", "  13: DROPPER x1 §6Drop Mode: §eDrop on Ground",
                "  14: STICK x1 §6Compressor: §cDisabled", "  15: NOTE_BLOCK x1 §eRespawn Sound | §7Current: §bNone",
                "  16: PAPER x1 §bRespawn Message | §7Current: §cNone", "  17: EMERALD_BLOCK x1 §aSave & Fill Region"}) {
            assertTrue(out.contains(slot), slot);
        }
        // The selection is used up by create, so a second create needs new corners.
        assertTrue(c.play("Steve /mines create other").contains("§cSelect both corners with the wand first."));
    }

    @Test
    void editOpensTheView(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("a", "0 60 0", "1 61 1");
        // Closing first shows that edit opens the view by itself.
        assertTrue(c.play("Steve close", "Steve /mines edit a").contains("[Steve] view: AceMines Config - a\n"));
        assertTrue(c.play("Steve /mines edit b").contains("§cNo generator named §eb§c."));
    }

    @Test
    void deleteRemovesTheGeneratorAndEmptiesItsRegion(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        // big covers 8000 blocks and is stocked with STONE; small stays as a second, untouched
        // generator.
        c.create("big", "0 60 0", "19 79 19");
        c.stock("big", "STONE");
        c.create("small", "30 60 0", "31 61 1");
        assertTrue(c.play("Steve /mines delete big").contains("§aGenerator §ebig §adeleted."));
        assertFalse(c.mines().contains("big:"));
        // The region empties over ticks: after one tick 6000 of the 8000 blocks are air, and after
        // the next all of them are.
        assertEquals("AIR: 6000\nSTONE: 2000\n", c.play("wait 0.05", "blocks 0 60 0 19 79 19"));
        assertEquals("AIR: 8000\n", c.play("wait 0.05", "blocks 0 60 0 19 79 19"));
        assertTrue(c.play("Steve /mines delete big").contains("§cNo generator named §ebig§c."));
        c.play("Steve place DIRT 30 61 0", "Steve place DIRT 5 61 5");
        // The small generator still cancels a place inside it, while the deleted region takes the
        // DIRT.
        assertEquals("AIR: 1\n", c.play("blocks 30 61 0 30 61 0"));
        assertEquals("DIRT: 1\n", c.play("blocks 5 61 5 5 61 5"));
    }

    @Test
    void generatorsComeBackAfterARestart(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("a", "0 60 0", "2 62 2");
        c.stock("a", "IRON_ORE");
        // Every button is changed and a timer and a message are set, so each of them must come
        // back after the restart.
        String before = c.play("Steve /mines edit a", "Steve click 9", "Steve click 12", "Steve click 13", "Steve click 14",
                "Steve click 15", "Steve click 10", "Steve chat 3 40", "wait 0.1", "Steve click 16", "Steve chat &eRefilled", "wait 0.1");
        c.play("stop");
        // start runs a new server on the same folder and rejoins Steve with a new wand, so the
        // generators can only come from mines.yml.
        c.start();
        String view = before.substring(before.lastIndexOf("[Steve] view: AceMines Config - a"));
        assertTrue(view.contains("§eRefilled") && view.contains("3+ players = 40s"), view);
        // The view after the restart must match the last one printed before, character for
        // character.
        assertEquals(view, c.play("Steve /mines edit a"));
    }
}
