// Stand-in for Paper's org.bukkit.plugin.java.JavaPluginLoader: reads plugin.yml, creates the main class,
// and enables and disables plugins.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.yaml.snakeyaml.Yaml;

public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** Loads the plugin that plugin.yml at the URL describes, its classes from the class loader. */
    public static JavaPlugin load(Server server, URL description, ClassLoader classLoader)
            throws IOException, ReflectiveOperationException {
        Map<?, ?> yaml;
        try (InputStream input = description.openStream()) {
            yaml = new Yaml().load(input);
        }
        // A missing name becomes the text "null" here, while Bukkit rejects such a plugin.yml as
        // an invalid description.
        String name = String.valueOf(yaml.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yaml.get("main")), true, classLoader)
                .getDeclaredConstructor().newInstance();

        Map<String, PluginCommand> commands = new HashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, settings) -> {
                // Only usage is read from a command's settings, so the aliases, description and
                // permission that Bukkit takes from plugin.yml are ignored.
                Object usage = settings instanceof Map<?, ?> map ? map.get("usage") : null;
                commands.put(String.valueOf(command).toLowerCase(),
                        new PluginCommand(String.valueOf(command), usage == null ? null : usage.toString()));
            });
        }
        if (yaml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, settings) -> {
                Object value = settings instanceof Map<?, ?> map ? map.get("default") : null;
                server.setPermissionDefault(String.valueOf(permission), value == null ? "op" : value.toString());
            });
        }

        plugin.init(server, name, server.getFolder().resolve("plugins").resolve(name).toFile(), classLoader,
                pluginLogger(name), commands);
        return plugin;
    }

    /** Enables the plugin; one that fails to enable is disabled again. */
    public static void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disable(plugin);
        }
    }

    /** Disables the plugin, then cancels its tasks and drops its listeners. */
    public static void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        plugin.getServer().getScheduler().cancelTasks(plugin);
        plugin.getServer().getPluginManager().unregisterEvents(plugin);
    }

    private static Logger pluginLogger(String name) {
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Logger.getLogger("Server"));
        return logger;
    }
}
