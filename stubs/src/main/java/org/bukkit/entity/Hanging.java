// Stand-in for Paper's org.bukkit.entity.Hanging: an entity hung on the block behind its facing.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public class Hanging extends Entity {
    private BlockFace facing = BlockFace.SOUTH;

    protected Hanging(Location location) {
        super(location);
    }

    public boolean setFacingDirection(BlockFace face, boolean force) {
        facing = face;
        return true;
    }

    public Block getAttachedBlock() {
        return location.getBlock().getRelative(facing.getOppositeFace());
    }
}
