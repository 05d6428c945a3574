// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit.block;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    /**
     * applyPhysics is ignored, unlike Bukkit, which then updates neighbouring blocks.
     */
    public void setType(Material type, boolean applyPhysics) {
        world.setType(x, y, z, type);
    }

    /** A small drop table: stone gives cobblestone, ores give their raw item or gem, the rest drop themselves. */
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
        // Tool and entity are ignored, unlike Bukkit, where Fortune adds drops and stone mined by
        // hand drops nothing.
        Material drop = switch (getType()) {
            case AIR -> null;
            case STONE -> Material.COBBLESTONE;
            case DEEPSLATE -> Material.COBBLED_DEEPSLATE;
            case CLAY -> Material.CLAY_BALL;
            case COAL_ORE -> Material.COAL;
            case IRON_ORE -> Material.RAW_IRON;
            case GOLD_ORE -> Material.RAW_GOLD;
            case COPPER_ORE -> Material.RAW_COPPER;
            case DIAMOND_ORE -> Material.DIAMOND;
            case EMERALD_ORE -> Material.EMERALD;
            case LAPIS_ORE -> Material.LAPIS_LAZULI;
            case REDSTONE_ORE -> Material.REDSTONE;
            default -> getType();
        };
        return drop == null ? new ArrayList<>() : new ArrayList<>(List.of(new ItemStack(drop)));
    }
}
