// Stand-in for Paper's org.bukkit.map.MapView: a map id with its renderers and flags. Each renderer draws on a
// canvas of its own that keeps what was drawn; render() lays the canvases over each other.
package org.bukkit.map;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.entity.Player;

public final class MapView {
    private final int id;
    private final World world;
    private final Map<MapRenderer, MapCanvas> renderers = new LinkedHashMap<>();
    private Scale scale = Scale.NORMAL;
    private boolean trackingPosition = true;
    private boolean unlimitedTracking;
    private boolean locked;

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() {
        return id;
    }

    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers.keySet());
    }

    public void addRenderer(MapRenderer renderer) {
        renderers.putIfAbsent(renderer, new MapCanvas());
    }

    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer) != null;
    }

    public void setScale(Scale scale) {
        this.scale = scale;
    }

    public void setTrackingPosition(boolean trackingPosition) {
        this.trackingPosition = trackingPosition;
    }

    public void setUnlimitedTracking(boolean unlimitedTracking) {
        this.unlimitedTracking = unlimitedTracking;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** Runs every renderer on its canvas for the player and returns the 128x128 picture they make together. */
    public BufferedImage render(Player player) {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            for (Map.Entry<MapRenderer, MapCanvas> entry : renderers.entrySet()) {
                entry.getKey().render(this, entry.getValue(), player);
                graphics.drawImage(entry.getValue().image(), 0, 0, null);
            }
        } finally {
            graphics.dispose();
        }
        return image;
    }

    public enum Scale {
        CLOSEST,
        NORMAL
    }
}
