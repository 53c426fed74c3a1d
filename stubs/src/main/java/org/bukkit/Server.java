// Stand-in for Paper's org.bukkit.Server: an in-memory server with one world, its players, maps,
// plugins, events and a 20-ticks-a-second scheduler.
package org.bukkit;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final Path folder;
    private final List<World> worlds = new ArrayList<>();
    private final List<Player> players = new ArrayList<>();
    private final List<MapView> maps = new ArrayList<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server(Path folder) {
        this.folder = folder;
        worlds.add(new World(this));
    }

    public String getVersion() {
        // This is a fixed string here, where Paper reports the build it actually runs.
        return "Paper stand-in 1.21 (MC: 1.21)";
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Path getFolder() {
        return folder;
    }

    public List<Player> getOnlinePlayers() {
        return players.stream().filter(Player::isOnline).toList();
    }

    public Player join(String name, Location location) {
        Player player = new Player(location, name);
        players.add(player);
        return player;
    }

    /**
     * Only an exact name, ignoring case, matches here; Paper also falls back to a player whose
     * name starts with the given text.
     */
    public Player getPlayer(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Players who have gone offline are still found here, unlike Paper, which returns only online
     * players.
     */
    public Player getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Entity getEntity(UUID id) {
        for (World world : worlds) {
            Entity entity = world.entity(id);
            if (entity != null) {
                return entity;
            }
        }
        return getPlayer(id);
    }

    public synchronized MapView getMap(int id) {
        return id >= 0 && id < maps.size() ? maps.get(id) : null;
    }

    public synchronized MapView createMap(World world) {
        MapView map = new MapView(maps.size(), world);
        maps.add(map);
        return map;
    }

    /** Registers a permission's plugin.yml default: true, false, op or not op. */
    public void setPermissionDefault(String permission, String value) {
        permissionDefaults.put(permission.toLowerCase(), value.toLowerCase());
    }

    /** Permissions nobody registered default to operators, as in Bukkit. */
    public boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(), "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }
}
