// Stand-in for the Bukkit API (Paper 1.21): only what Calamity Bosses calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface FallingBlock extends Entity {
    BlockData getBlockData();

    void setDropItem(boolean drop);

    void setCancelDrop(boolean cancel);

    void setHurtEntities(boolean hurt);

    void setDamagePerBlock(float damage);

    void setMaxDamage(int damage);
}
