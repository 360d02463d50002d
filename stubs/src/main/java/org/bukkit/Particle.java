// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit;

public enum Particle {
    ASH, BLOCK, BLOCK_CRUMBLE, BUBBLE, CLOUD, CRIMSON_SPORE, CRIT, DAMAGE_INDICATOR, DUST_COLOR_TRANSITION, DUST_PLUME, ELECTRIC_SPARK, ENCHANT, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FLAME, FLASH, GUST, GUST_EMITTER_LARGE, GUST_EMITTER_SMALL, HAPPY_VILLAGER, ITEM_SLIME, LARGE_SMOKE, LAVA, NOTE, OMINOUS_SPAWNING, PORTAL, REVERSE_PORTAL, SCULK_SOUL, SMOKE, SNOWFLAKE, SONIC_BOOM, SOUL_FIRE_FLAME, SPLASH, SPORE_BLOSSOM_AIR, SQUID_INK, SWEEP_ATTACK, TOTEM_OF_UNDYING, TRIAL_SPAWNER_DETECTION_OMINOUS, WAX_ON, WHITE_ASH, WITCH;

    /**
     * Keeps its values without getters, while Bukkit's version extends DustOptions and exposes
     * them.
     */
    public static class DustTransition {
        private final Color from;
        private final Color to;
        private final float size;

        public DustTransition(Color from, Color to, float size) {
            this.from = from;
            this.to = to;
            this.size = size;
        }
    }
}
