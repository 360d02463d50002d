// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;

/** A place in a world: equal, and hashed, by world and x, y, z, since the plugin keys maps by Block. */
public final class StandInBlock implements Block {
    private static final Set<Material> BLOCK_ENTITIES = EnumSet.of(Material.SPAWNER, Material.VAULT, Material.TRIAL_SPAWNER,
            Material.COMMAND_BLOCK, Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK, Material.STRUCTURE_BLOCK,
            Material.JIGSAW, Material.BLAST_FURNACE, Material.CONDUIT);
    private static final Set<Material> NO_COLLISION = EnumSet.of(Material.AIR, Material.WATER, Material.LAVA, Material.COBWEB,
            Material.STRUCTURE_VOID, Material.SPORE_BLOSSOM, Material.TRIPWIRE_HOOK, Material.NETHER_WART);

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Block getRelative(int modX, int modY, int modZ) { return new StandInBlock(world, x + modX, y + modY, z + modZ); }
    @Override public Material getType() { return world.dataAt(x, y, z).getMaterial(); }
    /**
     * Ignores applyPhysics and runs no physics. The new block gets plain block data for the type.
     */
    @Override public void setType(Material type, boolean applyPhysics) { world.setData(x, y, z, new StandInBlockData(type)); }
    @Override public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, data); }

    /**
     * Only the listed materials count as passable. Other blocks without collision, such as torches
     * or short grass, report false here, unlike the server.
     */
    @Override public boolean isPassable() { return NO_COLLISION.contains(getType()); }

    @Override
    public BlockState getState() {
        Material type = getType();
        // Only the listed materials give a TileState, whereas on the server chests, signs and
        // other block entities do too.
        return BLOCK_ENTITIES.contains(type) ? (TileState) () -> type : (BlockState) () -> type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlock that && world == that.world && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }
}
