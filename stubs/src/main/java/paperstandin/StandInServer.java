// The stand-in for a Paper 1.21 server (Paper is served by no registry reachable here), not part of the plugin.
// Started from a server folder it loads every plugins/*.jar through a class loader of its own, enables them,
// lets Steve join and reads standard input: "/..." lines are Steve's commands, other lines console commands;
// a line ending in a tab lists the completions instead. Tests start the same server in-process with start(),
// the plugin taken from the class path, and drive it with tick(), run(), complete() and reload().
package paperstandin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class StandInServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Server server;
    private final boolean pluginJars;
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<URLClassLoader> classLoaders = new ArrayList<>();
    private final Player steve;
    private boolean running = true;

    private StandInServer(Path folder, boolean pluginJars) {
        this.server = new Server(folder);
        this.pluginJars = pluginJars;
        Bukkit.setServer(server);
        captureLog();
        buildWorld(world());
        loadPlugins();
        steve = server.join("Steve", new Location(world(), 0.5D, 64.0D, 3.5D));
        steve.lookAt(0.5D, 67.5D, 1.0D);
        log.add("Steve joined the game");
        System.out.println("Steve joined the game");
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer standIn = new StandInServer(Path.of("").toAbsolutePath(), true);
        Queue<String> lines = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException exception) {
                System.err.println("Console input failed: " + exception.getMessage());
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (standIn.running) {
            long started = System.nanoTime();
            for (String line; standIn.running && (line = lines.poll()) != null; ) {
                standIn.runLine(line);
            }
            standIn.tick();
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - started) / 1_000_000L));
        }
        System.exit(0);
    }

    /** Starts a server in the folder with the plugins whose plugin.yml is on the class path. */
    public static StandInServer start(Path folder) {
        return new StandInServer(folder, false);
    }

    public Server server() {
        return server;
    }

    public World world() {
        return server.getWorlds().getFirst();
    }

    public Player steve() {
        return steve;
    }

    public ConsoleCommandSender console() {
        return console;
    }

    /** Every log line so far, "[RuinedImage] ..." for the plugin's. */
    public List<String> log() {
        return log;
    }

    public void tick() {
        server.getScheduler().tick();
    }

    /** A console line: "/..." is Steve's command, a trailing tab asks for completions. */
    public void runLine(String line) {
        CommandSender sender = line.startsWith("/") ? steve : console;
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (command.endsWith("\t")) {
            List<String> completions = complete(sender, command.substring(0, command.length() - 1));
            sender.sendMessage(Component.text("Completions: " + String.join(", ", completions)));
        } else if (!command.isBlank()) {
            run(sender, command);
        }
    }

    /** Runs a command line, without its slash, as the sender. */
    public void run(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = pluginCommand(label);
        if (command != null) {
            command.execute(sender, label, args);
        } else if (sender == console) {
            runConsoleCommand(label, args);
        } else {
            // Steve reaches only plugin commands, so built-in ones such as gamemode or give are
            // answered as unknown for him, while Paper lets an operator run them.
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        }
    }

    /** What the command's tab completer offers for the last, possibly empty, argument of the line. */
    public List<String> complete(CommandSender sender, String partialLine) {
        String[] parts = partialLine.stripLeading().split(" +", -1);
        PluginCommand command = pluginCommand(parts[0].toLowerCase(Locale.ROOT));
        // With no space typed yet, nothing is offered, unlike Paper, which also completes the
        // command label itself.
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Disables every plugin, loads it again (from its jar when started from a folder) and enables it. */
    public void reload() {
        disablePlugins();
        loadPlugins();
    }

    public void stop() {
        disablePlugins();
        running = false;
        System.out.println("Server stopped");
    }

    private void runConsoleCommand(String label, String[] args) {
        try {
            switch (label) {
                case "op", "deop" -> {
                    player(args[0]).setOp(label.equals("op"));
                    reply("Made " + args[0] + (label.equals("op") ? " a server operator" : " no longer a server operator"));
                }
                case "gamemode" -> {
                    player(args[1]).setGameMode(GameMode.valueOf(args[0].toUpperCase(Locale.ROOT)));
                    reply("Set " + args[1] + "'s game mode to " + args[0]);
                }
                case "give" -> {
                    Player player = player(args[0]);
                    ItemStack item = new ItemStack(material(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 1);
                    player.getInventory().addItem(item).values()
                            .forEach(leftover -> player.getWorld().dropItem(player.getLocation(), leftover));
                    reply("Gave " + item + " to " + args[0]);
                }
                case "clear" -> {
                    player(args[0]).getInventory().clear();
                    reply("Cleared the inventory of " + args[0]);
                }
                case "setblock" -> {
                    // Only plain integer coordinates are read: the relative ~ or ^ coordinates
                    // that vanilla accepts fail to parse and are reported by the catch below.
                    world().setType(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                            material(args[3]));
                    reply("Changed the block at " + args[0] + ", " + args[1] + ", " + args[2]);
                }
                case "reload" -> {
                    reload();
                    reply("Reload complete.");
                }
                case "stop" -> stop();
                default -> reply("Unknown command. Known: op, deop, gamemode, give, clear, setblock, reload, stop"
                        + " and the plugins' commands.");
            }
        } catch (RuntimeException exception) {
            reply("Could not run '" + label + "': " + exception.getMessage());
        }
    }

    private void reply(String message) {
        console.sendMessage(Component.text(message));
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            throw new IllegalArgumentException("No player was found");
        }
        return player;
    }

    private static Material material(String name) {
        return Material.valueOf(name.toUpperCase(Locale.ROOT).replace("MINECRAFT:", ""));
    }

    private PluginCommand pluginCommand(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null && plugin.isEnabled()) {
                return command;
            }
        }
        return null;
    }

    /** A stone floor at y 63 and, north of it, a stone wall at z 0 from x -16 to 16 and y 64 to 79. */
    private static void buildWorld(World world) {
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                world.setType(x, 63, z, Material.STONE);
            }
            for (int y = 64; y <= 79; y++) {
                world.setType(x, y, 0, Material.STONE);
            }
        }
    }

    private void loadPlugins() {
        try {
            if (!pluginJars) {
                // The same class loader serves every reload, so a plugin's classes and static
                // fields stay as they were across reload, unlike Paper, which loads each jar in a
                // new class loader.
                ClassLoader classLoader = StandInServer.class.getClassLoader();
                for (URL description : Collections.list(classLoader.getResources("plugin.yml"))) {
                    plugins.add(JavaPluginLoader.load(server, description, classLoader));
                }
            } else {
                Path folder = server.getFolder().resolve("plugins");
                Files.createDirectories(folder);
                try (DirectoryStream<Path> jars = Files.newDirectoryStream(folder, "*.jar")) {
                    // Jars are loaded and enabled in directory-listing order, and depend or
                    // softdepend in plugin.yml is not consulted, unlike Paper.
                    for (Path jar : jars) {
                        URLClassLoader classLoader = new URLClassLoader(new URL[] {jar.toUri().toURL()},
                                StandInServer.class.getClassLoader());
                        classLoaders.add(classLoader);
                        plugins.add(JavaPluginLoader.load(server, classLoader.findResource("plugin.yml"), classLoader));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (ReflectiveOperationException exception) {
            // A plugin that fails to load ends loading for all the rest, and none of the plugins
            // is enabled, whereas Paper logs the failure and goes on with the others.
            throw new IllegalStateException("Could not load a plugin", exception);
        }
        plugins.forEach(JavaPluginLoader::enable);
    }

    private void disablePlugins() {
        for (JavaPlugin plugin : plugins.reversed()) {
            JavaPluginLoader.disable(plugin);
        }
        plugins.clear();
        for (URLClassLoader classLoader : classLoaders) {
            try {
                classLoader.close();
            } catch (IOException exception) {
                System.err.println("Could not close a plugin class loader: " + exception.getMessage());
            }
        }
        classLoaders.clear();
    }

    /** Prints the server's and plugins' log lines as "[time LEVEL]: message" and keeps them. */
    private void captureLog() {
        Logger root = Logger.getLogger("Server");
        root.setUseParentHandlers(false);
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
                System.out.println("[" + LocalTime.now().format(TIME) + " " + record.getLevel() + "]: "
                        + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
