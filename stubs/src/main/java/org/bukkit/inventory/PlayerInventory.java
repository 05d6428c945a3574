// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.inventory;

import org.bukkit.Material;

/** 36 slots (hotbar 0-8, one of them held), armour and off hand. */
public class PlayerInventory extends Inventory {
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;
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
        return offHand == null ? new ItemStack(Material.AIR) : offHand;
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }
}
