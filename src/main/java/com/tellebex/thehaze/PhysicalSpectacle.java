/*
 * Builds temporary themed terrain formations on the ground around a boss mob and later hands each
 * edited block back to a restorer callback. The public entry points call render, which sets a
 * fresh token, block budget, random generator and touched set. It then runs one theme routine that
 * layers pattern helpers (walks, colonies, heaves, ridges, basins, fragments) down to terrainPoint
 * and place, and schedules restore for that token. reveal also runs mergeArena, whose domain pass
 * marks blocks that stay until restoreAll. The claims and placedMaterials maps are shared across
 * renders, and a newer render's token overwrites an older claim on the same block.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Mob;

public final class PhysicalSpectacle {
    /**
     * Block types that place never overwrites, checked against the block's current type before
     * editing.
     */
    private static final Set<Material> PROTECTED = EnumSet.of(
            Material.BEDROCK, Material.BARRIER, Material.END_PORTAL, Material.END_PORTAL_FRAME,
            Material.NETHER_PORTAL, Material.REINFORCED_DEEPSLATE, Material.COMMAND_BLOCK,
            Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK, Material.STRUCTURE_BLOCK,
            Material.JIGSAW, Material.TRIAL_SPAWNER, Material.VAULT, Material.SPAWNER);
    /**
     * Supplies config values and is the owner of the scheduled restore tasks.
     */
    private final HazePlugin plugin;
    /**
     * Seeds every random generator, sets the no-edit zone in place, and must be valid for render
     * to do anything.
     */
    private final Mob owner;
    /**
     * Performs each block edit; a true result is counted against the budget and recorded as a
     * claim.
     */
    private final TerrainEditor editor;
    /**
     * Puts a claimed block back; it is called from restore and restoreAll.
     */
    private final Consumer<Block> restorer;
    /**
     * Reports blocks held by other fight logic, which preserveOrPromote leaves untouched.
     */
    private final Predicate<Block> alreadyClaimedByFight;
    /**
     * Maps each edited block to the token of the most recent render or domain pass that claimed
     * it, so an older scheduled restore skips blocks a later pass took over.
     */
    private final Map<Block, Integer> claims = new HashMap<>();
    /**
     * Material this class last set on each claimed block, so restore can tell whether something
     * else has since changed the block.
     */
    private final Map<Block, Material> placedMaterials = new HashMap<>();
    /**
     * Monotonic counter; each render and each mergeArena takes the next value as its token.
     */
    private int tokenSequence;
    /**
     * Token of the pass now running, written into claims by place and preserveOrPromote.
     */
    private int token;
    /**
     * Edits left in the current pass; every helper loop stops once it reaches zero.
     */
    private int budget;
    /**
     * Generator for the current pass; it is null until the first render or mergeArena, so the
     * helpers only work inside one.
     */
    private Random random;
    /**
     * Blocks claimed during the current pass; render snapshots it for its scheduled restore.
     */
    private Set<Block> touched;
    /**
     * Blocks claimed or adopted by a domain pass; place skips them, nativeEdit keeps them claimed,
     * and restore always hands them to the restorer.
     */
    private final Set<Block> domainBlocks = new HashSet<>();
    /**
     * True only while mergeArena runs; it disables carving and turns on adoption of existing
     * claims.
     */
    private boolean domainPass;

    /**
     * Edit hook; place treats a true result as a block that really changed.
     */
    @FunctionalInterface public interface TerrainEditor { boolean set(Block block, Material material); }

    public PhysicalSpectacle(HazePlugin plugin, Mob owner, TerrainEditor editor,
                             Consumer<Block> restorer, Predicate<Block> alreadyClaimedByFight) {
        // Plain field assignment; no rendering happens until one of the entry points is called.
        this.plugin = plugin; this.owner = owner; this.editor = editor;
        this.restorer = restorer; this.alreadyClaimedByFight = alreadyClaimedByFight;
    }

    /**
     * Serial -1 maps to the third sound of the theme and the highest pitch, because floorMod(-1,
     * 3) is 2 and floorMod(-1, 7) is 6. The formation reverts after 150 ticks, and then mergeArena
     * lays the longer-lived domain.
     */
    public void reveal(SpectacleTheme theme, Location center) { render(theme, -1, center, 150L, 1.35); mergeArena(theme, center); }
    /**
     * The delay is windup plus 26 ticks with a floor of 72. For example, windup 30 gives 56, which
     * is raised to 72, while windup 60 gives 86. Serial is folded into 0..11 so the sound and
     * shape choices cycle.
     */
    public void cast(SpectacleTheme theme, int serial, Location center, long windup) { render(theme, Math.floorMod(serial, 12), center, Math.max(72L, windup + 26L), 1.0); }
    /**
     * Fixed serial 50 and the largest scale; scaled caps any scale at 1.8 anyway.
     */
    public void phase(SpectacleTheme theme, Location center) { render(theme, 50, center, 210L, 1.7); }
    public void death(SpectacleTheme theme, Location center) { render(theme, 99, center, 115L, 1.45); }

    /**
     * Iterates a copy of the keys and then clears all three maps. Restore tasks still pending
     * later find no claims and do nothing.
     */
    public void restoreAll() {
        for (Block block : new ArrayList<>(claims.keySet())) restorer.accept(block);
        claims.clear();
        placedMaterials.clear();
        domainBlocks.clear();
    }

    /** Drops the claim on a block edited elsewhere so it is not restored later; domain blocks stay claimed. */
    public void nativeEdit(Block block) {
        // Domain blocks are excluded, so they still reach the restorer through restoreAll. The
        // removed claim also makes any pending restore skip this block.
        if (block != null && claims.containsKey(block) && !domainBlocks.contains(block)) {
            claims.remove(block);
            placedMaterials.remove(block);
        }
    }

    /**
     * restoreAfter is a delay in ticks. The newer config key wins, and when it is absent the older
     * key (default true) is used as its fallback.
     */
    private void render(SpectacleTheme theme, int serial, Location center, long restoreAfter, double scale) {
        boolean enabled = plugin.getConfig().getBoolean("visuals.real-terrain-formations-enabled",
                plugin.getConfig().getBoolean("visuals.physical-formations-enabled", true));
        // Nothing is edited, scheduled or played when it is disabled, the world is null or the
        // owner is no longer valid.
        if (!enabled || !plugin.getConfig().getBoolean("terrain.enabled", true)
                || center.getWorld() == null || !owner.isValid()) return;
        token = ++tokenSequence;
        // The configured budget is clamped to 48..520, so 1000 becomes 520 and 10 becomes 48.
        budget = Math.max(48, Math.min(520, plugin.getConfig().getInt("visuals.max-real-blocks-per-setpiece", 190)));
        touched = new HashSet<>();
        // Mixing the UUID halves, the theme ordinal shifted 40 bits, the serial shifted 17 bits
        // and the server tick makes layouts differ by boss, theme, serial and tick.
        long seed = owner.getUniqueId().getMostSignificantBits() ^ owner.getUniqueId().getLeastSignificantBits()
                ^ ((long) theme.ordinal() << 40) ^ ((long) serial << 17) ^ Bukkit.getCurrentTick();
        random = new Random(seed);
        // The sound plays before any block edits and whether or not any edit succeeds.
        terrainSound(theme, serial, center);
        switch (theme) {
            case HAZE -> haze(center, serial, scale);
            case SHATTERER -> shatterer(center, serial, scale);
            case YETI -> yeti(center, serial, scale);
            case MECHANISM -> mechanism(center, serial, scale);
            case MULTIVERSAL_KING -> multiversalKing(center, serial, scale);
            case LEVIATHAN -> leviathan(center, serial, scale);
            case CINDER_EMPRESS -> cinderEmpress(center, serial, scale);
            case ROTMOTHER -> rotmother(center, serial, scale);
            case VERDANT_COLOSSUS -> verdantColossus(center, serial, scale);
            case MOONFALL_HARBINGER -> moonfallHarbinger(center, serial, scale);
            case CHRONO_ARCHIVIST -> chronoArchivist(center, serial, scale);
            case GLASS_SERAPH -> glassSeraph(center, serial, scale);
            case IRON_DREADNOUGHT -> ironDreadnought(center, serial, scale);
            case SAND_TYRANT -> sandTyrant(center, serial, scale);
            case THUNDER_ROC -> thunderRoc(center, serial, scale);
            case BLOODMOON_HUNTSMAN -> bloodmoonHuntsman(center, serial, scale);
            case STRINGMASTER -> stringmaster(center, serial, scale);
            case NULL_ENGINE -> nullEngine(center, serial, scale);
            case DEVOURER -> devourer(center, serial, scale);
            case RESONANT_CHOIR -> resonantChoir(center, serial, scale);
            case SWARMMIND -> swarmmind(center, serial, scale);
            case CALDERA -> caldera(center, serial, scale);
        }
        // Snapshots the set and token now, because touched and token are replaced by the next
        // render or domain pass before the task runs.
        Set<Block> completed = Set.copyOf(touched);
        int completedToken = token;
        Bukkit.getScheduler().runTaskLater(plugin, () -> restore(completed, completedToken), restoreAfter);
    }

    /**
     * Unlike render, it does not check the owner's validity or the world, and it schedules no
     * restore, so domain blocks last until restoreAll or a later claim.
     */
    private void mergeArena(SpectacleTheme theme, Location center) {
        if (!plugin.getConfig().getBoolean("visuals.spawn-domains-enabled", true)
                || !plugin.getConfig().getBoolean("terrain.enabled", true)) return;
        domainPass = true;
        // A fresh token, so blocks adopted from the reveal render no longer match that render's
        // scheduled restore.
        token = ++tokenSequence;
        // The configured budget is clamped to 500..4200, with a default of 1550.
        budget = Math.max(500, Math.min(4200, plugin.getConfig().getInt("visuals.spawn-domain-block-budget", 1550)));
        touched = new HashSet<>();
        random = new Random(owner.getUniqueId().getMostSignificantBits() ^ owner.getUniqueId().getLeastSignificantBits()
                ^ ((long) theme.ordinal() << 44) ^ Bukkit.getCurrentTick());
        // Up to five passes use serials 137, 154, 171, 188 and 205, because pass is incremented
        // before use. The loop ends early once the budget is spent.
        int pass = 0;
        while (budget > 0 && pass++ < 5) renderTheme(theme, 120 + pass * 17, center, 1.8);
        // Must be reset so later renders carve again and stop adopting claims.
        domainPass = false;
    }

    /**
     * Same dispatch as render but without config checks, seeding, sound or scheduling. It relies
     * on the caller having set token, budget, random and touched.
     */
    private void renderTheme(SpectacleTheme theme, int serial, Location center, double scale) {
        switch (theme) {
            case HAZE -> haze(center, serial, scale);
            case SHATTERER -> shatterer(center, serial, scale);
            case YETI -> yeti(center, serial, scale);
            case MECHANISM -> mechanism(center, serial, scale);
            case MULTIVERSAL_KING -> multiversalKing(center, serial, scale);
            case LEVIATHAN -> leviathan(center, serial, scale);
            case CINDER_EMPRESS -> cinderEmpress(center, serial, scale);
            case ROTMOTHER -> rotmother(center, serial, scale);
            case VERDANT_COLOSSUS -> verdantColossus(center, serial, scale);
            case MOONFALL_HARBINGER -> moonfallHarbinger(center, serial, scale);
            case CHRONO_ARCHIVIST -> chronoArchivist(center, serial, scale);
            case GLASS_SERAPH -> glassSeraph(center, serial, scale);
            case IRON_DREADNOUGHT -> ironDreadnought(center, serial, scale);
            case SAND_TYRANT -> sandTyrant(center, serial, scale);
            case THUNDER_ROC -> thunderRoc(center, serial, scale);
            case BLOODMOON_HUNTSMAN -> bloodmoonHuntsman(center, serial, scale);
            case STRINGMASTER -> stringmaster(center, serial, scale);
            case NULL_ENGINE -> nullEngine(center, serial, scale);
            case DEVOURER -> devourer(center, serial, scale);
            case RESONANT_CHOIR -> resonantChoir(center, serial, scale);
            case SWARMMIND -> swarmmind(center, serial, scale);
            case CALDERA -> caldera(center, serial, scale);
        }
    }

    /**
     * Each theme routine picks a palette and layers pattern helpers in order. Earlier layers spend
     * the shared budget first, so later layers may place little or nothing. Counts go through
     * scaled; for example scaled(24, 1.35) is 32.
     */
    private void haze(Location c, int serial, double scale) {
        Material[] stone = { Material.TUFF, Material.CHISELED_TUFF, Material.COBBLED_DEEPSLATE, Material.PACKED_ICE, Material.OXIDIZED_COPPER };
        // The scar length grows by serial mod 5, so casts with different serials vary the step
        // count from 12 to 16.
        wanderingScars(c, scaled(4, scale), 12 + Math.floorMod(serial, 5), 1.7, stone, .14, .28);
        separatedHeaves(c, scaled(5, scale), 5, 13, stone, 1, 3);
        scatteredFragments(c, scaled(24, scale), 4, 18, stone, .34);
    }

    private void shatterer(Location c, int serial, double scale) {
        Material[] fissure = { Material.MAGMA_BLOCK, Material.BASALT, Material.POLISHED_BASALT,
                Material.COBBLED_DEEPSLATE, Material.TUFF };
        crookedFault(c, scaled(22 + Math.floorMod(serial, 7), scale), 2.6, fissure, .31);
        offsetRidges(c, scaled(4, scale), 8, 19, fissure, 2, 4);
        impactBasins(c, scaled(3, scale), 7, 18, fissure, .26);
    }

    private void yeti(Location c, int serial, double scale) {
        Material[] ice = { Material.BLUE_ICE, Material.PACKED_ICE, Material.ICE, Material.SNOW_BLOCK, Material.CALCITE };
        separatedColonies(c, scaled(7, scale), 5, 19, 3.5, ice, .05, .42);
        offsetRidges(c, scaled(5, scale), 8, 21, ice, 1, 4);
        scatteredFragments(c, scaled(34, scale), 6, 23, ice, .48);
    }

    private void mechanism(Location c, int serial, double scale) {
        Material[] alloy = { Material.COPPER_BLOCK, Material.CUT_COPPER, Material.IRON_BLOCK,
                Material.REDSTONE_BLOCK, Material.TUFF, Material.BLACKSTONE };
        impactBasins(c, scaled(5, scale), 6, 20, alloy, .38);
        wanderingScars(c, scaled(3, scale), 9 + Math.floorMod(serial, 6), 1.4, alloy, .08, .22);
        scatteredFragments(c, scaled(30, scale), 5, 24, alloy, .44);
    }

    /**
     * Places two colonies at separate random anchors with their own palettes. A crookedFault at
     * the midpoint of the anchors uses a merged palette in which each entry is equally likely.
     */
    private void multiversalKing(Location c, int serial, double scale) {
        Material[] end = { Material.END_STONE, Material.PURPUR_BLOCK, Material.AMETHYST_BLOCK };
        Material[] nether = { Material.BLACKSTONE, Material.NETHERRACK, Material.SOUL_SOIL, Material.MAGMA_BLOCK, Material.CRYING_OBSIDIAN };
        Location eastern = displaced(c, 7, 15);
        Location western = displaced(c, 8, 17);
        separatedColonies(eastern, scaled(4, scale), 2.5, 9, 3.2, end, .08, .25);
        separatedColonies(western, scaled(4, scale), 2.5, 9, 3.4, nether, .10, .31);
        // mix puts end first and nether after it; pick then draws uniformly over all eight
        // entries.
        crookedFault(midpoint(eastern, western), scaled(18, scale), 2.0, mix(end, nether), .18);
    }

    private void leviathan(Location c, int serial, double scale) {
        Material[] current = { Material.PRISMARINE, Material.DARK_PRISMARINE, Material.PRISMARINE_BRICKS,
                Material.BRAIN_CORAL_BLOCK, Material.MUD };
        wanderingScars(c, scaled(5, scale), 14 + Math.floorMod(serial, 5), 2.5, current, .22, .12);
        separatedHeaves(c, scaled(6, scale), 7, 21, current, 1, 3);
        scatteredFragments(c, scaled(26, scale), 5, 23, current, .40);
    }

    private void cinderEmpress(Location c, int serial, double scale) {
        Material[] scorched = { Material.MAGMA_BLOCK, Material.BASALT, Material.BLACKSTONE,
                Material.NETHERRACK, Material.SHROOMLIGHT };
        wanderingScars(c, scaled(6, scale), 10 + Math.floorMod(serial, 6), 1.8, scorched, .10, .32);
        impactBasins(c, scaled(4, scale), 5, 19, scorched, .24);
        separatedHeaves(c, scaled(4, scale), 8, 20, scorched, 1, 3);
    }

    private void rotmother(Location c, int serial, double scale) {
        Material[] swamp = { Material.MUD, Material.MOSS_BLOCK, Material.MANGROVE_ROOTS,
                Material.WARPED_WART_BLOCK, Material.NETHER_WART_BLOCK, Material.SHROOMLIGHT };
        separatedColonies(c, scaled(10, scale), 4, 23, 3.1, swamp, .04, .28);
        wanderingScars(c, scaled(4, scale), 9 + Math.floorMod(serial, 5), 1.2, swamp, .02, .18);
        scatteredFragments(c, scaled(28, scale), 5, 25, swamp, .30);
    }

    private void verdantColossus(Location c, int serial, double scale) {
        Material[] grove = { Material.ROOTED_DIRT, Material.MOSS_BLOCK, Material.MANGROVE_ROOTS,
                Material.OAK_LOG, Material.MOSSY_COBBLESTONE, Material.PODZOL };
        wanderingScars(c, scaled(7, scale), 14 + Math.floorMod(serial, 7), 1.5, grove, .03, .40);
        offsetRidges(c, scaled(7, scale), 7, 24, grove, 1, 4);
        separatedColonies(c, scaled(5, scale), 7, 22, 3.8, grove, .02, .38);
    }

    private void moonfallHarbinger(Location c, int serial, double scale) {
        Material[] crater = { Material.END_STONE, Material.CALCITE, Material.AMETHYST_BLOCK, Material.TUFF, Material.OBSIDIAN };
        impactBasins(c, scaled(7, scale), 5, 24, crater, .44);
        scatteredFragments(c, scaled(42, scale), 7, 27, crater, .55);
        separatedHeaves(c, scaled(4, scale), 10, 25, crater, 1, 3);
    }

    private void chronoArchivist(Location c, int serial, double scale) {
        Material[] library = { Material.CALCITE, Material.QUARTZ_BLOCK, Material.SMOOTH_QUARTZ, Material.GILDED_BLACKSTONE };
        Material[] shadow = { Material.BLACK_CONCRETE, Material.BLACKSTONE, Material.GILDED_BLACKSTONE };
        separatedColonies(c, scaled(9, scale), 5, 24, 2.7, library, .03, .12);
        wanderingScars(c, scaled(4, scale), 8 + Math.floorMod(serial, 8), .9, shadow, .06, .06);
        scatteredFragments(c, scaled(32, scale), 7, 27, mix(library, shadow), .26);
    }

    private void glassSeraph(Location c, int serial, double scale) {
        Material[] glass = { Material.AMETHYST_BLOCK, Material.CALCITE, Material.LIGHT_BLUE_STAINED_GLASS,
                Material.PURPLE_STAINED_GLASS, Material.WHITE_STAINED_GLASS };
        impactBasins(c, scaled(5, scale), 6, 22, glass, .18);
        offsetRidges(c, scaled(7, scale), 7, 25, glass, 1, 3);
        scatteredFragments(c, scaled(45, scale), 6, 28, glass, .62);
    }

    private void ironDreadnought(Location c, int serial, double scale) {
        Material[] war = { Material.IRON_BLOCK, Material.COPPER_BLOCK, Material.COPPER_GRATE,
                Material.POLISHED_DEEPSLATE, Material.BLACKSTONE, Material.BLAST_FURNACE };
        crookedFault(c, scaled(18 + Math.floorMod(serial, 8), scale), 3.0, war, .35);
        impactBasins(c, scaled(6, scale), 6, 24, war, .42);
        scatteredFragments(c, scaled(36, scale), 5, 27, war, .50);
    }

    private void sandTyrant(Location c, int serial, double scale) {
        Material[] dunes = { Material.SANDSTONE, Material.CUT_SANDSTONE, Material.CHISELED_SANDSTONE,
                Material.SAND, Material.SOUL_SAND };
        separatedHeaves(c, scaled(9, scale), 6, 26, dunes, 1, 4);
        separatedColonies(c, scaled(7, scale), 6, 25, 3.8, dunes, .08, .32);
        wanderingScars(c, scaled(3, scale), 10 + Math.floorMod(serial, 7), 1.4, dunes, .12, .20);
    }

    private void thunderRoc(Location c, int serial, double scale) {
        Material[] storm = { Material.OXIDIZED_COPPER, Material.COPPER_BLOCK, Material.YELLOW_TERRACOTTA,
                Material.BLACKSTONE, Material.MAGMA_BLOCK };
        wanderingScars(c, scaled(9, scale), 9 + Math.floorMod(serial, 6), 1.0, storm, .18, .12);
        impactBasins(c, scaled(6, scale), 8, 27, storm, .31);
        scatteredFragments(c, scaled(34, scale), 9, 30, storm, .42);
    }

    private void bloodmoonHuntsman(Location c, int serial, double scale) {
        Material[] blood = { Material.RED_NETHER_BRICKS, Material.CRIMSON_NYLIUM, Material.NETHER_WART_BLOCK,
                Material.SOUL_SOIL, Material.BLACKSTONE };
        wanderingScars(c, scaled(5, scale), 15 + Math.floorMod(serial, 8), 1.1, blood, .08, .10);
        impactBasins(c, scaled(5, scale), 8, 26, blood, .27);
        scatteredFragments(c, scaled(30, scale), 7, 29, blood, .38);
    }

    private void stringmaster(Location c, int serial, double scale) {
        Material[] silk = { Material.COBWEB, Material.BONE_BLOCK, Material.SOUL_SOIL,
                Material.DARK_OAK_PLANKS, Material.BLACK_WOOL };
        separatedColonies(c, scaled(11, scale), 5, 26, 2.8, silk, .02, .10);
        wanderingScars(c, scaled(6, scale), 8 + Math.floorMod(serial, 6), .8, silk, .02, .06);
        scatteredFragments(c, scaled(30, scale), 8, 30, silk, .25);
    }

    private void nullEngine(Location c, int serial, double scale) {
        Material[] void_ = { Material.BLACK_CONCRETE, Material.PURPUR_BLOCK, Material.MAGENTA_STAINED_GLASS,
                Material.OBSIDIAN, Material.CRYING_OBSIDIAN };
        separatedColonies(c, scaled(9, scale), 5, 27, 3.0, void_, .24, .18);
        wanderingScars(c, scaled(7, scale), 10 + Math.floorMod(serial, 9), 1.3, void_, .34, .08);
        impactBasins(c, scaled(5, scale), 9, 29, void_, .52);
        scatteredFragments(c, scaled(38, scale), 8, 31, void_, .48);
    }

    private void devourer(Location c, int serial, double scale) {
        Material[] grave = { Material.DEEPSLATE, Material.COBBLED_DEEPSLATE, Material.TUFF,
                Material.SCULK, Material.SOUL_SOIL, Material.BLACKSTONE };
        impactBasins(c, scaled(8, scale), 5, 27, grave, .62);
        crookedFault(c, scaled(25 + Math.floorMod(serial, 9), scale), 3.3, grave, .55);
        separatedHeaves(c, scaled(6, scale), 9, 27, grave, 1, 4);
        scatteredFragments(c, scaled(46, scale), 6, 31, grave, .35);
    }

    private void resonantChoir(Location c, int serial, double scale) {
        Material[] crystal = { Material.AMETHYST_BLOCK, Material.BUDDING_AMETHYST, Material.CALCITE,
                Material.SMOOTH_BASALT, Material.PEARLESCENT_FROGLIGHT, Material.TINTED_GLASS };
        separatedColonies(c, scaled(12, scale), 4, 28, 3.6, crystal, .06, .38);
        offsetRidges(c, scaled(7, scale), 7, 29, crystal, 1, 4);
        scatteredFragments(c, scaled(55, scale), 5, 32, crystal, .58);
    }

    private void swarmmind(Location c, int serial, double scale) {
        Material[] hive = { Material.HONEYCOMB_BLOCK, Material.HONEY_BLOCK, Material.COBWEB,
                Material.PODZOL, Material.MUD, Material.MOSSY_COBBLESTONE, Material.INFESTED_STONE };
        separatedColonies(c, scaled(14, scale), 4, 29, 3.9, hive, .12, .32);
        wanderingScars(c, scaled(8, scale), 10 + Math.floorMod(serial, 8), 1.4, hive, .08, .15);
        impactBasins(c, scaled(5, scale), 9, 28, hive, .28);
    }

    private void caldera(Location c, int serial, double scale) {
        Material[] fissure = { Material.BASALT, Material.SMOOTH_BASALT, Material.BLACKSTONE,
                Material.MAGMA_BLOCK, Material.OBSIDIAN, Material.RED_STAINED_GLASS };
        offsetRidges(c, scaled(10, scale), 5, 29, fissure, 1, 5);
        impactBasins(c, scaled(9, scale), 5, 29, fissure, .44);
        crookedFault(c, scaled(28 + Math.floorMod(serial, 8), scale), 3.1, fissure, .34);
        scatteredFragments(c, scaled(48, scale), 8, 32, fissure, .52);
    }

    /**
     * The first scar starts 2..9 blocks out, scaled by displaced's jitter, and each later scar's
     * maximum distance grows by 2.1 per index. Each walk gets 0..5 extra steps.
     */
    private void wanderingScars(Location c, int count, int steps, double width, Material[] palette,
                                double carve, double stack) {
        for (int i = 0; i < count && budget > 0; i++) {
            Location start = displaced(c, i == 0 ? 2 : 5, 9 + i * 2.1);
            double angle = random.nextDouble() * Math.PI * 2;
            randomWalk(start, steps + random.nextInt(6), width, angle, palette, carve, stack);
        }
    }

    /**
     * The start is moved back 0.38 of the length against the heading, so the main walk crosses
     * near the center. Then 2..4 branches start near the center at a minimum of 6 steps, turned
     * 0.45..1.35 radians to either side, with thinner width and lower carve.
     */
    private void crookedFault(Location c, int length, double width, Material[] palette, double carve) {
        double heading = random.nextDouble() * Math.PI * 2;
        Location start = c.clone().add(-Math.cos(heading) * length * .38, 0,
                -Math.sin(heading) * length * .38);
        randomWalk(start, length, width, heading, palette, carve, .38);
        int splits = 2 + random.nextInt(3);
        for (int i = 0; i < splits; i++)
            randomWalk(displaced(c, 3, length * .38), Math.max(6, length / 2 + random.nextInt(5)),
                    width * .7, heading + (random.nextBoolean() ? 1 : -1) * (.45 + random.nextDouble() * .9),
                    palette, carve * .7, .28);
    }

    /**
     * Heading drifts by a Gaussian of 0.22 radians per step and strides run 0.85..2.0 blocks. The
     * Y of start is passed through unchanged, because surface finds the ground for each point.
     */
    private void randomWalk(Location start, int steps, double width, double heading, Material[] palette,
                            double carve, double stack) {
        double x = start.getX(), z = start.getZ();
        for (int i = 0; i < steps && budget > 0; i++) {
            heading += random.nextGaussian() * .22;
            double stride = .85 + random.nextDouble() * 1.15;
            x += Math.cos(heading) * stride;
            z += Math.sin(heading) * stride;
            // Points per step run from 1 to max(2, ceil(width * 2.2)). For width 1.7, ceil(3.74)
            // is 4, so 1..4 points.
            int pending = 1 + random.nextInt(Math.max(2, (int) Math.ceil(width * 2.2)));
            for (int j = 0; j < pending; j++) {
                double side = random.nextGaussian() * width;
                // The offset lies along the perpendicular (-sin, cos) of the heading, which
                // spreads points across the path's width.
                terrainPoint(new Location(start.getWorld(), x - Math.sin(heading) * side, start.getY(),
                        z + Math.cos(heading) * side), palette, carve, stack);
            }
            // From the fourth step on, a 22% chance adds a stray point about 4.5 blocks away with
            // weaker carve and stack.
            if (i > 2 && random.nextDouble() < .22)
                terrainPoint(new Location(start.getWorld(), x + random.nextGaussian() * 4.5, start.getY(),
                        z + random.nextGaussian() * 4.5), palette, carve * .45, stack * .55);
        }
    }

    /**
     * Each colony has 7..16 points. Every third point is stretched 1.6x along x (0.75x otherwise),
     * and every fourth point is squashed to 0.35x along z, so clusters are uneven.
     */
    private void separatedColonies(Location c, int count, double min, double max, double spread,
                                   Material[] palette, double carve, double stack) {
        for (int colony = 0; colony < count && budget > 0; colony++) {
            Location centre = displaced(c, min, max);
            int points = 7 + random.nextInt(10);
            for (int i = 0; i < points && budget > 0; i++) {
                double x = random.nextGaussian() * spread * (i % 3 == 0 ? 1.6 : .75);
                double z = random.nextGaussian() * spread * (i % 4 == 0 ? .35 : 1);
                // The offsets are drawn before this skip, so skipped points still advance the
                // generator and about 17% of points are dropped.
                if (random.nextDouble() < .17) continue;
                terrainPoint(centre.clone().add(x, 0, z), palette, carve, stack);
            }
        }
    }

    private void separatedHeaves(Location c, int count, double min, double max, Material[] palette,
                                 int minHeight, int maxHeight) {
        for (int i = 0; i < count && budget > 0; i++) {
            Location centre = displaced(c, min, max);
            // Height is uniform over minHeight..maxHeight inclusive, and the Math.max keeps
            // nextInt positive if the bounds are reversed.
            int height = minHeight + random.nextInt(Math.max(1, maxHeight - minHeight + 1));
            naturalHeave(centre, 2.2 + random.nextDouble() * 2.8, height, palette);
        }
    }

    /**
     * The cursor is a clone from displaced and is moved in place, so the ridge segments chain.
     * There are 4..10 segments, each stepping 1.2..2.2 blocks per axis with independent draws.
     */
    private void offsetRidges(Location c, int count, double min, double max, Material[] palette,
                              int minHeight, int maxHeight) {
        for (int ridge = 0; ridge < count && budget > 0; ridge++) {
            Location cursor = displaced(c, min, max);
            double heading = random.nextDouble() * Math.PI * 2;
            int segments = 4 + random.nextInt(7);
            for (int s = 0; s < segments && budget > 0; s++) {
                heading += random.nextGaussian() * .30;
                cursor.add(Math.cos(heading) * (1.2 + random.nextDouble()), 0,
                        Math.sin(heading) * (1.2 + random.nextDouble()));
                naturalHeave(cursor, 1.4 + random.nextDouble() * 1.8,
                        minHeight + random.nextInt(Math.max(1, maxHeight - minHeight + 1)), palette);
            }
        }
    }

    /**
     * There are 10..21 lumps, each a surface block plus a column. Points past a diamond of 2.15
     * radii are discarded, which rounds off the Gaussian spread.
     */
    private void naturalHeave(Location c, double radius, int height, Material[] palette) {
        int lumps = 10 + random.nextInt(12);
        for (int i = 0; i < lumps && budget > 0; i++) {
            double x = random.nextGaussian() * radius;
            double z = random.nextGaussian() * radius;
            if (Math.abs(x) + Math.abs(z) > radius * 2.15) continue;
            Block top = surface(c.clone().add(x, 0, z));
            if (top == null) continue;
            place(top, pick(palette));
            // Column height shrinks with Manhattan distance over the radius (the radius is floored
            // at 0.8), then 0 or 1 is added and at least 1 is kept. For example, height 3, radius
            // 2 and offset (1.5, 1) give 3 - 1 = 2, plus 0 or 1.
            int col = Math.max(1, height - (int) ((Math.abs(x) + Math.abs(z)) / Math.max(.8, radius)) + random.nextInt(2));
            for (int up = 1; up <= col && budget > 0; up++) {
                // The chance of stopping rises 12% per level (12%, 24%, ...), so a column never
                // goes past 8 blocks above the surface block.
                if (random.nextDouble() < .12 * up) break;
                place(top.getRelative(0, up, 0), pick(palette));
            }
        }
    }

    /**
     * Each crater scatters 12..26 points with spread 2.4..5.9 and z stretched by 0.55..1.55. Every
     * fifth point stacks more often, then a few low rim heaves land about 1.8 spreads out;
     * naturalHeave checks the budget itself.
     */
    private void impactBasins(Location c, int count, double min, double max, Material[] palette, double carve) {
        for (int crater = 0; crater < count && budget > 0; crater++) {
            Location centre = displaced(c, min, max);
            int points = 12 + random.nextInt(15);
            double spread = 2.4 + random.nextDouble() * 3.5;
            for (int i = 0; i < points && budget > 0; i++)
                terrainPoint(centre.clone().add(random.nextGaussian() * spread, 0,
                        random.nextGaussian() * spread * (.55 + random.nextDouble())), palette, carve,
                        i % 5 == 0 ? .22 : .05);
            for (int rim = 0; rim < 2 + random.nextInt(4); rim++)
                naturalHeave(centre.clone().add(random.nextGaussian() * spread * 1.8, 0,
                        random.nextGaussian() * spread * 1.8), 1.5 + random.nextDouble() * 1.8,
                        1 + random.nextInt(2), palette);
        }
    }

    /**
     * Carve is fixed at 2%, so fragments almost always sit on or above the surface. About 22% are
     * nudged by a further Gaussian of 5 blocks.
     */
    private void scatteredFragments(Location c, int count, double min, double max, Material[] pool, double stack) {
        for (int i = 0; i < count && budget > 0; i++) {
            Location p = displaced(c, min, max);
            if (random.nextDouble() < .22) p.add(random.nextGaussian() * 5, 0, random.nextGaussian() * 5);
            terrainPoint(p, pool, .02, stack);
        }
    }

    /**
     * A pass either carves, removing the surface block and dressing the block below, or caps the
     * surface block with the palette and may stack on top of it. Domain passes never carve, and
     * carving stays two blocks above the world floor.
     */
    private void terrainPoint(Location l, Material[] palette, double carve, double stack) {
        Block top = surface(l);
        if (top == null) return;
        Material m = pick(palette);
        if (!domainPass && random.nextDouble() < carve && top.getY() > top.getWorld().getMinHeight() + 2) {
            place(top, Material.AIR);
            Block below = top.getRelative(0, -1, 0);
            // Only non-air blocks below are recoloured, so carving over a cavity does not fill it.
            if (!below.getType().isAir()) place(below, m);
            // The 28% side patch picks an offset from -1..1 on x and z, so it can land on the same
            // block below.
            if (random.nextDouble() < .28) place(below.getRelative(random.nextInt(3) - 1, 0, random.nextInt(3) - 1), m);
        } else {
            place(top, m);
            if (random.nextDouble() < stack) {
                // The block above keeps the same material 72% of the time; stack * 0.24 then adds
                // a side block one level up at x plus or minus 1 and z -1..1.
                place(top.getRelative(0, 1, 0), random.nextDouble() < .72 ? m : pick(palette));
                if (random.nextDouble() < stack * .24)
                    place(top.getRelative(random.nextBoolean() ? 1 : -1, 1, random.nextInt(3) - 1), pick(palette));
            }
        }
    }

    /**
     * Scans from 12 above down to 28 below the location's Y, kept inside the world's height limits
     * with a 2-block margin. It returns the first non-air full block with air directly above, or
     * null. For Y 64 the scan runs 76 down to 36.
     */
    private Block surface(Location l) {
        World w = l.getWorld();
        if (w == null) return null;
        int x = l.getBlockX(), z = l.getBlockZ();
        int from = Math.min(w.getMaxHeight() - 2, l.getBlockY() + 12);
        int to = Math.max(w.getMinHeight() + 2, l.getBlockY() - 28);
        for (int y = from; y >= to; y--) {
            Block b = w.getBlockAt(x, y, z);
            if (!b.getType().isAir() && b.getType().isBlock() && b.getRelative(0, 1, 0).getType().isAir()) return b;
        }
        return null;
    }

    private void place(Block block, Material material) {
        // A spent budget, a null block, a non-block material or a domain block ends the call
        // without an edit or claim.
        if (budget <= 0 || block == null || !material.isBlock() || domainBlocks.contains(block)) return;
        // Tile-entity blocks and PROTECTED types are never replaced; reading getState for each
        // candidate is part of this check.
        if (block.getState() instanceof TileState || PROTECTED.contains(block.getType())) return;
        Location owner = this.owner.getLocation();
        double dx = block.getX() + .5 - owner.getX(), dz = block.getZ() + .5 - owner.getZ();
        // Keeps clear a column within about 3.16 blocks horizontally and from 1 below to 4 above
        // the owner. For example, dx 2.5 and dz 1.5 give 8.5, which is under 10, so the block is
        // skipped.
        if (dx * dx + dz * dz < 10.0 && block.getY() >= owner.getBlockY() - 1 && block.getY() <= owner.getBlockY() + 4) return;
        // Blocks adopted into the domain or held by other fight logic end here without an edit.
        if (preserveOrPromote(block)) return;
        // When placing into air over grass, mycelium, path or farmland, the support block is set
        // to its own type through the editor. This claims it so the restore pass covers it too, at
        // the cost of one budget point.
        if (block.getType().isAir()) {
            Block below = block.getRelative(0, -1, 0);
            Material existing = below.getType();
            if (!domainBlocks.contains(below)
                    && (existing == Material.GRASS_BLOCK || existing == Material.MYCELIUM
                    || existing == Material.DIRT_PATH || existing == Material.FARMLAND)
                    && !preserveOrPromote(below) && editor.set(below, existing)) {
                budget--;
                claims.put(below, token);
                placedMaterials.put(below, existing);
                touched.add(below);
                if (domainPass) domainBlocks.add(below);
            }
        }
        // Only a successful edit costs budget and records the claim. put replaces any older token,
        // so the current pass now owns the block's restore.
        if (editor.set(block, material)) {
            budget--;
            claims.put(block, token);
            placedMaterials.put(block, material);
            touched.add(block);
            if (domainPass) domainBlocks.add(block);
        }
    }

    /**
     * Returns true when place must not edit the block. During a domain pass a block claimed by an
     * earlier render is adopted under the current token and counts against the budget, and its
     * material is left as it is.
     */
    private boolean preserveOrPromote(Block block) {
        if (domainPass && claims.containsKey(block)) {
            claims.put(block, token);
            touched.add(block);
            domainBlocks.add(block);
            budget--;
            return true;
        }
        // A block claimed by this class is never treated as foreign, even when the predicate also
        // matches it.
        if (!claims.containsKey(block) && alreadyClaimedByFight.test(block)) {
            if (domainPass) domainBlocks.add(block);
            return true;
        }
        return false;
    }

    /**
     * Blocks re-claimed by a newer pass, or released by nativeEdit, fail the token check and are
     * left for their current owner. Matching non-domain blocks go to the restorer only if they
     * still hold the material placed here.
     */
    private void restore(Set<Block> blocks, int expectedToken) {
        for (Block block : blocks) {
            if (claims.get(block) != null && claims.get(block) == expectedToken) {
                Material custom = placedMaterials.get(block);
                if (domainBlocks.contains(block) || custom == null || block.getType() == custom)
                    restorer.accept(block);
                // The claim is dropped even when the restorer was skipped, so a block changed by
                // something else is released for good.
                claims.remove(block);
                placedMaterials.remove(block);
            }
        }
    }

    /**
     * Distance is uniform over min..max (the range is at least 0.1), then scaled by 0.72..1.37.
     * For example, min 4, max 18 and draws of 0.5 give 11 * 1.045, about 11.5.
     */
    private Location displaced(Location c, double min, double max) {
        double angle = random.nextDouble() * Math.PI * 2;
        double distance = min + random.nextDouble() * Math.max(.1, max - min);
        distance *= .72 + random.nextDouble() * .65;
        return c.clone().add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
    }

    private Location midpoint(Location a, Location b) {
        return new Location(a.getWorld(), (a.getX() + b.getX()) * .5,
                (a.getY() + b.getY()) * .5, (a.getZ() + b.getZ()) * .5);
    }
    /**
     * Uniform choice; an empty array would throw from nextInt.
     */
    private Material pick(Material[] values) { return values[random.nextInt(values.length)]; }
    private Material[] mix(Material[] a, Material[] b) {
        Material[] mixed = new Material[a.length + b.length];
        System.arraycopy(a, 0, mixed, 0, a.length);
        System.arraycopy(b, 0, mixed, a.length, b.length);
        return mixed;
    }
    /**
     * Scale is capped at 1.8 and the result is at least 1. Math.round rounds halves up, so
     * scaled(5, 1.7) is 9 and scaled(4, 1.0) is 4.
     */
    private int scaled(int base, double scale) { return Math.max(1, (int) Math.round(base * Math.min(1.8, scale))); }

    /**
     * Called at the start of each render but not of mergeArena, so the domain lays down silently.
     */
    private void terrainSound(SpectacleTheme theme, int serial, Location location) {
        Sound base = switch (theme) {
            case HAZE -> choose(serial, Sound.ENTITY_BREEZE_WHIRL, Sound.ENTITY_BREEZE_WIND_BURST, Sound.ENTITY_BREEZE_INHALE);
            case SHATTERER -> choose(serial, Sound.ENTITY_WITHER_BREAK_BLOCK, Sound.ENTITY_RAVAGER_STEP, Sound.BLOCK_GRAVEL_BREAK);
            case YETI -> choose(serial, Sound.BLOCK_GLASS_BREAK, Sound.ENTITY_CREAKING_FREEZE, Sound.BLOCK_POWDER_SNOW_BREAK);
            case MECHANISM -> choose(serial, Sound.BLOCK_PISTON_EXTEND, Sound.ENTITY_IRON_GOLEM_REPAIR, Sound.BLOCK_BEACON_DEACTIVATE);
            case MULTIVERSAL_KING -> choose(serial, Sound.BLOCK_PORTAL_TRAVEL, Sound.ENTITY_ENDERMAN_TELEPORT, Sound.ENTITY_ENDER_DRAGON_SHOOT);
            case LEVIATHAN -> choose(serial, Sound.ENTITY_ELDER_GUARDIAN_CURSE, Sound.BLOCK_CONDUIT_AMBIENT, Sound.ENTITY_DOLPHIN_SPLASH);
            case CINDER_EMPRESS -> choose(serial, Sound.ENTITY_BLAZE_SHOOT, Sound.BLOCK_FIRE_AMBIENT, Sound.BLOCK_LAVA_POP);
            case ROTMOTHER -> choose(serial, Sound.BLOCK_SCULK_CATALYST_BLOOM, Sound.BLOCK_SPORE_BLOSSOM_BREAK, Sound.BLOCK_FUNGUS_PLACE);
            case VERDANT_COLOSSUS -> choose(serial, Sound.BLOCK_ROOTED_DIRT_BREAK, Sound.ENTITY_RAVAGER_ROAR, Sound.BLOCK_AZALEA_LEAVES_BREAK);
            case MOONFALL_HARBINGER -> choose(serial, Sound.BLOCK_AMETHYST_BLOCK_CHIME, Sound.ENTITY_PHANTOM_FLAP, Sound.BLOCK_END_PORTAL_SPAWN);
            case CHRONO_ARCHIVIST -> choose(serial, Sound.BLOCK_ENCHANTMENT_TABLE_USE, Sound.BLOCK_AMETHYST_BLOCK_CHIME, Sound.ENTITY_ILLUSIONER_CAST_SPELL);
            case GLASS_SERAPH -> choose(serial, Sound.BLOCK_GLASS_HIT, Sound.BLOCK_AMETHYST_CLUSTER_BREAK, Sound.ITEM_TOTEM_USE);
            case IRON_DREADNOUGHT -> choose(serial, Sound.BLOCK_ANVIL_LAND, Sound.BLOCK_PISTON_EXTEND, Sound.ENTITY_IRON_GOLEM_DAMAGE);
            case SAND_TYRANT -> choose(serial, Sound.BLOCK_SAND_BREAK, Sound.ENTITY_HUSK_AMBIENT, Sound.BLOCK_GRAVEL_BREAK);
            case THUNDER_ROC -> choose(serial, Sound.ITEM_TRIDENT_THUNDER, Sound.ENTITY_BREEZE_WIND_BURST, Sound.ENTITY_BEE_LOOP);
            case BLOODMOON_HUNTSMAN -> choose(serial, Sound.ITEM_CROSSBOW_LOADING_END, Sound.ITEM_CROSSBOW_HIT, Sound.ENTITY_ARROW_HIT_PLAYER);
            case STRINGMASTER -> choose(serial, Sound.BLOCK_TRIPWIRE_CLICK_ON, Sound.ENTITY_SKELETON_CONVERTED_TO_STRAY, Sound.BLOCK_TRIPWIRE_CLICK_OFF);
            case NULL_ENGINE -> choose(serial, Sound.ENTITY_SHULKER_TELEPORT, Sound.BLOCK_TRIAL_SPAWNER_OMINOUS_ACTIVATE, Sound.BLOCK_END_PORTAL_SPAWN);
            case DEVOURER -> choose(serial, Sound.ENTITY_ENDER_DRAGON_GROWL, Sound.ENTITY_GOAT_RAM_IMPACT, Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE);
            case RESONANT_CHOIR -> choose(serial, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, Sound.BLOCK_NOTE_BLOCK_CHIME, Sound.BLOCK_BEACON_ACTIVATE);
            case SWARMMIND -> choose(serial, Sound.ENTITY_SPIDER_AMBIENT, Sound.BLOCK_BEEHIVE_WORK, Sound.ENTITY_SILVERFISH_STEP);
            case CALDERA -> choose(serial, Sound.ENTITY_MAGMA_CUBE_SQUISH, Sound.BLOCK_LAVA_EXTINGUISH, Sound.ENTITY_GENERIC_EXPLODE);
        };
        // Pitch runs 0.66..1.05 in steps of 0.065 as serial cycles mod 7, and the volume is fixed
        // at 1.55.
        float pitch = (float) (.66 + Math.floorMod(serial, 7) * .065);
        location.getWorld().playSound(location, base, 1.55f, pitch);
    }

    /**
     * floorMod keeps negative serials in 0..2; -1 selects the third sound.
     */
    private Sound choose(int serial, Sound a, Sound b, Sound c) {
        return switch (Math.floorMod(serial, 3)) {
            case 0 -> a;
            case 1 -> b;
            default -> c;
        };
    }
}
