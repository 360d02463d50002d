// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.entity.Player;

/** A connected player: what it is sent is printed and kept, so the host and tests can read it. */
public final class StandInPlayer extends StandInLiving implements Player {
    private final String name;
    private final Location spawn;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final List<String> received = new ArrayList<>();
    private final Consumer<String> output;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private StandInInventory.View openView;
    private boolean sneaking;

    StandInPlayer(String name, Location spawn, boolean op, Consumer<String> output) {
        super("PLAYER", spawn, 1.62);
        this.name = name;
        this.spawn = spawn.clone();
        this.op = op;
        this.output = output;
    }

    /** Every message and title sent to this player, oldest first. */
    public List<String> received() { return received; }
    public InventoryView openView() { return openView; }
    public void setOp(boolean op) { this.op = op; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    /** Back at the spawn point with full health, as after the respawn screen. */
    public void respawn() {
        dead = false;
        health = getAttribute(Attribute.MAX_HEALTH).getValue();
        velocity = new org.bukkit.util.Vector();
        teleport(spawn);
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return true; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public StandInPlayerInventory getInventory() { return inventory; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public boolean isSprinting() { return false; }
    @Override public boolean isGliding() { return false; }

    @Override
    public boolean hasPermission(String permission) {
        // Operators get every permission here, even one whose default is false or not op, which
        // Bukkit withholds from them.
        return op || world().server().permits(permission, false);
    }

    @Override
    public void sendMessage(String message) {
        received.add(message);
        output.accept("[" + name + "] " + message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("(title) " + title + " / " + subtitle);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openView = ((StandInInventory) inventory).new View();
        return openView;
    }
}
