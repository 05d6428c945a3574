// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.inventory;

import java.io.PrintStream;
import java.util.HashMap;

/** Slots of items; an item whose amount drops to 0 is gone. */
public class Inventory {
    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    private void dropEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].getAmount() <= 0) {
                items[i] = null;
            }
        }
    }

    public ItemStack getItem(int slot) {
        dropEmpty();
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null ? null : item.clone();
    }

    public ItemStack[] getContents() {
        dropEmpty();
        return items.clone();
    }

    /** Fills similar stacks first, then empty slots, up to 64 an item (tools 1); gives back what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        dropEmpty();
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack add = stacks[n].clone();
            // Bukkit caps each stack at the material's own max stack size (16 for ender pearls,
            // for instance), while this stub allows 64 for anything without durability.
            int max = add.getType().getMaxDurability() > 0 ? 1 : 64;
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < items.length && add.getAmount() > 0; i++) {
                    if (pass == 0 ? items[i] == null || !items[i].isSimilar(add) : items[i] != null) {
                        continue;
                    }
                    if (items[i] == null) {
                        items[i] = add.clone();
                        items[i].setAmount(0);
                    }
                    int moved = Math.min(max - items[i].getAmount(), add.getAmount());
                    items[i].setAmount(items[i].getAmount() + moved);
                    add.setAmount(add.getAmount() - moved);
                }
            }
            if (add.getAmount() > 0) {
                left.put(n, add);
            }
        }
        return left;
    }

    /**
     * Returns nothing, unlike Bukkit, whose removeItem gives back a map of the stacks it could not
     * remove.
     */
    public void removeItem(ItemStack... stacks) {
        for (ItemStack remove : stacks) {
            int need = remove.getAmount();
            for (int i = 0; i < items.length && need > 0; i++) {
                if (items[i] != null && items[i].isSimilar(remove)) {
                    int taken = Math.min(need, items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() - taken);
                    need -= taken;
                }
            }
        }
        dropEmpty();
    }

    /** A line a filled slot; consecutive slots that hold the same share one line. */
    public void print(PrintStream out) {
        dropEmpty();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                continue;
            }
            String text = items[i].toString();
            int last = i;
            while (last + 1 < items.length && items[last + 1] != null && items[last + 1].toString().equals(text)) {
                last++;
            }
            out.println("  " + (last == i ? i : i + "-" + last) + ": " + text);
            i = last;
        }
    }
}
