// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Raw slots count the top inventory first, then the player's own 36 slots. */
public class InventoryClickEvent extends Event {
    private final Player who;
    private final InventoryView view;
    private final int rawSlot;
    private final ClickType click;

    public InventoryClickEvent(Player who, InventoryView view, int rawSlot, ClickType click) {
        this.who = who;
        this.view = view;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public Player getWhoClicked() {
        return who;
    }

    public InventoryView getView() {
        return view;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isLeftClick() {
        return click == ClickType.LEFT || click == ClickType.SHIFT_LEFT;
    }

    public Inventory getClickedInventory() {
        int top = view.getTopInventory().getSize();
        if (rawSlot < 0 || rawSlot >= top + view.getBottomInventory().getSize()) {
            return null;
        }
        return rawSlot < top ? view.getTopInventory() : view.getBottomInventory();
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        if (clicked == null) {
            return null;
        }
        // Bottom slots are read at rawSlot minus the top size, unlike Bukkit, which maps the last
        // nine raw slots to hotbar slots 0 to 8.
        return clicked.getItem(clicked == view.getTopInventory() ? rawSlot : rawSlot - view.getTopInventory().getSize());
    }
}
