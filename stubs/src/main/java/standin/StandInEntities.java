// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import java.util.Map;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.WindCharge;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/** The entity kinds the plugin spawns, and which class answers each API type. */
public final class StandInEntities {
    private static final Map<Class<?>, Function<Location, StandInEntity>> KINDS = Map.ofEntries(
            Map.entry(Mob.class, at -> new MobEntity("MOB", at)),
            Map.entry(org.bukkit.entity.Blaze.class, Blaze::new),
            Map.entry(org.bukkit.entity.Bogged.class, Bogged::new),
            Map.entry(org.bukkit.entity.Breeze.class, Breeze::new),
            Map.entry(org.bukkit.entity.ElderGuardian.class, ElderGuardian::new),
            Map.entry(org.bukkit.entity.Hoglin.class, Hoglin::new),
            Map.entry(org.bukkit.entity.Enderman.class, Enderman::new),
            Map.entry(org.bukkit.entity.IronGolem.class, IronGolem::new),
            Map.entry(org.bukkit.entity.Phantom.class, Phantom::new),
            Map.entry(org.bukkit.entity.PolarBear.class, PolarBear::new),
            Map.entry(org.bukkit.entity.Ravager.class, Ravager::new),
            Map.entry(org.bukkit.entity.Silverfish.class, Silverfish::new),
            Map.entry(org.bukkit.entity.Skeleton.class, Skeleton::new),
            Map.entry(org.bukkit.entity.Spider.class, Spider::new),
            Map.entry(BlockDisplay.class, BlockDisplayEntity::new),
            Map.entry(ExperienceOrb.class, at -> new Orb(at)),
            Map.entry(WindCharge.class, at -> new WindChargeEntity(at)),
            Map.entry(AbstractArrow.class, at -> new Arrow(at)),
            Map.entry(org.bukkit.entity.Trident.class, Trident::new));

    private StandInEntities() {
    }

    static StandInEntity create(Class<?> type, Location location) {
        // Looks up the exact class only, so a supertype or any unlisted kind such as Zombie throws
        // here, where the server spawns many more kinds.
        Function<Location, StandInEntity> maker = KINDS.get(type);
        if (maker == null) throw new IllegalArgumentException("The stand-in server cannot spawn " + type.getSimpleName());
        return maker.apply(location);
    }

    public static class MobEntity extends StandInLiving implements Mob {
        private LivingEntity target;

        MobEntity(String kind, Location location) {
            super(kind, location, 1.0);
        }

        @Override public void setTarget(LivingEntity target) { this.target = target; }
        @Override public LivingEntity getTarget() { return target; }
    }

    static final class Blaze extends MobEntity implements org.bukkit.entity.Blaze { Blaze(Location at) { super("BLAZE", at); } }
    static final class Bogged extends MobEntity implements org.bukkit.entity.Bogged { Bogged(Location at) { super("BOGGED", at); } }
    static final class Breeze extends MobEntity implements org.bukkit.entity.Breeze { Breeze(Location at) { super("BREEZE", at); } }
    static final class ElderGuardian extends MobEntity implements org.bukkit.entity.ElderGuardian { ElderGuardian(Location at) { super("ELDER_GUARDIAN", at); } }
    static final class Enderman extends MobEntity implements org.bukkit.entity.Enderman { Enderman(Location at) { super("ENDERMAN", at); } }
    static final class Phantom extends MobEntity implements org.bukkit.entity.Phantom { Phantom(Location at) { super("PHANTOM", at); } }
    static final class PolarBear extends MobEntity implements org.bukkit.entity.PolarBear { PolarBear(Location at) { super("POLAR_BEAR", at); } }
    static final class Ravager extends MobEntity implements org.bukkit.entity.Ravager { Ravager(Location at) { super("RAVAGER", at); } }
    static final class Silverfish extends MobEntity implements org.bukkit.entity.Silverfish { Silverfish(Location at) { super("SILVERFISH", at); } }
    static final class Skeleton extends MobEntity implements org.bukkit.entity.Skeleton { Skeleton(Location at) { super("SKELETON", at); } }
    static final class Spider extends MobEntity implements org.bukkit.entity.Spider { Spider(Location at) { super("SPIDER", at); } }

    static final class Hoglin extends MobEntity implements org.bukkit.entity.Hoglin {
        Hoglin(Location at) { super("HOGLIN", at); }

        // No mob here turns into another kind, in any world.
        @Override public void setImmuneToZombification(boolean flag) { }
    }

    static final class IronGolem extends MobEntity implements org.bukkit.entity.IronGolem {
        IronGolem(Location at) { super("IRON_GOLEM", at); }

        /**
         * The flag is dropped, so it is never kept as the server would keep it.
         */
        @Override public void setPlayerCreated(boolean playerCreated) { }
    }

    /** A dropped item stack that players may pick up. */
    public static final class ItemEntity extends StandInEntity implements Item {
        private final ItemStack stack;
        private boolean playerPickup = true;

        ItemEntity(Location location, ItemStack stack) {
            super("ITEM", location);
            this.stack = stack.clone();
        }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override public boolean canPlayerPickup() { return playerPickup; }
        @Override public void setCanPlayerPickup(boolean pickup) { playerPickup = pickup; }
        /**
         * These flags are dropped. The item still answers only to its player pickup flag.
         */
        @Override public void setCanMobPickup(boolean pickup) { }
        @Override public void setUnlimitedLifetime(boolean unlimited) { }
        @Override public void setWillAge(boolean age) { }
    }

    public static final class Orb extends StandInEntity implements ExperienceOrb {
        private int experience;

        Orb(Location location) {
            super("EXPERIENCE_ORB", location);
        }

        @Override public int getExperience() { return experience; }
        @Override public void setExperience(int value) { experience = value; }
    }

    /** Falls under gravity each tick; on landing it asks the plugins (EntityChangeBlockEvent) before it becomes a block. */
    static final class FallingBlockEntity extends StandInEntity implements FallingBlock {
        private final BlockData data;

        FallingBlockEntity(Location location, BlockData data) {
            super("FALLING_BLOCK", location);
            this.data = data.clone();
        }

        @Override public BlockData getBlockData() { return data.clone(); }
        /**
         * Drop and damage settings are ignored, so a landing block never drops an item and hurts
         * nothing.
         */
        @Override public void setDropItem(boolean drop) { }
        @Override public void setCancelDrop(boolean cancel) { }
        @Override public void setHurtEntities(boolean hurt) { }
        @Override public void setDamagePerBlock(float damage) { }
        @Override public void setMaxDamage(int damage) { }

        @Override
        void tick() {
            if (gravity) velocity.setY(velocity.getY() - 0.04);
            location.add(velocity);
            velocity.multiply(0.98);
            if (location.getY() < getWorld().getMinHeight()) {
                remove();
                return;
            }
            if (velocity.getY() > 0 || location.clone().add(0, -0.05, 0).getBlock().getType().isAir()) return;
            Block landing = location.getBlock();
            while (!landing.getType().isAir()) landing = landing.getRelative(0, 1, 0);
            EntityChangeBlockEvent event = new EntityChangeBlockEvent(this, landing, data);
            world().server().getPluginManager().callEvent(event);
            if (!isValid()) return;
            if (!event.isCancelled()) landing.setBlockData(data, true);
            remove();
        }
    }

    static final class BlockDisplayEntity extends StandInEntity implements BlockDisplay {
        private BlockData block;

        BlockDisplayEntity(Location location) {
            super("BLOCK_DISPLAY", location);
            gravity = false;
        }

        /**
         * Null until setBlock is called, where the server starts a display as air.
         */
        @Override public BlockData getBlock() { return block; }
        @Override public void setBlock(BlockData block) { this.block = block.clone(); }
        // How a display is drawn and interpolated matters only to a renderer, and nothing is drawn here.
        @Override public void setInterpolationDelay(int ticks) { }
        @Override public void setInterpolationDuration(int duration) { }
        @Override public void setTeleportDuration(int duration) { }
        @Override public void setShadowRadius(float radius) { }
        @Override public void setShadowStrength(float strength) { }
        @Override public void setViewRange(float range) { }
    }

    static class ProjectileEntity extends StandInEntity implements Projectile {
        private ProjectileSource shooter;

        ProjectileEntity(String kind, Location location) {
            super(kind, location);
        }

        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource source) { shooter = source; }
    }

    static final class WindChargeEntity extends ProjectileEntity implements WindCharge {
        WindChargeEntity(Location location) {
            super("WIND_CHARGE", location);
        }
    }

    public static final class Arrow extends ProjectileEntity implements AbstractArrow {
        Arrow(Location location) {
            super("ARROW", location);
        }

        /**
         * Damage is fixed at the server's default of 2.0. Criticality comes from speed above 2.5,
         * whereas the server keeps both as settable values.
         */
        @Override public double getDamage() { return 2.0; }
        @Override public boolean isCritical() { return velocity.length() > 2.5; }
    }

    static final class Trident extends ProjectileEntity implements org.bukkit.entity.Trident {
        Trident(Location location) {
            super("TRIDENT", location);
        }

        /**
         * Damage is fixed at 8.0 and a trident is never critical, where the server keeps both as
         * settable values.
         */
        @Override public double getDamage() { return 8.0; }
        @Override public boolean isCritical() { return false; }
        // Projectiles here do not fly on, so a trident strikes nothing a second time either way.
        @Override public void setHasDealtDamage(boolean hasDealtDamage) { }
    }

    static final class Lightning extends StandInEntity implements LightningStrike {
        Lightning(Location location) {
            super("LIGHTNING_BOLT", location);
        }
    }
}
