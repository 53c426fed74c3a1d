/*
 * Turns where a player is looking into a rectangular wall plan, checks every tile spot, and later
 * spawns the item frames. plan raytraces to a vertical face, builds the tile blocks and calls
 * validate. validateForPlayer repeats validate and adds world, distance and chunk checks, because
 * placement can happen after a delay. place runs that check, spawns one frame per tile holding its
 * map item, and fires a placement event for each frame. If any step fails, every frame spawned so
 * far is removed, so a placement leaves all its frames or none.
 */
package me.rique.ruinedimage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;

/** Validates rectangular item-frame installations and performs the actual spawning transaction. */
public final class PlacementService {
    private final RuinedImagePlugin plugin;

    public PlacementService(RuinedImagePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The hit block is the image's upper-left corner; tiles run to the viewer's right and
     * downward, starting from the block in front of the clicked face. With
     * FluidCollisionMode.NEVER, fluids do not stop the ray.
     */
    public PlacementPlan plan(Player player, int width, int height) throws PlacementException {
        RayTraceResult result = player.rayTraceBlocks(
                plugin.settings().placementDistance(),
                FluidCollisionMode.NEVER);
        if (result == null || result.getHitBlock() == null || result.getHitBlockFace() == null) {
            throw new PlacementException("Look at the upper-left block of a flat wall first.");
        }

        BlockFace facing = result.getHitBlockFace();
        // Top and bottom faces give null here, which rejects floor and ceiling placement.
        BlockFace right = rightOf(facing);
        if (right == null) {
            throw new PlacementException("Only wall placement is supported. Look at a vertical wall.");
        }

        Block anchorAir = result.getHitBlock().getRelative(facing);
        List<Block> blocks = collectBlocks(anchorAir, right, width, height);
        PlacementPlan plan = new PlacementPlan(anchorAir, facing, right, width, height, blocks);
        validate(plan);
        return plan;
    }

    /**
     * Walks the blocks in order and throws on the first failure. Each block must lie within world
     * height (minimum inclusive, maximum exclusive) and be air. It also needs a solid block behind
     * it, opposite the facing, and no hanging entity in its space.
     */
    public void validate(PlacementPlan plan) throws PlacementException {
        for (Block airBlock : plan.airBlocks()) {
            if (airBlock.getY() < airBlock.getWorld().getMinHeight()
                    || airBlock.getY() >= airBlock.getWorld().getMaxHeight()) {
                throw new PlacementException("That image would go outside the world height.");
            }
            if (!airBlock.getType().isAir()) {
                throw new PlacementException("The image space needs to be clear.");
            }

            Block support = airBlock.getRelative(plan.facing().getOppositeFace());
            if (!support.getType().isSolid()) {
                throw new PlacementException("Every tile needs a solid block behind it.");
            }
            if (hasHangingEntity(airBlock)) {
                throw new PlacementException("There is already an item frame or painting in the way.");
            }
        }
    }

    public void validateForPlayer(Player player, PlacementPlan plan) throws PlacementException {
        // Revalidate when the job completes because chunks can unload and the player can move.
        World world = plan.anchorAirBlock().getWorld();
        if (!player.getWorld().equals(world)) {
            throw new PlacementException("You moved to another world before the image finished.");
        }
        // Allows two blocks more than the raytrace distance, and compares squared distances to
        // avoid a square root; e.g. a distance of 6 allows 8 blocks, a squared limit of 64.
        double allowedDistance = plugin.settings().placementDistance() + 2.0D;
        Location anchorCenter = plan.anchorAirBlock().getLocation().add(0.5D, 0.5D, 0.5D);
        if (player.getEyeLocation().distanceSquared(anchorCenter) > allowedDistance * allowedDistance) {
            throw new PlacementException("Stay near the wall until the image finishes importing.");
        }
        for (Block block : plan.airBlocks()) {
            // Shifting by 4 turns block coordinates into chunk coordinates, since a chunk is 16
            // blocks wide.
            if (!world.isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)) {
                throw new PlacementException("The target wall unloaded before the image finished.");
            }
        }
        validate(plan);
    }

    /**
     * The caller must pass tiles in row-major order with widthMaps×heightMaps entries, and the
     * artwork's dimensions must match the plan's, because the tile index and the block position
     * both come from the same x and y.
     */
    public List<ItemFrame> place(
            Player player,
            PlacementPlan plan,
            RenderedArtwork artwork,
            List<MapItemFactory.MapTile> tiles,
            String artworkId) throws PlacementException {
        validateForPlayer(player, plan);

        List<ItemFrame> frames = new ArrayList<>();
        try {
            for (int y = 0; y < artwork.heightMaps(); y++) {
                for (int x = 0; x < artwork.widthMaps(); x++) {
                    // Effectively final copies so the spawn lambda can capture the loop position.
                    int tileX = x;
                    int tileY = y;
                    // E.g. with a width of 3, tile (1,2) is index 2*3+1 = 7.
                    int index = y * artwork.widthMaps() + x;
                    ItemStack item = tiles.get(index).item();
                    Block airBlock = plan.tileBlock(x, y);
                    Block support = airBlock.getRelative(plan.facing().getOppositeFace());
                    Location spawnLocation = airBlock.getLocation().add(0.5D, 0.5D, 0.5D);

                    // Spawn with the item already attached.
                    ItemFrame frame = airBlock.getWorld().spawn(
                            spawnLocation,
                            ItemFrame.class,
                            spawned -> {
                                // Forcing the facing skips the frame's own attachment check;
                                // validation has already required a solid support block.
                                spawned.setFacingDirection(plan.facing(), true);
                                spawned.setVisible(plugin.settings().visibleItemFrames());
                                spawned.setFixed(plugin.settings().fixedItemFrames());
                                // A chance of 1.0 means the map item always drops when the frame
                                // breaks.
                                spawned.setItemDropChance(1.0F);
                                spawned.getPersistentDataContainer().set(
                                        plugin.artworkKey(),
                                        PersistentDataType.STRING,
                                        artworkId);
                                spawned.getPersistentDataContainer().set(
                                        plugin.tileXKey(),
                                        PersistentDataType.INTEGER,
                                        tileX);
                                spawned.getPersistentDataContainer().set(
                                        plugin.tileYKey(),
                                        PersistentDataType.INTEGER,
                                        tileY);
                                // The false argument sets the item without playing a sound.
                                spawned.setItem(item, false);
                            });
                    frames.add(frame);

                    // Fire the placement event after the frame exists so protection plugins can cancel it.
                    HangingPlaceEvent placeEvent = new HangingPlaceEvent(
                            frame,
                            player,
                            support,
                            plan.facing(),
                            null,
                            new ItemStack(Material.ITEM_FRAME));
                    // Placement fails if a listener cancelled the event, removed the frame or
                    // swapped its item.
                    if (!placeEvent.callEvent() || !frame.isValid() || !frame.getItem().isSimilar(item)) {
                        throw new PlacementException("You cannot place item frames at that location.");
                    }
                }
            }
            return frames;
        } catch (PlacementException e) {
            // Rolls back every frame spawned so far, then rethrows the original reason.
            for (ItemFrame frame : frames) {
                frame.remove();
            }
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure is rolled back the same way, but reported to the player
            // with a generic message.
            for (ItemFrame frame : frames) {
                frame.remove();
            }
            throw new PlacementException("Could not place the image. Nothing was kept in the world.");
        }
    }

    /**
     * Builds the blocks row by row from the anchor, in the same order and at the same positions as
     * PlacementPlan.tileBlock, so airBlocks.get(y*width+x) is tile (x,y).
     */
    private List<Block> collectBlocks(Block anchorAir, BlockFace right, int width, int height) {
        List<Block> blocks = new ArrayList<>(width * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                blocks.add(anchorAir.getRelative(right, x).getRelative(BlockFace.DOWN, y));
            }
        }
        return blocks;
    }

    private boolean hasHangingEntity(Block block) {
        World world = block.getWorld();
        // A box with a half-size of 0.45 around the block center keeps the search within this
        // block's space.
        Collection<Entity> nearby = world.getNearbyEntities(block.getLocation().add(0.5D, 0.5D, 0.5D), 0.45D, 0.45D, 0.45D);
        for (Entity entity : nearby) {
            if (entity instanceof Hanging) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the direction on the viewer's right when they face the clicked side; e.g. a NORTH face
     * is seen while looking south, so right is WEST.
     */
    private BlockFace rightOf(BlockFace facing) {
        return switch (facing) {
            case NORTH -> BlockFace.WEST;
            case SOUTH -> BlockFace.EAST;
            case EAST -> BlockFace.NORTH;
            case WEST -> BlockFace.SOUTH;
            default -> null;
        };
    }
}
