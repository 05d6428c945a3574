package com.brisaTor.aceMines;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;

/**
 * Starts the stand-in server in a folder whose plugins/ holds the built plug-in classes, as the README starts it
 * with the jar, and plays console lines. Steve, an op holding the wand in slot 0, has joined.
 */
class Console {
    final Path folder;
    String started;
    private ByteArrayOutputStream out;
    private Server server;

    Console(Path folder) throws Exception {
        this.folder = folder;
        Files.createDirectories(folder.resolve("plugins"));
        Files.createSymbolicLink(folder.resolve("plugins/AceMines-classes"), Path.of("target/classes").toAbsolutePath());
        start();
    }

    void start() throws Exception {
        out = new ByteArrayOutputStream();
        server = new Server(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.start();
        started = play("join Steve op", "Steve /mines wand");
    }

    /** Plays the lines and gives back what they printed. */
    String play(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return printed;
    }

    Path data(String file) {
        return folder.resolve("plugins/AceMines/" + file);
    }

    String mines() throws IOException {
        return Files.readString(data("mines.yml"));
    }

    /** Selects the two corners with the wand (standing blocks are clicked) and creates the generator. */
    String create(String name, String corner1, String corner2) {
        return play("Steve hold 0", "Steve place STONE " + corner1, "Steve place STONE " + corner2, "Steve left " + corner1,
                "Steve right " + corner2, "Steve /mines create " + name);
    }

    /** Gives one block of the material (into slot 1), adds it in the weights view at 100 and fills the region. */
    String stock(String name, String material) {
        return play("Steve give " + material, "Steve /mines edit " + name, "Steve click 11", "Steve click 55", "Steve click 45",
                "Steve click 17", "wait 0.2");
    }
}
