// Stand-in for Paper's org.bukkit.inventory.meta.MapMeta: the meta of a filled map, naming its map view.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.map.MapView;

public final class MapMeta extends ItemMeta {
    private MapView mapView;

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && mapView == ((MapMeta) other).mapView;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mapView);
    }
}
