// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A world's blocks are AIR until set; items and orbs that fall stay on the ground. */
public class World {
    private final String name;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    final List<Entity> ground = new ArrayList<>();

    World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), type);
        }
    }

    public List<Player> getPlayers() {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).collect(Collectors.toList());
    }

    public Item dropItemNaturally(Location at, ItemStack item) {
        Item dropped = new Item(at, item.clone());
        ground.add(dropped);
        return dropped;
    }

    /** The experience orb is the only entity that AceMines spawns. */
    public <T extends Entity> T spawn(Location at, Class<T> type) {
        T orb = type.cast(new ExperienceOrb(at));
        ground.add(orb);
        return orb;
    }
}
