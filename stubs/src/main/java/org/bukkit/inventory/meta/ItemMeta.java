// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new EnumMap<>(Enchantment.class);
    private boolean unbreakable;
    private PersistentDataContainer data = new PersistentDataContainer();

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    public int getEnchantLevel(Enchantment enchantment) {
        return enchants.getOrDefault(enchantment, 0);
    }

    /**
     * The ignoreLevelRestriction flag is ignored, and true comes only for an enchantment not yet
     * present; Bukkit refuses out-of-range levels when the flag is false and also returns true
     * when the level changes.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return enchants.put(enchantment, level) == null;
    }

    /** True while the meta holds no name, lore, enchantment, damage, unbreakable flag or persistent data. */
    public boolean isEmpty() {
        return toString().isEmpty() && !unbreakable && data.isEmpty();
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            copy.enchants = new EnumMap<>(enchants);
            copy.data = new PersistentDataContainer(data);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Enchantments, then name and lore lines, as the console shows them. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        enchants.forEach((enchantment, level) -> text.append(' ').append(enchantment).append('=').append(level));
        if (displayName != null) {
            text.append(' ').append(displayName);
        }
        if (lore != null) {
            lore.forEach(line -> text.append(" | ").append(line));
        }
        return text.toString();
    }
}
