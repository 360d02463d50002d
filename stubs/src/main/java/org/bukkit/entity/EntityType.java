// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.entity;

public enum EntityType {
    BEE, EVOKER, GOAT, HOGLIN(Hoglin.class), HUSK, MAGMA_CUBE, PILLAGER, SHULKER, SKELETON(Skeleton.class), SPIDER(Spider.class), VEX, ZOGLIN;

    private final Class<? extends Entity> entityClass;

    /**
     * Types without a class report Mob here, unlike Bukkit.
     */
    EntityType() {
        this(Mob.class);
    }

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
