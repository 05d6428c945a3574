/*
 * Runs cuboid mining regions that refill themselves with blocks drawn at random by weight. Admins
 * mark two corners with a tagged stick, create a named region, and then set it up through chest
 * GUIs and chat prompts. Every region is stored in mines.yml and indexed by world and chunk, so a
 * block break or place can find its region quickly. A break inside a region with weights is
 * cancelled and redone by hand: durability, drops, experience and then either an instant
 * replacement block or a timed refill. The timed refill is picked up by a repeating task and
 * spread over several ticks; pending refills are finished at once on disable or reload.
 */
package com.brisaTor.aceMines;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One object serves as the plugin, the command executor, the tab completer and the event listener,
 * so onEnable passes this same instance to each registration.
 */
public class AceMines extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    /**
     * Colorized once in loadConfig and put in front of nearly every player message; it stays null
     * until loadConfig has run.
     */
    String prefix;
    /**
     * Message texts from the config's messages section, keyed by their names there and colorized
     * on load; getMsg gives a red placeholder for any key that is absent.
     */
    private final Map<String, String> messages = new HashMap<>();
    /**
     * The cycle of respawn sounds for GUI slot 15. Index 0 is null and stands for no sound, so
     * cycling past the last entry wraps back to silence.
     */
    private static final Sound[] GENS_SOUNDS = {
            null,
            Sound.ENTITY_EXPERIENCE_ORB_PICKUP,
            Sound.ENTITY_PLAYER_LEVELUP,
            Sound.BLOCK_NOTE_BLOCK_PLING,
            Sound.BLOCK_NOTE_BLOCK_CHIME,
            Sound.BLOCK_NOTE_BLOCK_BELL,
            Sound.BLOCK_NOTE_BLOCK_XYLOPHONE,
            Sound.BLOCK_NOTE_BLOCK_HARP,
            Sound.BLOCK_NOTE_BLOCK_BIT,
            Sound.BLOCK_AMETHYST_BLOCK_CHIME,
            Sound.BLOCK_AMETHYST_BLOCK_RESONATE,
            Sound.BLOCK_BEACON_ACTIVATE,
            Sound.BLOCK_RESPAWN_ANCHOR_CHARGE,
            Sound.BLOCK_ENCHANTMENT_TABLE_USE,
            Sound.BLOCK_END_PORTAL_FRAME_FILL,
            Sound.BLOCK_PORTAL_AMBIENT,
            Sound.BLOCK_CONDUIT_ACTIVATE,
            Sound.ENTITY_ALLAY_ITEM_GIVEN,
            Sound.ENTITY_FIREWORK_ROCKET_LAUNCH,
            Sound.ENTITY_FIREWORK_ROCKET_BLAST,
            Sound.ENTITY_ILLUSIONER_CAST_SPELL,
            Sound.ENTITY_EVOKER_CAST_SPELL,
            Sound.ENTITY_ENDER_DRAGON_GROWL,
            Sound.ENTITY_ENDER_DRAGON_AMBIENT,
            Sound.ENTITY_ELDER_GUARDIAN_CURSE,
            Sound.EVENT_RAID_HORN,
            Sound.ENTITY_WITHER_SPAWN
    };

    /**
     * Wand corners per player: index 0 is set by a left click, index 1 by a right click. The entry
     * is removed after a successful create.
     */
    private final Map<UUID, Location[]> selections = new ConcurrentHashMap<>();
    /**
     * Regions keyed by the name exactly as typed, so lookups are case-sensitive, even though tab
     * completion matches names in any case.
     */
    private final Map<String, Generator> generators = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds of the last inventory-full title shown to each player, used to show
     * that warning at most once every 2000 ms.
     */
    private final Map<UUID, Long> lastFullWarn = new ConcurrentHashMap<>();
    /**
     * World name to chunk key to the regions whose cuboid touches that chunk. indexGenerator only
     * appends to it, so removing a region means clearing and rebuilding the whole index.
     */
    private final Map<String, Map<Long, List<Generator>>> worldChunkMap = new ConcurrentHashMap<>();

    /**
     * Each of these three maps links a player to the name of the region being edited. An entry in
     * the timer or message map makes onChat take that player's next chat line as input, and the
     * block map marks an open block editor so that closing it saves.
     */
    private final Map<UUID, String> editingGenTimers = new ConcurrentHashMap<>();
    private final Map<UUID, String> editingGenBlocks = new ConcurrentHashMap<>();
    private final Map<UUID, String> editingGenMessage = new ConcurrentHashMap<>();

    /**
     * Marker key written into the wand's persistent data; onWandInteract recognizes the wand by
     * this key alone, not by its name or lore.
     */
    private NamespacedKey WAND_KEY;
    /**
     * Number of block positions each region task visits per tick. For example, a 50×50×50 region
     * of 125000 blocks needs 21 ticks.
     */
    private static final int REGION_BATCH_SIZE_PER_TICK = 6000;

    /**
     * Set in onEnable before loadGenerators reads it. dataConfig remains null when mines.yml does
     * not exist yet, and saveGenerators then creates an empty one.
     */
    private File dataFile;
    private FileConfiguration dataConfig;
    /**
     * Radius in blocks around a region's center in which the respawn sound is heard. The squared
     * form is what gets compared, and 0 turns the sound off.
     */
    private int respawnSoundDistanceBlocks = 100;
    double respawnSoundDistanceSquared = 100.0 * 100.0;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml on first run so that loadConfig has a file to read.
        saveDefaultConfig();
        loadConfig();

        // The key and the data file must exist before loadGenerators and the event handlers run,
        // because both of them use these values.
        WAND_KEY = new NamespacedKey(this, "acemines_wand");
        dataFile = new File(getDataFolder(), "mines.yml");

        loadGenerators();

        // Registers this object as listener and as handler and completer of /mines; getCommand
        // would return null if the command were not declared for the plugin.
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("mines").setExecutor(this);
        getCommand("mines").setTabCompleter(this);

        // Checks for timed refills that are due every 5 ticks, which is about every 250 ms at 20
        // ticks per second, beginning 5 ticks after enable.
        new BukkitRunnable() {
            @Override
            public void run() {
                tickRespawns();
            }
        }.runTaskTimer(this, 5L, 5L);

        getLogger().info("AceMines has been enabled successfully.");
    }

    @Override
    public void onDisable() {
        // Saving comes first. respawnAt is never written to the file, so any refill still pending
        // is finished here at once instead of being lost.
        saveGenerators();
        forcePopAllRespawns();
        getLogger().info("AceMines disabled.");
    }

    /**
     * Translates '&#RRGGBB' hex codes and legacy '&' color codes.
     */
    String colorize(String text) {
        if (text == null) {
            return null;
        }
        // Each "&#RRGGBB" found is swapped for the matching hex color code. For example,
        // "&#FF8800Hi" becomes the code for #FF8800 followed by "Hi".
        Pattern pattern = Pattern.compile("&#[a-fA-F0-9]{6}");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String color = text.substring(matcher.start(), matcher.end());
            // String.replace swaps every copy of that exact code in one step, so a color that
            // repeats is handled in a single pass.
            text = text.replace(color, net.md_5.bungee.api.ChatColor.of(color.replace("&", "")) + "");
            // The text has just changed, so the matcher is built again on the new string instead
            // of continuing on stale positions.
            matcher = pattern.matcher(text);
        }
        // Legacy codes such as "&a" are translated last, after the hex codes have been turned into
        // section-sign sequences.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private void loadConfig() {
        // Reads config.yml from disk again, so /mines reload picks up edits made to the file; the
        // old messages are cleared first so keys that were deleted do not linger.
        reloadConfig();
        FileConfiguration config = getConfig();
        messages.clear();

        prefix = colorize(config.getString("prefix", "&8[&bAceMines&8] "));

        if (config.contains("messages")) {
            for (String key : config.getConfigurationSection("messages").getKeys(false)) {
                messages.put(key, colorize(config.getString("messages." + key)));
            }
        }

        // A negative distance is raised to 0. The value is squared once here so distance checks
        // need no square root, for example 100 becomes 10000.
        respawnSoundDistanceBlocks = Math.max(0, config.getInt("respawn_effects.sound_distance", 100));
        respawnSoundDistanceSquared = (double) respawnSoundDistanceBlocks * respawnSoundDistanceBlocks;
    }

    String getMsg(String key) {
        return messages.getOrDefault(key, ChatColor.RED + "Missing message: " + key);
    }

    /**
     * True when the squared distance between the two points is within rangeSquared. A range of 0
     * or less always fails, so a sound distance of 0 reaches no one. Example: with range 100
     * (10000), a player 60 blocks off in x and 80 in z gives 3600 + 6400 = 10000 and is in range.
     */
    static boolean isWithinRangeSquared(double sourceX, double sourceY, double sourceZ, double targetX, double targetY,
            double targetZ, double rangeSquared) {
        if (rangeSquared <= 0.0) {
            return false;
        }

        double deltaX = targetX - sourceX;
        double deltaY = targetY - sourceY;
        double deltaZ = targetZ - sourceZ;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ <= rangeSquared;
    }

    /**
     * Both bounds are inclusive on every axis, matching the way regions store their min and max
     * corners from the selected blocks.
     */
    static boolean isWithinCuboid(int x, int y, int z, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * Maps a drop to its smelted form for auto-smelt; any material not listed comes back
     * unchanged, so smelting is a no-op for it.
     */
    private Material getSmelted(Material mat) {
        switch (mat) {
            case RAW_IRON -> {
                return Material.IRON_INGOT;
            }
            case RAW_GOLD -> {
                return Material.GOLD_INGOT;
            }
            case RAW_COPPER -> {
                return Material.COPPER_INGOT;
            }
            case ANCIENT_DEBRIS -> {
                return Material.NETHERITE_SCRAP;
            }
            case COBBLESTONE -> {
                return Material.STONE;
            }
            case SAND, RED_SAND -> {
                return Material.GLASS;
            }
            case CLAY_BALL -> {
                return Material.BRICK;
            }
            case NETHERRACK -> {
                return Material.NETHER_BRICK;
            }
            case COBBLED_DEEPSLATE -> {
                return Material.DEEPSLATE;
            }
            default -> {
                return mat;
            }
        }
    }

    /**
     * Maps an item to the block crafted from nine of it. It returns null when there is no such
     * block, and compressInventory treats null as nothing to do.
     */
    private Material getCompressed(Material mat) {
        switch (mat) {
            case RAW_IRON -> {
                return Material.RAW_IRON_BLOCK;
            }
            case RAW_GOLD -> {
                return Material.RAW_GOLD_BLOCK;
            }
            case RAW_COPPER -> {
                return Material.RAW_COPPER_BLOCK;
            }
            case DIAMOND -> {
                return Material.DIAMOND_BLOCK;
            }
            case IRON_INGOT -> {
                return Material.IRON_BLOCK;
            }
            case GOLD_INGOT -> {
                return Material.GOLD_BLOCK;
            }
            case COPPER_INGOT -> {
                return Material.COPPER_BLOCK;
            }
            case EMERALD -> {
                return Material.EMERALD_BLOCK;
            }
            case REDSTONE -> {
                return Material.REDSTONE_BLOCK;
            }
            case LAPIS_LAZULI -> {
                return Material.LAPIS_BLOCK;
            }
            case COAL -> {
                return Material.COAL_BLOCK;
            }
            case NETHERITE_INGOT -> {
                return Material.NETHERITE_BLOCK;
            }
            case SLIME_BALL -> {
                return Material.SLIME_BLOCK;
            }
            case WHEAT -> {
                return Material.HAY_BLOCK;
            }
            case BONE_MEAL -> {
                return Material.BONE_BLOCK;
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * Turns all whole groups of nine of one item across the player's inventory into blocks. For
     * example, 20 raw iron spread over several stacks becomes 2 raw iron blocks with 2 raw iron
     * left; blocks that do not fit are dropped at the player's feet.
     */
    @SuppressWarnings("deprecation")
    private void compressInventory(Player player, Material playerItem) {
        Material compressed = getCompressed(playerItem);
        if (compressed == null) {
            return;
        }

        Inventory inventory = player.getInventory();
        int total = 0;
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == playerItem) {
                total += item.getAmount();
            }
        }

        // Anything under nine leaves the inventory untouched; integer division drops the
        // remainder, which stays as loose items.
        if (total >= 9) {
            int groups = total / 9;
            int toRemove = groups * 9;
            // The ingots are removed before the blocks are added, so the slots they free can hold
            // the new blocks.
            inventory.removeItem(new ItemStack(playerItem, toRemove));
            HashMap<Integer, ItemStack> overflow = inventory.addItem(new ItemStack(compressed, groups));
            for (ItemStack item : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }
    }

    /**
     * Rebuilds the regions and the chunk index from mines.yml, one top-level key per region. With
     * no file both maps are just emptied, which /mines reload also relies on. respawnAt and
     * filling start at zero and false on each fresh object.
     */
    private void loadGenerators() {
        generators.clear();
        worldChunkMap.clear();
        if (!dataFile.exists()) {
            return;
        }

        // The loaded configuration is kept in dataConfig so that later saves rewrite the same
        // object.
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        for (String key : dataConfig.getKeys(false)) {
            ConfigurationSection sec = dataConfig.getConfigurationSection(key);
            if (sec == null) {
                continue;
            }

            Generator g = new Generator();
            g.name = key;
            g.world = sec.getString("world");
            g.minX = sec.getInt("minX");
            g.minY = sec.getInt("minY");
            g.minZ = sec.getInt("minZ");
            g.maxX = sec.getInt("maxX");
            g.maxY = sec.getInt("maxY");
            g.maxZ = sec.getInt("maxZ");
            g.instantMode = sec.getBoolean("instantMode");
            g.autoPickup = sec.getBoolean("autoPickup");
            g.autoSmelt = sec.getBoolean("autoSmelt", false);
            g.compressor = sec.getBoolean("compressor", false);
            g.respawnMessage = sec.getString("respawnMessage", "");

            // A sound name that does not match any Sound constant is skipped, which leaves the
            // region silent.
            String soundStr = sec.getString("respawnSound");
            if (soundStr != null && !soundStr.isEmpty()) {
                try {
                    g.respawnSound = Sound.valueOf(soundStr);
                } catch (Exception ignored) {
                }
            }

            if (sec.contains("timers")) {
                for (String cStr : sec.getConfigurationSection("timers").getKeys(false)) {
                    // Timer keys are online-player thresholds stored as strings, so they are
                    // parsed back to int. A key that is not numeric throws here and stops the
                    // loading loop.
                    g.timers.put(Integer.parseInt(cStr), sec.getInt("timers." + cStr));
                }
            }

            if (sec.contains("blocks")) {
                for (String matStr : sec.getConfigurationSection("blocks").getKeys(false)) {
                    // Material names that no longer resolve are dropped. Weights are read as
                    // stored, and rebuildCache later skips any that are 0 or below.
                    Material m = Material.matchMaterial(matStr);
                    if (m != null) {
                        g.blocks.put(m, sec.getInt("blocks." + matStr));
                    }
                }
                // Without this call the draw tables stay empty and totalWeight stays 0, so the
                // region would neither fill nor intercept breaks.
                g.rebuildCache();
            }
            // A region is indexed as soon as it is stored, so breaks find it right away.
            generators.put(key, g);
            indexGenerator(g);
        }
    }

    /**
     * Writes every region back to mines.yml. It is called after almost every edit from commands,
     * GUIs and chat, and again on disable.
     */
    private void saveGenerators() {
        if (dataConfig == null) {
            dataConfig = new YamlConfiguration();
        }
        // Clears every old top-level key first so that regions deleted since the last save do not
        // come back on the next load.
        for (String key : dataConfig.getKeys(false)) {
            dataConfig.set(key, null);
        }

        for (Generator g : generators.values()) {
            ConfigurationSection sec = dataConfig.createSection(g.name);
            sec.set("world", g.world);
            sec.set("minX", g.minX);
            sec.set("minY", g.minY);
            sec.set("minZ", g.minZ);
            sec.set("maxX", g.maxX);
            sec.set("maxY", g.maxY);
            sec.set("maxZ", g.maxZ);
            sec.set("instantMode", g.instantMode);
            sec.set("autoPickup", g.autoPickup);
            sec.set("autoSmelt", g.autoSmelt);
            sec.set("compressor", g.compressor);
            sec.set("respawnMessage", g.respawnMessage);
            // Setting a null value removes the key, so a region with no sound stores no
            // respawnSound entry and loads back as none.
            sec.set("respawnSound", g.respawnSound == null ? null : g.respawnSound.name());

            // Timers and blocks become nested keys, for example timers.10 set to 15 and
            // blocks.STONE set to 60, the same layout loadGenerators reads.
            for (Map.Entry<Integer, Integer> entry : g.timers.entrySet()) {
                sec.set("timers." + entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Material, Integer> entry : g.blocks.entrySet()) {
                sec.set("blocks." + entry.getKey().name(), entry.getValue());
            }
        }
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            getLogger().severe("Failed to save mines.yml!");
        }
    }

    /**
     * Packs two chunk coordinates into one long: x in the low 32 bits and z in the high 32.
     * Masking keeps a negative x from filling the upper bits, so x=-1 and z=0 become
     * 0x00000000FFFFFFFF.
     */
    private long getChunkKey(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    /**
     * Adds the region to the list of every chunk its cuboid overlaps. ">> 4" floors toward
     * negative infinity, so minX -20 and maxX 5 cover chunks -2 through 0.
     */
    private void indexGenerator(Generator gen) {
        Map<Long, List<Generator>> chunks = worldChunkMap.computeIfAbsent(gen.world, k -> new ConcurrentHashMap<>());
        int minCX = gen.minX >> 4;
        int maxCX = gen.maxX >> 4;
        int minCZ = gen.minZ >> 4;
        int maxCZ = gen.maxZ >> 4;
        for (int x = minCX; x <= maxCX; x++) {
            for (int z = minCZ; z <= maxCZ; z++) {
                chunks.computeIfAbsent(getChunkKey(x, z), k -> new ArrayList<>()).add(gen);
            }
        }
    }

    /**
     * Looks up only the regions listed for the block's chunk and returns the first whose cuboid
     * contains the point. When regions overlap, the one indexed earlier for that chunk wins.
     */
    private Generator getGeneratorAt(String world, int x, int y, int z) {
        Map<Long, List<Generator>> chunks = worldChunkMap.get(world);
        if (chunks == null) {
            return null;
        }
        List<Generator> list = chunks.get(getChunkKey(x >> 4, z >> 4));
        if (list == null) {
            return null;
        }
        for (Generator g : list) {
            if (isWithinCuboid(x, y, z, g.minX, g.minY, g.minZ, g.maxX, g.maxY, g.maxZ)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Runs on the main thread from the 5-tick timer. It starts an async, air-only refill for each
     * timed region whose time has come and that is not already filling.
     */
    void tickRespawns() {
        long now = System.currentTimeMillis();
        for (Generator g : generators.values()) {
            if (!g.instantMode && g.respawnAt > 0 && g.respawnAt <= now && !g.filling) {
                // Clear the pending respawn before the refill starts.
                g.respawnAt = 0;
                fillRegionAirOnlyAsync(g, true);
            }
        }
    }

    /**
     * Refills pending timed regions in one synchronous pass. Regions in instant mode, or with no
     * pending time, are left as they are.
     */
    private void forcePopAllRespawns() {
        for (Generator g : generators.values()) {
            if (!g.instantMode && g.respawnAt > 0) {
                fillRegionAirOnlySync(g);
            }
        }
    }

    /**
     * Handles /mines. Only players holding acemines.admin get past the first two checks, and the
     * first argument picks the action in any letter case. Every path returns true, so Bukkit never
     * prints its own usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can execute this command.");
            return true;
        }
        Player p = (Player) sender;
        if (!p.hasPermission("acemines.admin")) {
            p.sendMessage(prefix + getMsg("no_permission"));
            return true;
        }

        if (args.length == 0) {
            p.sendMessage(prefix + getMsg("invalid_usage"));
            return true;
        }

        if (args[0].equalsIgnoreCase("wand")) {
            ItemStack wand = new ItemStack(Material.STICK);
            ItemMeta meta = wand.getItemMeta();
            meta.setDisplayName(ChatColor.AQUA + "AceMines Wand");
            // A byte value of 1 under WAND_KEY is what marks the stick; a plain stick renamed the
            // same way is not treated as a wand.
            meta.getPersistentDataContainer().set(WAND_KEY, PersistentDataType.BYTE, (byte) 1);
            meta.setLore(Arrays.asList(ChatColor.GRAY + "Left-Click: Set Pos 1", ChatColor.GRAY + "Right-Click: Set Pos 2"));
            wand.setItemMeta(meta);
            p.getInventory().addItem(wand);
            p.sendMessage(prefix + getMsg("wand_given"));
            return true;
        }

        if (args[0].equalsIgnoreCase("create")) {
            if (args.length < 2) {
                p.sendMessage(prefix + getMsg("invalid_usage"));
                return true;
            }
            String name = args[1];
            if (generators.containsKey(name)) {
                p.sendMessage(prefix + getMsg("already_exists").replace("%name%", name));
                return true;
            }

            Location[] locs = selections.get(p.getUniqueId());
            if (locs == null || locs[0] == null || locs[1] == null) {
                p.sendMessage(prefix + getMsg("incomplete_selection"));
                return true;
            }
            // The two corners are compared by world name, so a selection cannot span worlds.
            if (!locs[0].getWorld().getName().equals(locs[1].getWorld().getName())) {
                p.sendMessage(prefix + getMsg("different_worlds"));
                return true;
            }

            Generator g = new Generator();
            g.name = name;
            g.world = locs[0].getWorld().getName();
            // The corners may be clicked in any order. Taking min and max on each axis keeps minX
            // <= maxX and so on, which the cuboid test and the fill loops assume.
            g.minX = Math.min(locs[0].getBlockX(), locs[1].getBlockX());
            g.minY = Math.min(locs[0].getBlockY(), locs[1].getBlockY());
            g.minZ = Math.min(locs[0].getBlockZ(), locs[1].getBlockZ());
            g.maxX = Math.max(locs[0].getBlockX(), locs[1].getBlockX());
            g.maxY = Math.max(locs[0].getBlockY(), locs[1].getBlockY());
            g.maxZ = Math.max(locs[0].getBlockZ(), locs[1].getBlockZ());

            generators.put(name, g);
            indexGenerator(g);
            saveGenerators();
            p.sendMessage(prefix + getMsg("created").replace("%name%", name));
            selections.remove(p.getUniqueId());

            // The new region has no blocks, so it stays inert until weights are added in this GUI.
            openGeneratorGUI(p, g);
            return true;
        }

        if (args[0].equalsIgnoreCase("edit")) {
            if (args.length < 2) {
                p.sendMessage(prefix + getMsg("invalid_usage"));
                return true;
            }
            String name = args[1];
            Generator g = generators.get(name);
            if (g == null) {
                p.sendMessage(prefix + getMsg("not_found").replace("%name%", name));
                return true;
            }
            openGeneratorGUI(p, g);
            return true;
        }

        if (args[0].equalsIgnoreCase("delete")) {
            if (args.length < 2) {
                p.sendMessage(prefix + getMsg("invalid_usage"));
                return true;
            }
            String name = args[1];
            // After removal the index is rebuilt from the remaining regions, the file is saved,
            // and the old cuboid is then set to air over several ticks.
            Generator delGen = generators.remove(name);
            if (delGen != null) {
                worldChunkMap.clear();
                for (Generator g : generators.values()) {
                    indexGenerator(g);
                }
                saveGenerators();
                clearRegionAsync(delGen);
                p.sendMessage(prefix + getMsg("deleted").replace("%name%", name));
            } else {
                p.sendMessage(prefix + getMsg("not_found").replace("%name%", name));
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("list")) {
            p.sendMessage(prefix + ChatColor.DARK_AQUA + "Active Generators:");
            for (String n : generators.keySet()) {
                p.sendMessage(ChatColor.GRAY + " » " + ChatColor.AQUA + n);
            }
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // respawnAt does not survive the reload, so a pending timer refill is done now.
            forcePopAllRespawns();
            loadConfig();
            loadGenerators();
            p.sendMessage(prefix + getMsg("reloaded"));
            return true;
        }

        p.sendMessage(prefix + getMsg("invalid_usage"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes the subcommand from what has been typed so far, lower-cased. For the second
        // argument of delete or edit it offers region names matching without regard to case.
        if (args.length == 1) {
            return Arrays.asList("wand", "create", "delete", "edit", "list", "reload").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("edit"))) {
            return generators.keySet().stream().filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Any interaction while holding the wand is cancelled, including clicks in the air, so the
     * wand never breaks or uses blocks. Only clicks on a block store a corner.
     */
    @EventHandler
    public void onWandInteract(PlayerInteractEvent e) {
        ItemStack item = e.getItem();
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        if (item.getItemMeta().getPersistentDataContainer().has(WAND_KEY, PersistentDataType.BYTE)) {
            e.setCancelled(true);
            if (e.getClickedBlock() == null){
                return;
            }
            Location loc = e.getClickedBlock().getLocation();
            // Creates the per-player pair of corners on first use; each click overwrites only its
            // own slot.
            Location[] pos = selections.computeIfAbsent(e.getPlayer().getUniqueId(), k -> new Location[2]);

            if (e.getAction() == Action.LEFT_CLICK_BLOCK) {
                pos[0] = loc;
                e.getPlayer().sendMessage(prefix + getMsg("pos1_set").replace("%x%", loc.getBlockX()+"").replace("%y%", loc.getBlockY()+"").replace("%z%", loc.getBlockZ()+""));
            }else if (e.getAction() == Action.RIGHT_CLICK_BLOCK) {
                pos[1] = loc;
                e.getPlayer().sendMessage(prefix + getMsg("pos2_set").replace("%x%", loc.getBlockX()+"").replace("%y%", loc.getBlockY()+"").replace("%z%", loc.getBlockZ()+""));
            }
        }
    }

    /**
     * Handles breaks after lower-priority plugins and skips events they already cancelled. In a
     * region whose total weight is 0 the vanilla break goes ahead. Otherwise the event is
     * cancelled and durability, drops, experience and the replacement block are all done here.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    @SuppressWarnings("deprecation")
    public void onGeneratorBlockBreak(BlockBreakEvent event) {
        Block b = event.getBlock();
        int x = b.getX();
        int y = b.getY();
        int z = b.getZ();
        Generator g = getGeneratorAt(b.getWorld().getName(), x, y, z);
        if (g != null) {
            if (g.totalWeight <= 0) {
                return;
            }
            // Cancelling stops the vanilla drop, the durability loss and the block removal, which
            // is why each of them is repeated by hand below.
            event.setCancelled(true);
            ItemStack tool = event.getPlayer().getInventory().getItemInMainHand();
            if (tool != null && tool.getType() != Material.AIR) {
                if (tool.getItemMeta() != null) {
                    ItemMeta meta = tool.getItemMeta();
                    if (!meta.isUnbreakable() && meta instanceof Damageable) {
                        Damageable dmg = (Damageable) meta;
                        int level = tool.getEnchantmentLevel(Enchantment.UNBREAKING);
                        boolean consumeDurability = true;
                        // With Unbreaking the durability is used only when a roll of 0 comes up
                        // among level+1 outcomes. At level 3 that is 1 roll in 4.
                        if (level > 0) {
                            int chance = ThreadLocalRandom.current().nextInt(level + 1);
                            consumeDurability = (chance == 0);
                        }

                        if (consumeDurability) {
                            dmg.setDamage(dmg.getDamage() + 1);
                            tool.setItemMeta(dmg);

                            // Once the damage reaches the type's maximum durability, the stack
                            // amount is set to 0, which removes the tool from the hand.
                            if (dmg.getDamage() >= tool.getType().getMaxDurability()) {
                                tool.setAmount(0);
                                event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                            }
                        }
                    }
                }
            }

            int dropMultiplier = 1;
            // When enabled, drops.<fortune level> in the config gives a multiplier for every drop,
            // and levels not listed use 1. This multiplier is applied on top of the amounts
            // getDrops returns for the held tool.
            if (getConfig().getBoolean("fortune_optimization.enabled")) {
                int fortuneLevel = event.getPlayer().getInventory().getItemInMainHand().getEnchantmentLevel(Enchantment.FORTUNE);
                dropMultiplier = getConfig().getInt("fortune_optimization.drops." + fortuneLevel, 1);
            }

            event.setDropItems(false);
            // Drops are computed from the block before it is replaced further down, using the
            // current main-hand item; that item may already be gone if it just broke.
            Collection<ItemStack> drops = b.getDrops(event.getPlayer().getInventory().getItemInMainHand(), event.getPlayer());
            boolean droppedFullInventory = false;

            for (ItemStack drop : drops) {
                if (drop != null && drop.getType() != Material.AIR) {
                    drop.setAmount(drop.getAmount() * dropMultiplier);
                    // Smelting changes only the type, so 3 raw iron becomes 3 iron ingots.
                    if (g.autoSmelt){
                        drop.setType(getSmelted(drop.getType()));
                    }

                    if (g.autoPickup) {
                        // What addItem hands back as not fitting is used only to set the warning
                        // flag and is not dropped anywhere, which is what the warning title tells
                        // the player.
                        HashMap<Integer, ItemStack> didNotFit = event.getPlayer().getInventory().addItem(drop);
                        if (!didNotFit.isEmpty()) {
                            droppedFullInventory = true;
                        }

                        // Compression runs after each drop is added, so items just mined count
                        // toward the groups of nine.
                        if (g.compressor) {
                            compressInventory(event.getPlayer(), drop.getType());
                        }
                    } else {
                        b.getWorld().dropItemNaturally(b.getLocation(), drop);
                    }
                }
            }

            if (droppedFullInventory) {
                long now = System.currentTimeMillis();
                long last = lastFullWarn.getOrDefault(event.getPlayer().getUniqueId(), 0L);
                // Strictly more than 2000 ms since the last title for this player; the first
                // warning always shows because the stored default is 0.
                if (now - last > 2000L) {
                    lastFullWarn.put(event.getPlayer().getUniqueId(), now);
                    event.getPlayer().sendTitle(ChatColor.DARK_RED + "" + ChatColor.BOLD + "INVENTORY FULL!", ChatColor.RED + "Items are being voided to prevent lag.", 5, 30, 5);
                    event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                }
            }

            int expToDrop = event.getExpToDrop();
            if (expToDrop > 0) {
                if (g.autoPickup) {
                    // Experience is first spent repairing Mending gear, the way picked-up orbs
                    // would be; only what is left goes to the player's experience.
                    int remainingXP = applyMending(event.getPlayer(), expToDrop);
                    if (remainingXP > 0) {
                        event.getPlayer().giveExp(remainingXP);
                    }
                } else {
                    // Without auto-pickup, one orb carrying the whole amount spawns at the center
                    // of the block.
                    b.getWorld().spawn(b.getLocation().add(0.5, 0.5, 0.5), ExperienceOrb.class).setExperience(expToDrop);
                }
            }

            // Instant mode swaps in a new weighted block right away. Timer mode leaves air, and
            // the first break after a refill starts the countdown; later breaks do not push it
            // back while it is pending.
            if (g.instantMode) {
                Material newMat = g.randomMaterial();
                if (newMat != null) {
                    b.setType(newMat, false);
                }
            } else {
                b.setType(Material.AIR, false);
                if (g.respawnAt <= 0 && !g.filling) {
                    // The delay uses the number of online players at the moment of this first
                    // break. For example, with timers {1:30, 10:10} and 12 players online, the
                    // refill is due 10 s later.
                    int delay = g.getTimerDelay(Bukkit.getOnlinePlayers().size());
                    g.respawnAt = System.currentTimeMillis() + (delay * 1000L);
                }
            }
        }
    }

    /**
     * Stops placing into any region, even one with no blocks configured, so only refills put
     * blocks there.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGeneratorBlockPlace(BlockPlaceEvent event) {
        Block b = event.getBlockPlaced();
        int x = b.getX();
        int y = b.getY();
        int z = b.getZ();
        if (getGeneratorAt(b.getWorld().getName(), x, y, z) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * Builds the 27-slot settings chest. Its title carries the region name, which onInvClick reads
     * back to find the region, and each button sits at a fixed slot from 9 to 17 that the click
     * handler matches by number.
     */
    public void openGeneratorGUI(Player p, Generator g) {
        Inventory gui = Bukkit.createInventory(null, 27, "AceMines Config - " + g.name);
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta gm = glass.getItemMeta();
        gm.setDisplayName(" ");
        glass.setItemMeta(gm);
        for (int i = 0; i < 27; i++) {
            gui.setItem(i, glass);
        }

        ItemStack modeToggle = new ItemStack(g.instantMode ? Material.GOLD_BLOCK : Material.CLOCK);
        ItemMeta mtm = modeToggle.getItemMeta();
        mtm.setDisplayName(ChatColor.AQUA + "Respawn Mode: " + (g.instantMode ? ChatColor.YELLOW + "Instant" : ChatColor.GOLD + "Timer"));
        mtm.setLore(Collections.singletonList(ChatColor.GRAY + "Click to toggle."));
        modeToggle.setItemMeta(mtm);
        gui.setItem(9, modeToggle);

        ItemStack timers = new ItemStack(Material.COMPARATOR);
        ItemMeta timersMeta = timers.getItemMeta();
        timersMeta.setDisplayName(ChatColor.GREEN + "Configure Timers");
        List<String> timLore = new ArrayList<>();
        timLore.add(ChatColor.GRAY + "Active Timers:");
        // This default text matches getTimerDelay, which returns 5 when no timers are set.
        if (g.timers.isEmpty()) {
            timLore.add(ChatColor.RED + "  Default (5 seconds)");
        } else {
            for (Map.Entry<Integer, Integer> entry : g.timers.entrySet()) {
                timLore.add(ChatColor.YELLOW + "  " + entry.getKey() + "+ players = " + entry.getValue() + "s");
            }
        }
        timLore.add("");
        timLore.add(ChatColor.AQUA + "Click to edit in chat.");
        timersMeta.setLore(timLore);
        timers.setItemMeta(timersMeta);
        gui.setItem(10, timers);

        ItemStack blockBtn = new ItemStack(Material.CHEST);
        ItemMeta bbm = blockBtn.getItemMeta();
        bbm.setDisplayName(ChatColor.LIGHT_PURPLE + "Configure Blocks");
        List<String> blockLore = new ArrayList<>();
        // The percentages shown are each weight divided by the total weight, for example 60 out of
        // 100 shows as 60.0%.
        if (g.totalWeight == 0) {
            blockLore.add(ChatColor.RED + "  No blocks configured!");
        } else {
            for (Map.Entry<Material, Integer> entry : g.blocks.entrySet()) {
                double percentage = (entry.getValue() * 100.0) / g.totalWeight;
                blockLore.add(ChatColor.YELLOW + "  " + entry.getKey().name() + ": " + String.format("%.1f", percentage) + "%");
            }
        }
        blockLore.add("");
        blockLore.add(ChatColor.AQUA + "Click to open Block Configurator.");
        bbm.setLore(blockLore);
        blockBtn.setItemMeta(bbm);
        gui.setItem(11, blockBtn);

        ItemStack smeltToggle = new ItemStack(g.autoSmelt ? Material.FURNACE : Material.COBBLESTONE);
        ItemMeta sttm = smeltToggle.getItemMeta();
        sttm.setDisplayName(ChatColor.GOLD + "Auto Smelt: " + (g.autoSmelt ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        sttm.setLore(Collections.singletonList(ChatColor.GRAY + "Smelts mined raw items directly."));
        smeltToggle.setItemMeta(sttm);
        gui.setItem(12, smeltToggle);

        ItemStack dropToggle = new ItemStack(g.autoPickup ? Material.HOPPER : Material.DROPPER);
        ItemMeta dtTm = dropToggle.getItemMeta();
        dtTm.setDisplayName(ChatColor.GOLD + "Drop Mode: " + (g.autoPickup ? ChatColor.GREEN + "Inventory" : ChatColor.YELLOW + "Drop on Ground"));
        dtTm.setLore(Collections.singletonList(ChatColor.GRAY + "Click to toggle."));
        dropToggle.setItemMeta(dtTm);
        gui.setItem(13, dropToggle);

        ItemStack compressorToggle = new ItemStack(g.compressor ? Material.PISTON : Material.STICK);
        ItemMeta compressorTm = compressorToggle.getItemMeta();
        compressorTm.setDisplayName(ChatColor.GOLD + "Compressor: " + (g.compressor ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        compressorTm.setLore(Arrays.asList(ChatColor.GRAY + "Auto-crafts 9 items into blocks.", ChatColor.GRAY + "Requires Auto-Pickup."));
        compressorToggle.setItemMeta(compressorTm);
        gui.setItem(14, compressorToggle);

        ItemStack soundBtn = new ItemStack(Material.NOTE_BLOCK);
        ItemMeta sm = soundBtn.getItemMeta();
        sm.setDisplayName(ChatColor.YELLOW + "Respawn Sound");
        sm.setLore(Arrays.asList(ChatColor.GRAY + "Current: " + ChatColor.AQUA + (g.respawnSound != null ? g.respawnSound.name() : "None"), "", ChatColor.GREEN + "Left-Click to cycle."));
        soundBtn.setItemMeta(sm);
        gui.setItem(15, soundBtn);

        ItemStack messageBtn = new ItemStack(Material.PAPER);
        ItemMeta msgMeta = messageBtn.getItemMeta();
        msgMeta.setDisplayName(ChatColor.AQUA + "Respawn Message");
        msgMeta.setLore(Arrays.asList(ChatColor.GRAY + "Current: " + (g.respawnMessage.isEmpty() ? ChatColor.RED + "None" : colorize(g.respawnMessage)), "", ChatColor.GREEN + "Click to edit in chat."));
        messageBtn.setItemMeta(msgMeta);
        gui.setItem(16, messageBtn);

        ItemStack saveItem = new ItemStack(Material.EMERALD_BLOCK);
        ItemMeta savemeta = saveItem.getItemMeta();
        savemeta.setDisplayName(ChatColor.GREEN + "Save & Fill Region");
        savemeta.setLore(Collections.singletonList(ChatColor.GRAY + "Instantly populates the region."));
        saveItem.setItemMeta(savemeta);
        gui.setItem(17, saveItem);

        p.openInventory(gui);
    }

    /**
     * Builds the 54-slot block editor. Each weighted material fills the next free slot from the
     * top, the bottom row holds filler, and slot 45 is the back button. The player is recorded in
     * editingGenBlocks so that closing the chest saves.
     */
    public void openBlockGUI(Player p, Generator g) {
        Inventory gui = Bukkit.createInventory(null, 54, "Edit Blocks - " + g.name);

        for (Map.Entry<Material, Integer> entry : g.blocks.entrySet()) {
            ItemStack item = new ItemStack(entry.getKey());
            ItemMeta m = item.getItemMeta();
            m.setDisplayName(ChatColor.YELLOW + entry.getKey().name());
            List<String> lore = new ArrayList<>();
            double percentage = (entry.getValue() * 100.0) / g.totalWeight;
            lore.add(ChatColor.GRAY + "Weight: " + ChatColor.AQUA + entry.getValue());
            lore.add(ChatColor.GRAY + "Actual Chance: " + ChatColor.GOLD + String.format("%.1f", percentage) + "%");
            lore.add("");
            lore.add(ChatColor.GREEN + "Left-Click: " + ChatColor.WHITE + "+1 Weight");
            lore.add(ChatColor.GREEN + "Shift+Left: "+ChatColor.WHITE+"+5 Weight");
            lore.add(ChatColor.RED + "Right-Click: "+ChatColor.WHITE+"-1 Weight");
            lore.add(ChatColor.RED + "Shift+Right: "+ChatColor.WHITE+"-5 Weight");
            lore.add(ChatColor.DARK_RED + "Drop (Q): "+ChatColor.WHITE+"Remove");
            m.setLore(lore);
            item.setItemMeta(m);
            gui.addItem(item);
        }

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        fm.setDisplayName(" ");
        filler.setItemMeta(fm);
        for (int i = 45; i < 54; i++) {
            gui.setItem(i, filler);
        }

        ItemStack backBtn = new ItemStack(Material.ARROW);
        ItemMeta bbm = backBtn.getItemMeta();
        bbm.setDisplayName(ChatColor.RED + "Back to Configuration");
        backBtn.setItemMeta(bbm);
        gui.setItem(45, backBtn);

        editingGenBlocks.put(p.getUniqueId(), g.name);
        p.openInventory(gui);
    }

    /**
     * Drives both GUIs. Any view whose title starts with one of the two prefixes has every click
     * cancelled, including clicks in the player's own inventory, so no item can be taken out. A
     * region deleted meanwhile, or a missing permission, only stops the action.
     */
    @EventHandler
    @SuppressWarnings("deprecation")
    public void onInvClick(InventoryClickEvent e) {
        Player p = (Player) e.getWhoClicked();

        if (e.getView().getTitle().startsWith("AceMines Config - ")) {
            e.setCancelled(true);
            // The sound is looked up by name at run time, so a server without it just skips the
            // click sound.
            try {
                p.playSound(p.getLocation(), Sound.valueOf("BLOCK_TUFF_BREAK"), 1f, 1f);
            } catch (Exception ignored) {
            }

            // The region name is everything after the title prefix, so it matches only if the name
            // comes through unchanged.
            String genName = e.getView().getTitle().substring("AceMines Config - ".length());
            Generator g = generators.get(genName);

            if (g == null || !p.hasPermission("acemines.admin")) {
                return;
            }

            // Raw slots 0 to 26 belong to the chest itself. Those of the player's inventory come
            // after them, so clicks there match none of these branches.
            if (e.getRawSlot() == 9) {
                g.instantMode = !g.instantMode;
                saveGenerators();
                openGeneratorGUI(p, g);
            } else if (e.getRawSlot() == 10) {
                // The chest is closed so the player can type; the next chat line is read by onChat
                // through editingGenTimers.
                p.closeInventory();
                editingGenTimers.put(p.getUniqueId(), g.name);
                p.sendMessage(prefix + getMsg("timer_prompt"));
            } else if (e.getRawSlot() == 11) {
                openBlockGUI(p, g);
            } else if (e.getRawSlot() == 12) {
                g.autoSmelt = !g.autoSmelt;
                saveGenerators();
                openGeneratorGUI(p, g);
            } else if (e.getRawSlot() == 13) {
                g.autoPickup = !g.autoPickup;
                saveGenerators();
                openGeneratorGUI(p, g);
            } else if (e.getRawSlot() == 14) {
                g.compressor = !g.compressor;
                saveGenerators();
                openGeneratorGUI(p, g);
            } else if (e.getRawSlot() == 15) {
                if (e.isLeftClick()) {
                    // If the region's sound is not in GENS_SOUNDS, currentIndex stays at -1 and
                    // the step below lands on index 0, which is no sound. A region with no sound
                    // starts from 0 and moves to the first real sound.
                    int currentIndex = -1;
                    if (g.respawnSound != null) {
                        for (int i = 0; i < GENS_SOUNDS.length; i++) {
                            if (GENS_SOUNDS[i] == g.respawnSound) {
                                currentIndex = i;
                                break;
                            }
                        }
                    } else {
                        currentIndex = 0;
                    }
                    currentIndex++;
                    if (currentIndex >= GENS_SOUNDS.length) {
                        currentIndex = 0;
                    }
                    g.respawnSound = GENS_SOUNDS[currentIndex];

                    if (g.respawnSound != null) {
                        p.playSound(p.getLocation(), g.respawnSound, 1f, 1f);
                    }
                    saveGenerators();
                    openGeneratorGUI(p, g);
                }
            } else if (e.getRawSlot() == 16) {
                p.closeInventory();
                editingGenMessage.put(p.getUniqueId(), g.name);
                p.sendMessage(prefix + colorize("&eType new respawn message in chat. Type &c'none' &eto clear it."));
            } else if (e.getRawSlot() == 17) {
                p.closeInventory();
                fillRegionAsync(p, g);
            }
        } else if (e.getView().getTitle().startsWith("Edit Blocks - ")) {
            e.setCancelled(true);
            try {
                p.playSound(p.getLocation(), Sound.valueOf("BLOCK_TUFF_BREAK"), 1f, 1f);
            } catch (Exception ignored) {
            }

            String genName = e.getView().getTitle().substring("Edit Blocks - ".length());
            Generator g = generators.get(genName);

            if (g == null || !p.hasPermission("acemines.admin")) {
                return;
            }

            // The back button saves the weights and returns to the settings chest.
            if (e.getRawSlot() == 45) {
                saveGenerators();
                openGeneratorGUI(p, g);
                return;
            }

            // A click in the top chest edits the weight of the material clicked. Filler panes and
            // the arrow are not among the region's blocks, so the check below ignores them.
            if (e.getClickedInventory() == e.getView().getTopInventory()) {
                ItemStack current = e.getCurrentItem();
                if (current == null || current.getType() == Material.AIR) {
                    return;
                }
                Material mat = current.getType();

                if (!g.blocks.containsKey(mat)) {
                    return;
                }
                int currentWeight = g.blocks.get(mat);

                int weightChange;
                if (e.getClick() == ClickType.LEFT){
                    weightChange = 1;
                } else if (e.getClick() == ClickType.SHIFT_LEFT) {
                    weightChange = 5;
                } else if (e.getClick() == ClickType.RIGHT) {
                    weightChange = -1;
                } else if (e.getClick() == ClickType.SHIFT_RIGHT) {
                    weightChange = -5;
                } else if (e.getClick() == ClickType.DROP || e.getClick() == ClickType.MIDDLE) {
                    g.blocks.remove(mat);
                    g.rebuildCache();
                    saveGenerators();
                    openBlockGUI(p, g);
                    return;
                } else {
                    return;
                }

                // Any weight that drops to 0 or below removes the material; for example weight 3
                // with Shift+Right gives -2, so it is removed.
                int newWeight = currentWeight + weightChange;
                if (newWeight <= 0) {
                    g.blocks.remove(mat);
                } else {
                    g.blocks.put(mat, newWeight);
                }

                // The draw tables are rebuilt right away so that breaks and fills use the new
                // weights. The file itself is written when the chest closes or the back button is
                // used.
                g.rebuildCache();
                openBlockGUI(p, g);
            } else if (e.getClickedInventory() == e.getView().getBottomInventory()) {
                ItemStack current = e.getCurrentItem();
                // A click in the player's own inventory adds that item's material at weight 100,
                // but only if it is a placeable block and not already listed.
                if (current == null || current.getType() == Material.AIR || !current.getType().isBlock()) {
                    return;
                }
                Material mat = current.getType();

                if (!g.blocks.containsKey(mat)) {
                    g.blocks.put(mat, 100);
                    g.rebuildCache();
                    openBlockGUI(p, g);
                }
            }
        }
    }

    /**
     * Closing the block editor saves all regions. Reopening it through openBlockGUI records the
     * player again.
     */
    @EventHandler
    public void onInvClose(InventoryCloseEvent e) {
        Player p = (Player) e.getPlayer();
        if (editingGenBlocks.containsKey(p.getUniqueId())) {
            editingGenBlocks.remove(p.getUniqueId());
            saveGenerators();
        }
    }

    /**
     * Runs at the lowest priority, so the message is cancelled before other listeners see it. Chat
     * events may arrive off the main thread, so world, GUI and file work is handed to runTask.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        if (editingGenTimers.containsKey(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
            Player p = e.getPlayer();
            String genName = editingGenTimers.get(p.getUniqueId());
            Generator g = generators.get(genName);

            String msg = e.getMessage().trim();
            // Cancel or stop ends the timer prompt without changes; the settings chest is reopened
            // on the main thread.
            if (msg.equalsIgnoreCase("cancel") || msg.equalsIgnoreCase("stop")) {
                editingGenTimers.remove(p.getUniqueId());
                p.sendMessage(prefix + getMsg("operation_cancelled"));
                if (g != null) {
                    Bukkit.getScheduler().runTask(this, () -> openGeneratorGUI(p, g));
                }
                return;
            }

            if (msg.equalsIgnoreCase("delete") || msg.equalsIgnoreCase("clear")) {
                if (g != null) {
                    p.sendMessage(prefix + ChatColor.GREEN + "Timers cleared.");
                    editingGenTimers.remove(p.getUniqueId());
                    // Chat runs off the main thread, so the change and the save are made on it.
                    Bukkit.getScheduler().runTask(this, () -> {
                        g.timers.clear();
                        saveGenerators();
                        openGeneratorGUI(p, g);
                    });
                }
                return;
            }

            // The expected input is two integers, a player threshold and then seconds. For example
            // "10 15" means 15 s once 10 or more players are online. Bad input keeps the prompt
            // open so the player can try again.
            String[] parts = msg.split(" ");
            if (parts.length == 2 && g != null) {
                try {
                    int c = Integer.parseInt(parts[0]);
                    int s = Integer.parseInt(parts[1]);
                    p.sendMessage(prefix + getMsg("timer_added").replace("%players%", c+"").replace("%seconds%", s+""));
                    editingGenTimers.remove(p.getUniqueId());
                    Bukkit.getScheduler().runTask(this, () -> {
                        // put replaces any earlier delay for the same threshold, because TreeMap
                        // keys are unique.
                        g.timers.put(c, s);
                        saveGenerators();
                        openGeneratorGUI(p, g);
                    });
                } catch (NumberFormatException ex) {
                    p.sendMessage(prefix + getMsg("invalid_timer_format"));
                }
            } else {
                p.sendMessage(prefix + getMsg("invalid_timer_format"));
            }
        } else if (editingGenMessage.containsKey(e.getPlayer().getUniqueId())) {
            e.setCancelled(true);
            Player p = e.getPlayer();
            // The message prompt is removed on the first line typed, whatever it is, so each
            // prompt accepts exactly one reply.
            String genName = editingGenMessage.remove(p.getUniqueId());
            Generator g = generators.get(genName);
            if (g != null) {
                String msg = e.getMessage().trim();
                if (msg.equalsIgnoreCase("none")) {
                    g.respawnMessage = "";
                    p.sendMessage(prefix + ChatColor.GREEN + "Respawn message cleared.");
                } else {
                    // The raw text with its & codes is stored; it is colorized only when shown or
                    // broadcast.
                    g.respawnMessage = msg;
                    p.sendMessage(prefix + ChatColor.GREEN + "Respawn message set to: " + colorize(msg));
                }
                Bukkit.getScheduler().runTask(this, () -> {
                    saveGenerators();
                    openGeneratorGUI(p, g);
                });
            }
        }
    }

    /**
     * Spends experience repairing worn armor and hand items that carry Mending, choosing one at
     * random each round, and returns what is left over. Each point repairs 2 durability. For
     * example, 4 points on an item with 5 damage fully repair it for 3 points and return 1.
     */
    @SuppressWarnings("deprecation")
    private int applyMending(Player player, int xpToDrop) {
        if (xpToDrop <= 0) {
            return 0;
        }

        List<ItemStack> repairableItems = new ArrayList<>();

        for (ItemStack armorItem : player.getInventory().getArmorContents()) {
            if (armorItem != null && armorItem.hasItemMeta()) {
                if (armorItem.getItemMeta().hasEnchant(Enchantment.MENDING)) {
                    if (armorItem.getItemMeta() instanceof Damageable) {

                        if (((Damageable) armorItem.getItemMeta()).getDamage() > 0) {
                            repairableItems.add(armorItem);
                        }
                    }
                }
            }
        }

        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (mainHand != null && mainHand.getType() != Material.AIR && mainHand.hasItemMeta()) {
            if (mainHand.getItemMeta().hasEnchant(Enchantment.MENDING)) {
                if (mainHand.getItemMeta() instanceof Damageable) {
                    if (((Damageable) mainHand.getItemMeta()).getDamage() > 0) {
                        repairableItems.add(mainHand);
                    }
                }
            }
        }

        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (offHand != null && offHand.getType() != Material.AIR && offHand.hasItemMeta()) {
            if (offHand.getItemMeta().hasEnchant(Enchantment.MENDING)) {
                if (offHand.getItemMeta() instanceof Damageable) {
                    if (((Damageable) offHand.getItemMeta()).getDamage() > 0) {
                        repairableItems.add(offHand);
                    }
                }
            }
        }

        while (xpToDrop > 0 && !repairableItems.isEmpty()) {

            int randomIndex = ThreadLocalRandom.current().nextInt(repairableItems.size());
            ItemStack itemToRepair = repairableItems.get(randomIndex);

            Damageable meta = (Damageable) itemToRepair.getItemMeta();
            int currentDamage = meta.getDamage();
            // When the points cannot finish the item, all of them are used up. For example, 3
            // points on 10 damage leave the item at 4 damage and return 0.
            int repairAmount = xpToDrop * 2;

            if (repairAmount >= currentDamage) {
                // Rounding up charges a whole point for an odd last durability, so 5 damage costs
                // 3 points.
                xpToDrop -= (int) Math.ceil(currentDamage / 2.0);

                meta.setDamage(0);
                itemToRepair.setItemMeta(meta);
                // A fully repaired item leaves the candidate list, so the loop ends when the
                // points run out or no damaged items remain.
                repairableItems.remove(randomIndex);
            } else {
                meta.setDamage(currentDamage - repairAmount);
                itemToRepair.setItemMeta(meta);
                xpToDrop = 0;
            }
        }

        return xpToDrop;
    }

    /**
     * Refills the whole region over several ticks: x advances fastest, then y, then z. A block is
     * rewritten only when the new weighted pick differs from what is already there. It reports
     * start and end to the player who clicked.
     */
    private void fillRegionAsync(Player p, Generator g) {
        if (g.totalWeight == 0) {
            p.sendMessage(prefix + getMsg("no_blocks").replace("%name%", g.name));
            return;
        }
        World w = Bukkit.getWorld(g.world);
        if (w == null) {
            return;
        }

        p.sendMessage(prefix + getMsg("fill_started").replace("%name%", g.name));
        new BukkitRunnable() {
            int x = g.minX;
            int y = g.minY;
            int z = g.minZ;

            @Override
            public void run() {
                // The carry checks run before each block is visited. x past maxX steps y, y past
                // maxY steps z, and z past maxZ means the cuboid is done, so the task reports and
                // stops.
                for (int i = 0; i < REGION_BATCH_SIZE_PER_TICK; i++) {
                    if (x > g.maxX) {
                        x = g.minX;
                        y++;
                    }
                    if (y > g.maxY) {
                        y = g.minY;
                        z++;
                    }
                    if (z > g.maxZ) {
                        p.sendMessage(prefix + getMsg("fill_completed").replace("%name%", g.name));
                        this.cancel();
                        return;
                    }

                    Material m = g.randomMaterial();
                    if (m != null) {
                        Block b = w.getBlockAt(x, y, z);
                        // Skipping blocks that already match saves a block update without changing
                        // the result.
                        if (b.getType() != m) {
                            b.setType(m, false);
                        }
                    }

                    x++;
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    /**
     * Sets every block of a deleted region to air in batches of REGION_BATCH_SIZE_PER_TICK,
     * walking in the same x, y, z order as the fills.
     */
    private void clearRegionAsync(Generator g) {
        World w = Bukkit.getWorld(g.world);
        if (w == null) {
            return;
        }
        new BukkitRunnable() {
            int x = g.minX;
            int y = g.minY;
            int z = g.minZ;

            @Override
            public void run() {
                for (int i = 0; i < REGION_BATCH_SIZE_PER_TICK; i++) {
                    if (x > g.maxX) {
                        x = g.minX;
                        y++;
                    }
                    if (y > g.maxY) {
                        y = g.minY;
                        z++;
                    }
                    if (z > g.maxZ) {
                        this.cancel();
                        return;
                    }
                    w.getBlockAt(x, y, z).setType(Material.AIR, false);
                    x++;
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    /**
     * The timed refill: only air positions in the cuboid get a new weighted block, so blocks not
     * mined stay as they are. When done it can broadcast the region's message and play its sound.
     */
    private void fillRegionAirOnlyAsync(Generator g, boolean announce) {
        if (g.totalWeight == 0) {
            return;
        }

        World w = Bukkit.getWorld(g.world);
        if (w == null) {
            return;
        }

        // filling stays true until the last batch ends. Meanwhile tickRespawns will not start a
        // second pass, and breaks will not start a new countdown.
        g.filling = true;
        new BukkitRunnable() {
            int x = g.minX;
            int y = g.minY;
            int z = g.minZ;

            @Override
            public void run() {
                for (int i = 0; i < REGION_BATCH_SIZE_PER_TICK; i++) {
                    if (x > g.maxX) {
                        x = g.minX;
                        y++;
                    }
                    if (y > g.maxY) {
                        y = g.minY;
                        z++;
                    }
                    if (z > g.maxZ) {
                        g.filling = false;

                        if (announce) {
                            if (g.respawnMessage != null && !g.respawnMessage.isEmpty()) {
                                String msg = colorize(g.respawnMessage);
                                // The message goes to every online player in any world, while the
                                // sound below reaches only players in this world within the
                                // configured distance.
                                for (Player online : Bukkit.getOnlinePlayers()) {
                                    online.sendMessage(msg);
                                }
                            }

                            if (g.respawnSound != null && respawnSoundDistanceSquared > 0.0) {
                                List<Player> worldPlayers = w.getPlayers();
                                if (!worldPlayers.isEmpty()) {
                                    // The center is the midpoint of the block coordinates, so minX
                                    // 0 and maxX 9 give 4.5.
                                    double centerX = g.minX + (g.maxX - g.minX) / 2.0;
                                    double centerY = g.minY + (g.maxY - g.minY) / 2.0;
                                    double centerZ = g.minZ + (g.maxZ - g.minZ) / 2.0;

                                    for (Player online : worldPlayers) {
                                        if (!isWithinRangeSquared(centerX, centerY, centerZ, online.getX(), online.getY(), online.getZ(),
                                                respawnSoundDistanceSquared)) {
                                            continue;
                                        }
                                        online.playSound(online.getLocation(), g.respawnSound, 1.0f, 1.0f);
                                    }
                                }
                            }
                        }

                        this.cancel();
                        return;
                    }

                    Block b = w.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        Material m = g.randomMaterial();
                        if (m != null) {
                            b.setType(m, false);
                        }
                    }
                    x++;
                }
            }
        }.runTaskTimer(this, 1L, 1L);
    }

    /**
     * The same air-only refill done in one blocking pass, for disable and reload, when a repeating
     * task would not get to finish.
     */
    private void fillRegionAirOnlySync(Generator g) {
        if (g.totalWeight == 0) {
            return;
        }
        World w = Bukkit.getWorld(g.world);
        if (w == null) {
            return;
        }

        g.filling = true;
        for (int x = g.minX; x <= g.maxX; x++) {
            for (int y = g.minY; y <= g.maxY; y++) {
                for (int z = g.minZ; z <= g.maxZ; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    if (b.getType() == Material.AIR) {
                        Material m = g.randomMaterial();
                        if (m != null) {
                            b.setType(m, false);
                        }
                    }
                }
            }
        }
        g.filling = false;
    }

    /**
     * One region: its cuboid, its options, its respawn state and its weighted block table. The
     * weights in blocks are read through the arrays built by rebuildCache, so that method must run
     * after every change to blocks.
     */
    public static class Generator {
        public String name;
        public String world;
        public int minX, minY, minZ, maxX, maxY, maxZ;
        /**
         * Regions start in instant mode, so a new region refills each broken block right away once
         * it has weights.
         */
        public boolean instantMode = true;
        public boolean autoPickup = false;
        public boolean autoSmelt = false;
        public boolean compressor = false;
        /**
         * Epoch milliseconds when the timed refill is due, or 0 when none is pending; it lives
         * only in memory.
         */
        public long respawnAt = 0;
        public boolean filling = false;
        public String respawnMessage = "";
        public Sound respawnSound = null;
        /**
         * Kept sorted by player threshold so that getTimerDelay can find the largest threshold not
         * above the current count.
         */
        public TreeMap<Integer, Integer> timers = new TreeMap<>();
        public final Map<Material, Integer> blocks = new ConcurrentHashMap<>();
        public int totalWeight = 0;

        /**
         * Parallel arrays: cachedCumulative[i] is the running total of weights up to and including
         * cachedMaterials[i].
         */
        private Material[] cachedMaterials = new Material[0];
        private int[] cachedCumulative = new int[0];

        /**
         * Builds new arrays before swapping them in, so randomMaterial never sees a half-built
         * table. Example: STONE 60, COAL_ORE 30 and IRON_ORE 10 give totals [60, 90, 100] and
         * totalWeight 100, though the order follows the map's iteration.
         */
        public void rebuildCache() {
            List<Map.Entry<Material, Integer>> entries = new ArrayList<>(blocks.entrySet());
            Material[] newMats = new Material[entries.size()];
            int[] newCum = new int[entries.size()];
            int tot = 0;
            int counter = 0;
            for (Map.Entry<Material, Integer> en : entries) {
                int w = en.getValue();
                // Weights of 0 or below are left out of both the table and the total, which then
                // has fewer entries than the map.
                if (w <= 0) {
                    continue;
                }
                tot += w;
                newMats[counter] = en.getKey();
                newCum[counter] = tot;
                counter++;
            }
            // The arrays are trimmed to the entries actually written, so the binary search never
            // sees trailing zeros.
            if (counter != newMats.length) {
                newMats = Arrays.copyOf(newMats, counter);
                newCum = Arrays.copyOf(newCum, counter);
            }
            this.cachedMaterials = newMats;
            this.cachedCumulative = newCum;
            this.totalWeight = tot;
        }

        /**
         * Returns a material with chance weight / totalWeight, or null when no weights are set.
         */
        public Material randomMaterial() {
            if (totalWeight <= 0 || cachedMaterials.length == 0) {
                return null;
            }
            // The roll runs from 1 to totalWeight. With totals [60, 90, 100], a roll of 60 is
            // found at index 0 (STONE). A roll of 61 is not found, and its insertion point 1 gives
            // COAL_ORE.
            int randRoll = ThreadLocalRandom.current().nextInt(totalWeight) + 1;
            int idx = Arrays.binarySearch(cachedCumulative, randRoll);
            if (idx < 0) {
                idx = -idx - 1;
            }
            if (idx >= 0 && idx < cachedMaterials.length) {
                return cachedMaterials[idx];
            }

            return null;
        }

        /**
         * Returns the delay in seconds for the given number of players: 5 when no timers are set,
         * otherwise the value of the largest threshold at or below the count. Below every
         * threshold the smallest one applies, so with {1:30, 10:10}, 0 players gives 30 and 5
         * players also gives 30.
         */
        public int getTimerDelay(int players) {
            if (timers.isEmpty()) {
                return 5;
            }
            Map.Entry<Integer, Integer> floor = timers.floorEntry(players);
            if (floor != null) {
                return floor.getValue();
            }
            return timers.firstEntry().getValue();
        }
    }
}
