// Stand-in for Paper's org.bukkit.FluidCollisionMode: the stand-in world has no fluids.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
