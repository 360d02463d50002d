// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public final class StandInBlockData implements BlockData {
    private final Material material;

    StandInBlockData(Material material) {
        this.material = material;
    }

    @Override public Material getMaterial() { return material; }
    @Override public BlockData clone() { return new StandInBlockData(material); }
    /**
     * Equal by material alone; Bukkit also compares block states.
     */
    @Override public boolean equals(Object other) { return other instanceof StandInBlockData that && material == that.material; }
    @Override public int hashCode() { return material.hashCode(); }
}
