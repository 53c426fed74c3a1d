// Stand-in for Paper's org.bukkit.util.RayTraceResult: the block a ray hit and the face it entered.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public record RayTraceResult(Block getHitBlock, BlockFace getHitBlockFace) {
}
