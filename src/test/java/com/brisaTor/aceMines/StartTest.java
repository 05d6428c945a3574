/*
 * Tests the plug-in's lifecycle and its /mines command outside the config view. Console starts the
 * server, which enables the plug-in, then joins Steve as an op and runs /mines wand, so each test
 * begins with that output in started. Files under plugins/AceMines are edited or removed between
 * stop and start, or before a reload. This shows what is written on disable and read on enable or
 * reload.
 */
package com.brisaTor.aceMines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    /**
     * The hex colour appears in §x form, one § before each digit, as the plug-in prints it.
     */
    static final String PREFIX = "§8[§x§0§0§B§4§D§8AceMines§8] ";

    @Test
    void enableWritesTheDefaultConfigAndReadsMinesYml(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        // The enable line is printed before anything Steve sees.
        assertTrue(c.started.startsWith("[AceMines] AceMines has been enabled successfully."), c.started);
        assertTrue(Files.readString(c.data("config.yml")).contains("wand_given"));
        assertTrue(c.started.contains("[Steve] " + PREFIX + "§aYou received the AceMines Wand."), c.started);

        c.play("stop");
        // A hand-written mines.yml, with a generator that has only a world and corners, is read on
        // the next start.
        Files.writeString(c.data("mines.yml"), "hand:\n  world: world\n  minX: 0\n  minY: 0\n  minZ: 0\n  maxX: 1\n  maxY: 1\n  maxZ: 1\n");
        c.start();
        assertTrue(c.play("Steve /mines list").contains("§7 » §bhand"));
    }

    @Test
    void stopWritesMinesYml(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("a", "0 60 0", "1 61 1");
        // The file is removed while the server runs, so what stop writes comes from memory.
        Files.delete(c.data("mines.yml"));
        assertEquals("[AceMines] AceMines disabled.\n", c.play("stop"));
        assertTrue(c.mines().startsWith("a:\n  world: world\n"), c.mines());
    }

    @Test
    void minesAnswersUsageConsoleAndPermission(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        String usage = "§cUsage: /mines";
        assertTrue(c.play("Steve /mines").contains(usage));
        assertTrue(c.play("Steve /mines dig").contains(usage));
        // The console is refused even though the console sender here holds every permission.
        assertEquals("[console] Only players can execute this command.\n", c.play("console /mines list"));
        // Alex, not an op, is refused and gets no wand.
        assertEquals("[Alex] " + PREFIX + "§cYou do not have permission to do that.\n", c.play("join Alex", "Alex /mines wand"));
        assertFalse(c.play("Alex inv").contains("STICK"));
    }

    @Test
    void wandIsANamedStick(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        assertTrue(c.play("Steve inv").contains("  0: STICK x1 §bAceMines Wand | §7Left-Click: Set Pos 1 | §7Right-Click: Set Pos 2\n"));
    }

    @Test
    void listNamesEveryGenerator(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("north", "0 60 0", "1 61 1");
        c.create("south", "0 60 9", "1 61 9");
        String list = c.play("Steve /mines list");
        assertTrue(list.startsWith("[Steve] " + PREFIX + "§3Active Generators:\n"), list);
        assertTrue(list.contains("[Steve] §7 » §bnorth\n") && list.contains("[Steve] §7 » §bsouth\n"), list);
    }

    @Test
    void reloadReadsConfigAndMinesAgain(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("a", "0 60 0", "1 61 1");
        // The reload reply is changed in config.yml, so the reply itself proves the file was read
        // again.
        Files.writeString(c.data("config.yml"), Files.readString(c.data("config.yml"))
                .replace("\"&aConfiguration reloaded.\"", "\"&#FF0000Read again\""));
        // mines.yml now names only b, so after the reload a is gone: the generators are replaced,
        // not merged.
        Files.writeString(c.data("mines.yml"), "b:\n  world: world\n");
        assertEquals("[Steve] " + PREFIX + "§x§F§F§0§0§0§0Read again\n", c.play("Steve /mines reload"));
        String list = c.play("Steve /mines list");
        assertTrue(list.contains("§bb") && !list.contains("§ba"), list);
    }

    @Test
    void tabCompletesSubCommandsAndNames(@TempDir Path dir) throws Exception {
        Console c = new Console(dir);
        c.create("quarry", "0 60 0", "1 61 1");
        // Sub-commands come in this order; a line ending in a space gives an empty last argument,
        // which matches them all.
        assertEquals("[Steve] tab: wand, create, delete, edit, list, reload\n", c.play("Steve tab /mines "));
        assertEquals("[Steve] tab: delete\n", c.play("Steve tab /mines d"));
        assertEquals("[Steve] tab: quarry\n", c.play("Steve tab /mines edit q"));
        // Both edit and delete complete generator names.
        assertEquals("[Steve] tab: quarry\n", c.play("Steve tab /mines delete "));
        // list takes no name, so nothing is offered.
        assertEquals("[Steve] tab: \n", c.play("Steve tab /mines list "));
    }
}
