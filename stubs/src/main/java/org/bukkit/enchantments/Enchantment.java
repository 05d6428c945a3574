// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.enchantments;

public enum Enchantment {
    UNBREAKING, FORTUNE, MENDING
}
