// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit;

import java.util.Locale;

/** Blocks take no argument; items give their maximum durability (0 for items that take no damage). */
public enum Material {
    /**
     * Lists only these materials, where Bukkit's enum has every block and item; any other name
     * makes matchMaterial give null.
     */
    AIR, STONE, COBBLESTONE, DEEPSLATE, COBBLED_DEEPSLATE, DIRT, SAND, RED_SAND, GLASS, CLAY, NETHERRACK, ANCIENT_DEBRIS,
    COAL_ORE, IRON_ORE, GOLD_ORE, COPPER_ORE, DIAMOND_ORE, EMERALD_ORE, LAPIS_ORE, REDSTONE_ORE,
    COAL_BLOCK, IRON_BLOCK, GOLD_BLOCK, COPPER_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, LAPIS_BLOCK, REDSTONE_BLOCK,
    NETHERITE_BLOCK, RAW_IRON_BLOCK, RAW_GOLD_BLOCK, RAW_COPPER_BLOCK, SLIME_BLOCK, HAY_BLOCK, BONE_BLOCK,
    CHEST, FURNACE, HOPPER, DROPPER, PISTON, NOTE_BLOCK, COMPARATOR, GRAY_STAINED_GLASS_PANE,
    STICK(0), ARROW(0), CLOCK(0), PAPER(0), COAL(0), RAW_IRON(0), RAW_GOLD(0), RAW_COPPER(0), IRON_INGOT(0),
    GOLD_INGOT(0), COPPER_INGOT(0), NETHERITE_SCRAP(0), NETHERITE_INGOT(0), DIAMOND(0), EMERALD(0), REDSTONE(0),
    LAPIS_LAZULI(0), SLIME_BALL(0), WHEAT(0), BONE_MEAL(0), CLAY_BALL(0), BRICK(0), NETHER_BRICK(0),
    WOODEN_PICKAXE(59), STONE_PICKAXE(131), GOLDEN_PICKAXE(32), IRON_PICKAXE(250), DIAMOND_PICKAXE(1561),
    NETHERITE_PICKAXE(2031);

    private final int maxDurability;

    Material() {
        this(-1);
    }

    Material(int maxDurability) {
        this.maxDurability = maxDurability;
    }

    public boolean isBlock() {
        return maxDurability < 0;
    }

    public int getMaxDurability() {
        return Math.max(0, maxDurability);
    }

    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
