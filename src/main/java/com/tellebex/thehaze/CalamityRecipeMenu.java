/*
 * Shows a read-only chest menu that lays out one boss-summoning recipe as a 3×3 grid of ingredient
 * items next to its result item. The constructor fills a map of recipe specs keyed by id.
 * onCommand resolves the player's argument through find and then calls open to build and show the
 * inventory, and onTabComplete suggests ids by prefix. Both event handlers cancel clicks and drags
 * in any view whose title starts with the shared prefix, so items in the menu cannot be taken or
 * moved. The handlers only act after this object is registered as a listener.
 */
package com.tellebex.thehaze;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class CalamityRecipeMenu implements CommandExecutor, TabCompleter, Listener {

    /**
     * The same prefix names each menu inventory and is how the event handlers recognise it, so any
     * other view whose title starts with this text would also have its clicks blocked.
     */
    private static final String TITLE = ChatColor.DARK_AQUA + "Calamity Recipe: ";
    /**
     * Chest slot numbers for rows 0–2, columns 1–3 of a 9-wide inventory, in row-major order, so
     * pattern character i goes to GRID[i]; for example i=4, the middle cell, goes to slot 11.
     */
    private static final int[] GRID = {1, 2, 3, 10, 11, 12, 19, 20, 21};
    /**
     * Insertion order is kept, so the usage message and tab completion list recipes in constructor
     * order; a repeated id replaces the earlier spec but keeps its original position.
     */
    private final Map<String, RecipeSpec> recipes = new LinkedHashMap<>();

    /**
     * Each recipe is three 3-character rows whose letters are resolved by the letter/material
     * pairs that follow; the output is a supplier, so a fresh result item is built every time the
     * menu opens.
     */
    public CalamityRecipeMenu(HazeItems items) {
        add("haze", "The Haze",
                "OTO",
                "BHB",
                "CWC",
                items::createSigil,
                'O', Material.OMINOUS_TRIAL_KEY,
                'T', Material.TRIAL_KEY,
                'B', Material.BREEZE_ROD,
                'H', Material.HEAVY_CORE,
                'C', Material.CHISELED_TUFF_BRICKS,
                'W', Material.WIND_CHARGE);

        add("shatterer", "The Shatterer",
                "OMO", "THT", "OMO", items::createShattererSeal,
                'O', Material.OBSIDIAN, 'M', Material.MAGMA_CREAM, 'T', Material.TUFF_BRICKS, 'H', Material.HEAVY_CORE);
        add("yeti", "The Yeti",
                "PBP", "GHG", "PSP", items::createYetiTotem,
                'P', Material.PACKED_ICE, 'B', Material.BLUE_ICE, 'G', Material.GOAT_HORN, 'H', Material.HEAVY_CORE, 'S', Material.SNOW_BLOCK);
        add("mechanism", "The Mechanism",
                "IRI", "CHC", "RCR", items::createMechanismSigil,
                'I', Material.IRON_BLOCK, 'R', Material.REDSTONE_BLOCK, 'C', Material.COPPER_BLOCK, 'H', Material.HEAVY_CORE);
        add("king", "Multiversal King",
                "BEB", "CHC", "BEB", items::createMultiversalSigil,
                'B', Material.BLAZE_ROD, 'E', Material.ENDER_EYE, 'C', Material.CRYING_OBSIDIAN, 'H', Material.HEAVY_CORE);

        // The aspect, cataclysm and primal helpers take the recipe id and display name from the
        // enum constant and build the result item from that type.
        aspect(items, AspectBossType.ABYSSAL_LEVIATHAN, "PBP", "CHC", "PBP", 'P', Material.PRISMARINE, 'B', Material.HEART_OF_THE_SEA, 'C', Material.CONDUIT, 'H', Material.HEAVY_CORE);
        aspect(items, AspectBossType.CINDER_EMPRESS, "BMB", "CHC", "BMB", 'B', Material.BLAZE_ROD, 'M', Material.MAGMA_CREAM, 'C', Material.CRYING_OBSIDIAN, 'H', Material.HEAVY_CORE);
        aspect(items, AspectBossType.ROTMOTHER, "FNF", "MHM", "FNF", 'F', Material.FERMENTED_SPIDER_EYE, 'N', Material.NETHER_WART, 'M', Material.MOSS_BLOCK, 'H', Material.HEAVY_CORE);
        aspect(items, AspectBossType.VERDANT_COLOSSUS, "LAL", "MHM", "LAL", 'L', Material.AZALEA_LEAVES, 'A', Material.AMETHYST_SHARD, 'M', Material.MOSS_BLOCK, 'H', Material.HEAVY_CORE);
        aspect(items, AspectBossType.MOONFALL_HARBINGER, "AEA", "CHC", "AEA", 'A', Material.AMETHYST_SHARD, 'E', Material.ENDER_PEARL, 'C', Material.END_STONE, 'H', Material.HEAVY_CORE);

        cataclysm(items, CataclysmBossType.CHRONO_ARCHIVIST, "ACA", "BHB", "ACA", 'A', Material.AMETHYST_SHARD, 'C', Material.CLOCK, 'B', Material.BOOK, 'H', Material.HEAVY_CORE);
        cataclysm(items, CataclysmBossType.GLASS_SERAPH, "AGA", "THG", "AGA", 'A', Material.AMETHYST_CLUSTER, 'G', Material.GLASS, 'T', Material.GHAST_TEAR, 'H', Material.HEAVY_CORE);
        cataclysm(items, CataclysmBossType.IRON_DREADNOUGHT, "INI", "RHR", "INI", 'I', Material.IRON_BLOCK, 'N', Material.NETHERITE_SCRAP, 'R', Material.REDSTONE_BLOCK, 'H', Material.HEAVY_CORE);
        cataclysm(items, CataclysmBossType.SAND_TYRANT, "SES", "CHC", "SES", 'S', Material.CHISELED_SANDSTONE, 'E', Material.ECHO_SHARD, 'C', Material.CLOCK, 'H', Material.HEAVY_CORE);
        cataclysm(items, CataclysmBossType.THUNDER_ROC, "FLF", "CHC", "FLF", 'F', Material.FEATHER, 'L', Material.LIGHTNING_ROD, 'C', Material.COPPER_BLOCK, 'H', Material.HEAVY_CORE);
        cataclysm(items, CataclysmBossType.BLOODMOON_HUNTSMAN, "CRC", "BHB", "CRC", 'C', Material.CROSSBOW, 'R', Material.RECOVERY_COMPASS, 'B', Material.REDSTONE_BLOCK, 'H', Material.HEAVY_CORE);
        cataclysm(items, CataclysmBossType.STRINGMASTER, "SBS", "THS", "SBS", 'S', Material.STRING, 'B', Material.BONE_BLOCK, 'T', Material.TRIPWIRE_HOOK, 'H', Material.HEAVY_CORE);
        cataclysm(items, CataclysmBossType.NULL_ENGINE, "PEP", "OHO", "PEP", 'P', Material.PURPUR_BLOCK, 'E', Material.ENDER_EYE, 'O', Material.OBSIDIAN, 'H', Material.HEAVY_CORE);

        primal(items, PrimalBossType.DEVOURER, "SDS", "EHE", "SDS", 'S', Material.SCULK_CATALYST, 'D', Material.DEEPSLATE_TILES, 'E', Material.ECHO_SHARD, 'H', Material.HEAVY_CORE);
        primal(items, PrimalBossType.RESONANT_CHOIR, "AGA", "NHN", "AGA", 'A', Material.AMETHYST_BLOCK, 'G', Material.GOAT_HORN, 'N', Material.NOTE_BLOCK, 'H', Material.HEAVY_CORE);
        primal(items, PrimalBossType.SWARMMIND, "CEC", "WHW", "CEC", 'C', Material.COBWEB, 'E', Material.FERMENTED_SPIDER_EYE, 'W', Material.HONEYCOMB_BLOCK, 'H', Material.HEAVY_CORE);
        primal(items, PrimalBossType.CALDERA, "MBM", "OHO", "MBM", 'M', Material.MAGMA_BLOCK, 'B', Material.BASALT, 'O', Material.OBSIDIAN, 'H', Material.HEAVY_CORE);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This check runs before the player check, so console senders can also get the list of
        // ids.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.AQUA + "Use /" + label + " <boss>. Available: " + ChatColor.WHITE + String.join(", ", recipes.keySet()));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can open the recipe GUI.");
            return true;
        }
        RecipeSpec spec = find(args[0]);
        if (spec == null) {
            sender.sendMessage(ChatColor.RED + "Unknown boss. Use tab completion to see all recipes.");
            return true;
        }
        open(player, spec);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument is completed; the prefix is lowercased because startsWith
        // compares case-sensitively against the stored ids.
        if (args.length != 1) return List.of();
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return recipes.keySet().stream().filter(key -> key.startsWith(prefix)).toList();
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The whole view is checked, so clicks in the player's own inventory are also cancelled
        // while the menu is open.
        if (event.getView().getTitle().startsWith(TITLE)) event.setCancelled(true);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTitle().startsWith(TITLE)) event.setCancelled(true);
    }

    private void open(Player player, RecipeSpec spec) {
        // 27 slots make three rows of nine, which is the layout GRID and the result slots assume.
        Inventory inventory = Bukkit.createInventory(null, 27, TITLE + spec.name());
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta paneMeta = pane.getItemMeta();
        paneMeta.setDisplayName(" ");
        pane.setItemMeta(paneMeta);
        // Every slot gets a filler pane first, so any cell not overwritten below stays covered.
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, pane);

        // The rows are joined into one 9-character string: "OTO", "BHB", "CWC" becomes
        // "OTOBHBCWC", and i=4 reads 'H', which puts HEAVY_CORE in slot 11. A pattern shorter than
        // 9 characters throws StringIndexOutOfBoundsException, and a letter with no mapping leaves
        // its slot empty.
        String pattern = String.join("", spec.pattern());
        for (int i = 0; i < 9; i++) {
            Material material = spec.ingredients().get(pattern.charAt(i));
            inventory.setItem(GRID[i], material == null ? null : new ItemStack(material));
        }

        // Existing lore is copied into a new list before a blank line and the green label are
        // appended, so the shown result is marked without rebuilding the rest of its lore.
        ItemStack result = spec.output().get();
        ItemMeta resultMeta = result.getItemMeta();
        List<String> lore = resultMeta.hasLore() ? new ArrayList<>(resultMeta.getLore()) : new ArrayList<>();
        lore.add("");
        lore.add(ChatColor.GREEN + "Crafting result");
        resultMeta.setLore(lore);
        result.setItemMeta(resultMeta);
        // Slot 15 sits in the middle row just right of the arrow in slot 14, which points from the
        // grid to the result.
        inventory.setItem(15, result);

        ItemStack arrow = new ItemStack(Material.SPECTRAL_ARROW);
        ItemMeta arrowMeta = arrow.getItemMeta();
        arrowMeta.setDisplayName(ChatColor.GOLD + "3×3 crafting grid →");
        arrow.setItemMeta(arrowMeta);
        inventory.setItem(14, arrow);

        player.openInventory(inventory);
    }

    /**
     * An exact lowercase key is tried first. Otherwise the query is lowercased and stripped of
     * hyphens and underscores, then compared with each id without underscores, and with each name
     * lowercased and stripped of "the " and spaces. For example "glass_seraph" becomes
     * "glassseraph", which matches "The Glass Seraph". The first match in insertion order wins,
     * and null means no match.
     */
    private RecipeSpec find(String query) {
        String normalized = query.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
        RecipeSpec spec = recipes.get(query.toLowerCase(Locale.ROOT));
        if (spec != null) return spec;
        return recipes.values().stream().filter(candidate -> candidate.id().replace("_", "").equals(normalized) || candidate.name().toLowerCase(Locale.ROOT).replace("the ", "").replace(" ", "").equals(normalized)).findFirst().orElse(null);
    }

    private void aspect(HazeItems items, AspectBossType type, String row1, String row2, String row3, Object... ingredientPairs) {
        add(type.id(), type.displayName(), row1, row2, row3, () -> items.createAspectSigil(type), ingredientPairs);
    }

    private void cataclysm(HazeItems items, CataclysmBossType type, String row1, String row2, String row3, Object... ingredientPairs) {
        add(type.id(), type.displayName(), row1, row2, row3, () -> items.createCataclysmSigil(type), ingredientPairs);
    }

    private void primal(HazeItems items, PrimalBossType type, String row1, String row2, String row3, Object... ingredientPairs) {
        add(type.id(), type.displayName(), row1, row2, row3, () -> items.createPrimalSigil(type), ingredientPairs);
    }

    /**
     * The varargs are read two at a time as a Character followed by a Material. An odd count
     * throws ArrayIndexOutOfBoundsException, a wrong type throws ClassCastException, and a
     * repeated letter keeps the later material.
     */
    private void add(String id, String name, String top, String middle, String bottom, Supplier<ItemStack> supplier, Object... ingredientPairs) {
        Map<Character, Material> ingredients = new LinkedHashMap<>();
        for (int i = 0; i < ingredientPairs.length; i += 2) ingredients.put((Character) ingredientPairs[i], (Material) ingredientPairs[i + 1]);
        recipes.put(id, new RecipeSpec(id, name, List.of(top, middle, bottom), ingredients, supplier));
    }

    /**
     * Holds one recipe: its id and display name, three pattern rows, a map from letter to
     * ingredient, and the supplier that builds the result item.
     */
    private record RecipeSpec(String id, String name, List<String> pattern, Map<Character, Material> ingredients, Supplier<ItemStack> output) {}
}
