// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Stores the complex value without calling toPrimitive or fromPrimitive, and keeps a null
        // value instead of rejecting it as Bukkit does.
        values.put(key, type.getComplexType().cast(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getComplexType().isInstance(value)) throw new IllegalArgumentException("The value at " + key + " is not a " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    StandInDataContainer copy() {
        StandInDataContainer copy = new StandInDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override public boolean equals(Object other) { return other instanceof StandInDataContainer that && values.equals(that.values); }
    @Override public int hashCode() { return values.hashCode(); }
    @Override public String toString() { return values.toString(); }
}
