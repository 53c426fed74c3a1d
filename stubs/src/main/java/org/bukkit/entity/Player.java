// Stand-in for Paper's org.bukkit.entity.Player: an online player with an inventory, a game mode, operator
// status and permissions. Messages are printed as plain text and kept; maps sent to him are drawn to
// maps/map_<id>.png in the server folder, standing in for what his screen shows.
package org.bukkit.entity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.map.MapView;
import org.bukkit.util.RayTraceResult;

public final class Player extends Entity implements CommandSender {
    private static final double EYE_HEIGHT = 1.62D;

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final double[] direction = new double[3];
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;

    public Player(Location location, String name) {
        super(location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return isValid();
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** An explicit grant or denial; without one a permission takes its plugin.yml default. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(), value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = permissions.get(permission.toLowerCase());
        return granted != null ? granted : Bukkit.getServer().permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        System.out.println("[" + name + "] " + text);
    }

    /** What the player was sent, oldest first. */
    public List<String> messages() {
        return messages;
    }

    public Location getEyeLocation() {
        return getLocation().add(0.0D, EYE_HEIGHT, 0.0D);
    }

    /** Turns the player's eyes toward a point. */
    public void lookAt(double x, double y, double z) {
        Location eye = getEyeLocation();
        double[] delta = {x - eye.getX(), y - eye.getY(), z - eye.getZ()};
        double length = Math.sqrt(delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2]);
        for (int i = 0; i < 3; i++) {
            direction[i] = delta[i] / length;
        }
    }

    /** Walks the line of sight and returns the first solid block with the face the ray entered. */
    public RayTraceResult rayTraceBlocks(double maxDistance, FluidCollisionMode fluidCollisionMode) {
        Location eye = getEyeLocation();
        Block previous = eye.getBlock();
        for (double step = 0.0D; step <= maxDistance; step += 0.01D) {
            Block block = eye.clone().add(direction[0] * step, direction[1] * step, direction[2] * step).getBlock();
            if (block.equals(previous)) {
                continue;
            }
            if (block.getType().isSolid()) {
                return new RayTraceResult(block, enteredFace(block, previous));
            }
            previous = block;
        }
        return null;
    }

    private static BlockFace enteredFace(Block block, Block from) {
        if (from.getX() != block.getX()) {
            return from.getX() > block.getX() ? BlockFace.EAST : BlockFace.WEST;
        }
        if (from.getY() != block.getY()) {
            return from.getY() > block.getY() ? BlockFace.UP : BlockFace.DOWN;
        }
        return from.getZ() > block.getZ() ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** Runs the map's renderers and writes what they drew to maps/map_<id>.png. */
    public void sendMap(MapView map) {
        BufferedImage image = map.render(this);
        File file = Bukkit.getServer().getFolder().resolve("maps").resolve("map_" + map.getId() + ".png").toFile();
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(image, "png", file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
