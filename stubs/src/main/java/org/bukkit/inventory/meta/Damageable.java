// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.inventory.meta;

/** The item meta of a tool: it counts the damage taken. */
public class Damageable extends ItemMeta {
    private int damage;

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public String toString() {
        return (damage > 0 ? " damage=" + damage : "") + super.toString();
    }
}
