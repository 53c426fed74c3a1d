package me.rique.ruinedimage;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/**
 * A wall placement. The anchor is the air block directly in front of the clicked face;
 * {@code right} points from the anchor to the image's local X direction.
 */
public record PlacementPlan(
        Block anchorAirBlock,
        BlockFace facing,
        BlockFace right,
        int width,
        int height,
        List<Block> airBlocks) {
    public int tileCount() {
        return width * height;
    }

    /**
     * Column x steps toward right and row y steps down from the anchor, so (0, 0) is the
     * upper-left tile. This matches the order of airBlocks.
     */
    public Block tileBlock(int x, int y) {
        return anchorAirBlock.getRelative(right, x).getRelative(BlockFace.DOWN, y);
    }
}
