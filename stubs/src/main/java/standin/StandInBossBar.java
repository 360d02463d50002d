// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public final class StandInBossBar implements BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private boolean visible = true;

    StandInBossBar(String title) {
        this.title = title;
    }

    @Override public String getTitle() { return title; }
    @Override public void setTitle(String title) { this.title = title; }
    /**
     * Colour and style are dropped here, while a Bukkit bar keeps them for its getters and
     * players.
     */
    @Override public void setColor(BarColor color) { }
    @Override public void setStyle(BarStyle style) { }
    @Override public double getProgress() { return progress; }
    @Override public List<Player> getPlayers() { return List.copyOf(players); }
    @Override public boolean isVisible() { return visible; }
    @Override public void setVisible(boolean visible) { this.visible = visible; }
    @Override public void removePlayer(Player player) { players.remove(player); }
    @Override public void removeAll() { players.clear(); }

    @Override
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    @Override
    public void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
    }
}
