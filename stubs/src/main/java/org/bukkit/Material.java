// Stand-in for Paper's org.bukkit.Material: only the materials the plugin and the stand-in world use.
package org.bukkit;

public enum Material {
    AIR(false),
    STONE(true),
    ITEM_FRAME(false),
    FILLED_MAP(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return solid;
    }
}
