// Stand-in for the Minecraft server, written from the calls that AceMines makes; not the real Bukkit API.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server: it loads the plug-ins in plugins/ under its working folder, then takes console lines,
 * one action a line, and prints what the players would see. Time runs only while it waits, 20 ticks a second.
 */
public class Server {
    final Map<String, World> worlds = new LinkedHashMap<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final File folder;
    private final PrintStream out;
    private final CommandSender console;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
        worlds.put("world", new World("world"));
        worlds.put("world_nether", new World("world_nether"));
        console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                out.println("[console] " + message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Loads each jar, or folder of classes, in plugins/ that holds a plugin.yml, then enables them. */
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        File[] files = Objects.requireNonNullElse(new File(folder, "plugins").listFiles(), new File[0]);
        Arrays.sort(files);
        for (File file : files) {
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
            URL descriptor = loader.findResource("plugin.yml");
            if (descriptor == null) {
                loader.close();
                continue;
            }
            Map<String, Object> description;
            try (InputStream in = descriptor.openStream()) {
                description = new Yaml().load(in);
            }
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
            Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
            plugin.init(this, name, new File(file.getParentFile(), name), commands.keySet(), out);
            plugins.add(plugin);
        }
        plugins.forEach(JavaPlugin::onEnable);
    }

    public void stop() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
    }

    /** Runs one console line; false once the line was stop. */
    public boolean run(String line) {
        String[] a = line.trim().split(" +");
        if (line.isBlank() || a[0].startsWith("#")) {
            return true;
        }
        try {
            switch (a[0]) {
                case "stop" -> {
                    stop();
                    return false;
                }
                case "join" -> players.put(a[1], new Player(a[1], a.length > 2 && a[2].equals("op"), out,
                        new Location(worlds.get("world"), 0.5, 64, 0.5)));
                case "console" -> command(console, line.substring(line.indexOf('/')), false);
                case "wait" -> waitTicks(Math.round(Double.parseDouble(a[1]) * 20));
                case "blocks" -> countBlocks(a);
                case "ground" -> worlds.get(a.length > 1 ? a[1] : "world").ground.forEach(out::println);
                default -> act(players.get(a[0]), a, line);
            }
        } catch (Exception e) {
            out.println("[server] cannot run '" + line + "': " + e + (e.getCause() == null ? "" : " caused by " + e.getCause()));
        }
        return true;
    }

    private void act(Player p, String[] a, String line) {
        if (p == null) {
            throw new IllegalArgumentException("no such player or action");
        }
        switch (a[1]) {
            case "tab" -> command(p, line.substring(line.indexOf('/')), true);
            case "chat" -> {
                String text = line.substring(line.indexOf(" chat ") + 6);
                // Fires the chat event on the console thread, while a Bukkit server calls
                // AsyncPlayerChatEvent off the main thread for player chat.
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, text);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    // Sends the text as typed to every player, ignoring any message, format or
                    // recipient change a listener made; a Bukkit server uses the event's values.
                    players.values().forEach(other -> other.sendMessage("<" + p.getName() + "> " + text));
                }
            }
            case "left", "right" -> {
                Block block = blockAt(p, a, 2);
                boolean air = block.getType() == Material.AIR;
                Action action = a[1].equals("left") ? air ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK
                        : air ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK;
                ItemStack held = p.getInventory().getItemInMainHand();
                pluginManager.callEvent(new PlayerInteractEvent(p, action, held.getType() == Material.AIR ? null : held, air ? null : block));
            }
            case "break" -> breakBlock(p, blockAt(p, a, 2));
            case "place" -> {
                Block block = blockAt(p, a, 3);
                BlockPlaceEvent event = new BlockPlaceEvent(block);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    block.setType(Material.valueOf(a[2]), true);
                }
            }
            case "click" -> {
                if (p.getOpenInventory() == null) {
                    throw new IllegalStateException("no open view");
                }
                ClickType click = a.length > 3 ? ClickType.valueOf(a[3]) : ClickType.LEFT;
                // Only fires the event: an uncancelled click moves no item here, where a Bukkit
                // server applies it to the view.
                pluginManager.callEvent(new InventoryClickEvent(p, p.getOpenInventory(), Integer.parseInt(a[2]), click));
            }
            case "close" -> p.closeInventory();
            case "open" -> p.openInventory(Bukkit.createInventory(null, 27, line.substring(line.indexOf(" open ") + 6)));
            case "give" -> give(p, a);
            case "hold" -> p.getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
            case "tp" -> p.teleport(new Location(a.length > 5 ? worlds.get(a[2]) : p.getWorld(), Double.parseDouble(a[a.length - 3]),
                    Double.parseDouble(a[a.length - 2]), Double.parseDouble(a[a.length - 1])));
            case "inv" -> {
                p.sendMessage("inventory:");
                p.getInventory().print(out);
                out.println("  exp: " + p.getTotalExperience());
            }
            default -> {
                if (!a[1].startsWith("/")) {
                    throw new IllegalArgumentException("unknown action");
                }
                command(p, line.substring(line.indexOf('/')), false);
            }
        }
    }

    /** Hands "/label args" to the command's executor, or its last argument to the tab completer. */
    private void command(CommandSender sender, String text, boolean tab) {
        String[] parts = text.substring(1).split(" ", tab ? -1 : 0);
        Command command = plugins.stream().map(p -> p.getCommand(parts[0])).filter(c -> c != null).findFirst().orElse(null);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (tab) {
            sender.sendMessage("tab: " + String.join(", ", command.tabComplete(sender, parts[0], args)));
        } else {
            command.execute(sender, parts[0], args);
        }
    }

    private static Block blockAt(Player p, String[] a, int from) {
        return p.getWorld().getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    /** The break event carries the ore's experience; if not cancelled the block becomes air and its drops and orb fall. */
    private void breakBlock(Player p, Block block) {
        if (block.getType() == Material.AIR) {
            throw new IllegalArgumentException("no block there");
        }
        // Gives a fixed amount for each ore, where vanilla Minecraft rolls a random amount within
        // a range for each of these ores.
        int exp = switch (block.getType()) {
            case COAL_ORE -> 1;
            case REDSTONE_ORE -> 2;
            case LAPIS_ORE -> 3;
            case DIAMOND_ORE, EMERALD_ORE -> 5;
            default -> 0;
        };
        BlockBreakEvent event = new BlockBreakEvent(block, p, exp);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        List<ItemStack> drops = event.isDropItems() ? new ArrayList<>(block.getDrops(p.getInventory().getItemInMainHand(), p)) : List.of();
        // Turns the block to air and drops its items without damaging the held tool or firing
        // BlockDropItemEvent, both of which a Bukkit server does on a survival break.
        block.setType(Material.AIR, true);
        drops.forEach(drop -> block.getWorld().dropItemNaturally(block.getLocation(), drop));
        if (exp > 0) {
            block.getWorld().spawn(block.getLocation().add(0.5, 0.5, 0.5), ExperienceOrb.class).setExperience(exp);
        }
    }

    /** give MATERIAL [amount] [ENCHANTMENT=level]... [damage=N] */
    private static void give(Player p, String[] a) {
        ItemStack item = new ItemStack(Material.valueOf(a[2]));
        ItemMeta meta = item.getItemMeta();
        for (int i = 3; i < a.length; i++) {
            String[] pair = a[i].split("=");
            if (pair.length == 1) {
                item.setAmount(Integer.parseInt(pair[0]));
            } else if (pair[0].equals("damage")) {
                ((Damageable) meta).setDamage(Integer.parseInt(pair[1]));
            } else {
                meta.addEnchant(Enchantment.valueOf(pair[0]), Integer.parseInt(pair[1]), true);
            }
        }
        item.setItemMeta(meta);
        p.getInventory().addItem(item);
    }

    /** blocks [world] x1 y1 z1 x2 y2 z2 */
    private void countBlocks(String[] a) {
        World world = worlds.get(a.length > 7 ? a[1] : "world");
        int[] c = Arrays.stream(Arrays.copyOfRange(a, a.length - 6, a.length)).mapToInt(Integer::parseInt).toArray();
        Map<Material, Integer> counts = new TreeMap<>();
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                    counts.merge(world.getType(x, y, z), 1, Integer::sum);
                }
            }
        }
        counts.forEach((material, count) -> out.println(material + ": " + count));
    }

    private void waitTicks(long ticks) throws InterruptedException {
        long start = System.nanoTime();
        for (long i = 1; i <= ticks; i++) {
            scheduler.tick();
            long sleep = start + i * 50_000_000L - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
            }
        }
    }

    /** Started in a working folder: loads its plug-ins, reads the console until stop or the end of the input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!server.run(line)) {
                return;
            }
        }
        server.stop();
    }
}
