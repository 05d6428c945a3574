// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy; tools get a Damageable one. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        // For AIR this stub still makes a fresh ItemMeta, while Bukkit's getItemMeta returns null.
        return type.getMaxDurability() > 0 ? new Damageable() : new ItemMeta();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.getEnchantLevel(enchantment);
    }

    /**
     * A null argument throws here, whereas Bukkit's isSimilar returns false for null.
     */
    public boolean isSimilar(ItemStack other) {
        return other.type == type && other.metaText().equals(metaText());
    }

    private String metaText() {
        return meta == null ? "" : meta.toString();
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** The material and amount, then damage, enchantments, name and lore. */
    @Override
    public String toString() {
        return type + " x" + amount + metaText();
    }
}
