// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.inventory.ItemStack;

/** A flat world (bedrock at -64, stone, dirt, grass at {@link #SURFACE}) whose changed blocks are kept sparsely. */
public final class StandInWorld implements World {
    public static final int SURFACE = 64;

    private record Position(int x, int y, int z) {
    }

    private final String name;
    private final StandInServer server;
    private final Map<Position, BlockData> changed = new HashMap<>();
    private final List<StandInEntity> entities = new ArrayList<>();
    private int particles;
    private int sounds;
    private int lightning;

    StandInWorld(String name, StandInServer server) {
        this.name = name;
        this.server = server;
    }

    static Material flat(int y) {
        if (y == -64) return Material.BEDROCK;
        if (y < -64 || y > SURFACE) return Material.AIR;
        return y == SURFACE ? Material.GRASS_BLOCK : y >= SURFACE - 3 ? Material.DIRT : Material.STONE;
    }

    BlockData dataAt(int x, int y, int z) {
        BlockData data = changed.get(new Position(x, y, z));
        return data != null ? data : new StandInBlockData(flat(y));
    }

    void setData(int x, int y, int z, BlockData data) {
        if (data.getMaterial() == flat(y)) changed.remove(new Position(x, y, z));
        else changed.put(new Position(x, y, z), data.clone());
    }

    /** How many blocks differ from the flat world. */
    public int changedBlocks() {
        return changed.size();
    }

    public int particles() { return particles; }
    public int sounds() { return sounds; }
    public int lightning() { return lightning; }
    StandInServer server() { return server; }

    void add(StandInEntity entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    void removeEntity(StandInEntity entity) {
        entities.remove(entity);
    }

    void tick() {
        for (StandInEntity entity : List.copyOf(entities)) entity.tick();
    }

    /** Puts a new entity into the world and tells the plugins, as the server does for every spawn. */
    <T extends StandInEntity> T enter(T entity, Consumer<? super T> beforeEntering) {
        if (beforeEntering != null) beforeEntering.accept(entity);
        add(entity);
        EntitySpawnEvent event = new EntitySpawnEvent(entity);
        server.getPluginManager().callEvent(event);
        // A plain EntitySpawnEvent is always called; a real server calls ItemSpawnEvent for
        // dropped items and CreatureSpawnEvent for mobs, so handlers declared for those subclasses
        // never run here.
        if (event.isCancelled()) entity.remove();
        return entity;
    }

    @Override public String getName() { return name; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    @Override public boolean hasStorm() { return false; }
    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StandInEntity entity : entities) if (entity instanceof Player player) players.add(player);
        return players;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (StandInEntity entity : entities) {
            Location at = entity.getLocation();
            // Only each entity's location point is tested; Bukkit tests bounding boxes, so it also
            // finds an entity whose box reaches into the area.
            if (Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y && Math.abs(at.getZ() - location.getZ()) <= z) found.add(entity);
        }
        return found;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity = type.cast(StandInEntities.create(type, location));
        enter((StandInEntity) entity, function == null ? null : standIn -> function.accept(type.cast(standIn)));
        return entity;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass());
    }

    @Override
    public FallingBlock spawnFallingBlock(Location location, BlockData data) {
        return enter(new StandInEntities.FallingBlockEntity(location, data), null);
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        return enter(new StandInEntities.ItemEntity(location, item), null);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // No random offset is added, unlike Bukkit, which scatters a naturally dropped item
        // slightly around the location.
        return dropItem(location, item);
    }

    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        lightning++;
        // The strike is counted but never enters the world's entity list, so getEntities does not
        // show it.
        return new StandInEntities.Lightning(location);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds++;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles += count;
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        particles += count;
    }
}
