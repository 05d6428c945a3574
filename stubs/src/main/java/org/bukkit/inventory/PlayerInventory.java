// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.inventory;

import org.bukkit.Material;

/** 36 slots (hotbar 0-8, one of them held); the console puts nothing into the armour slots or the off hand. */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory() {
        super(36, "Inventory");
    }

    public void setHeldItemSlot(int slot) {
        held = slot;
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(held);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public ItemStack getItemInOffHand() {
        return new ItemStack(Material.AIR);
    }

    public ItemStack[] getArmorContents() {
        return new ItemStack[4];
    }
}
