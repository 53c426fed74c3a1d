// Stand-in for Paper's org.bukkit.block.Block: a position in a stand-in world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public record Block(World getWorld, int getX, int getY, int getZ) {
    public Material getType() {
        return getWorld.getType(getX, getY, getZ);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    public Block getRelative(BlockFace face, int distance) {
        return new Block(getWorld, getX + face.getModX() * distance, getY + face.getModY() * distance,
                getZ + face.getModZ() * distance);
    }

    public Location getLocation() {
        return new Location(getWorld, getX, getY, getZ);
    }
}
