// Stand-in for Paper's org.bukkit.map.MapRenderer.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    /** Contextual renderers draw per player in Paper; the stand-in has one canvas per renderer either way. */
    protected MapRenderer(boolean contextual) {
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
