// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A player on the console: what the player would see is printed behind [name]. An op holds every permission. */
public class Player extends Entity implements CommandSender {
    private final String name;
    private final boolean op;
    private final PrintStream out;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView view;
    private int experience;

    public Player(String name, boolean op, PrintStream out, Location location) {
        super(location);
        this.name = name;
        this.op = op;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Gives null when nothing is open, unlike Bukkit, which then returns the player's own crafting
     * view.
     */
    public InventoryView getOpenInventory() {
        return view;
    }

    /** Closes the open view first, then shows the new one above the player's own inventory. */
    public void openInventory(Inventory top) {
        // No InventoryOpenEvent is fired, so nothing can cancel the opening, unlike Bukkit.
        closeInventory();
        view = new InventoryView(top, inventory);
        sendMessage("view: " + view.getTitle());
        top.print(out);
    }

    public void closeInventory() {
        if (view != null) {
            view = null;
            Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(this));
            sendMessage("view closed");
        }
    }

    /**
     * Location, volume and pitch are ignored, whereas Bukkit plays the sound at that spot.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) {
        sendMessage("sound: " + sound);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("title: " + title + " | " + subtitle);
    }

    public void giveExp(int amount) {
        experience += amount;
    }

    public int getTotalExperience() {
        return experience;
    }

    public double getX() {
        return getLocation().getX();
    }

    public double getY() {
        return getLocation().getY();
    }

    public double getZ() {
        return getLocation().getZ();
    }
}
