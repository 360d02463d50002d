// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe {
    private final NamespacedKey key;
    private final ItemStack result;
    private final Map<Character, Material> ingredients = new HashMap<>();
    private String[] rows;

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        this.result = result.clone();
    }

    public NamespacedKey getKey() { return key; }
    @Override public ItemStack getResult() { return result.clone(); }
    public String[] getShape() { return rows.clone(); }
    public Map<Character, Material> getIngredientMap() { return new HashMap<>(ingredients); }

    public ShapedRecipe shape(String... shape) {
        // Unlike Bukkit, nothing checks for one to three rows of equal length and one to three
        // characters, and ingredients of symbols no longer in the shape stay.
        rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        boolean inShape = false;
        for (String row : rows) inShape |= row.indexOf(key) >= 0;
        if (!inShape) throw new IllegalArgumentException("Symbol " + key + " does not appear in the shape");
        ingredients.put(key, ingredient);
        return this;
    }
}
