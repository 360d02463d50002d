// Part of the stand-in Minecraft server (stubs/): the example host, playing the server's part for one operator player.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Starts the stand-in server with one flat world and one operator player, loads the plugin that plugin.yml names,
 * then acts for the player, one line of standard input at a time; 20 ticks pass after each line.
 */
public final class ExampleHost {
    public final StandInServer server;
    public final StandInWorld world;
    public final StandInPlayer player;
    public final JavaPlugin plugin;
    private final Consumer<String> out;

    public ExampleHost(File pluginYml, File dataFolder, Consumer<String> out) throws Exception {
        this.out = out;
        server = new StandInServer(out);
        world = server.createWorld("world");
        player = server.addPlayer("Steve", new Location(world, 0.5, StandInWorld.SURFACE + 1, 0.5), true);
        plugin = server.loadPlugin(pluginYml, dataFolder);
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    public static void main(String[] args) throws Exception {
        File data = Files.createTempDirectory("calamity-host").resolve("plugins/CalamityBosses").toFile();
        ExampleHost host = new ExampleHost(new File(args.length > 0 ? args[0] : "src/main/resources/plugin.yml"), data,
                line -> System.out.println(ChatColor.stripColor(line)));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            host.run(line.stripLeading());
        }
        host.plugin.setEnabled(false);
    }

    /** Acts on one line; a dead player respawns first. */
    public void run(String line) {
        if (player.isDead()) player.respawn();
        String[] words = line.split(" +");
        String arg = words.length > 1 ? words[1] : "";
        int ticks = 20;
        switch (line.startsWith("/") ? "/" : words[0].toLowerCase(Locale.ROOT)) {
            case "/" -> server.dispatch(player, line.substring(1));
            case "tab" -> out.accept(String.join(", ", server.tabComplete(player, line.substring(4).replaceFirst("^/", ""))));
            case "wait" -> ticks = Integer.parseInt(arg);
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(arg));
            case "wear" -> wear(Integer.parseInt(arg));
            case "walk" -> player.teleport(player.getLocation().add(player.getLocation().getDirection().setY(0).multiply(Double.parseDouble(arg))));
            case "inv" -> inventory();
            case "use" -> use(arg.equals("block"));
            case "swap" -> swap();
            case "sneak" -> sneak();
            case "attack" -> attack(words.length > 1 ? Double.parseDouble(arg) : 6.0);
            case "shoot" -> shoot();
            case "click" -> click(Integer.parseInt(arg));
            case "pickup" -> pickup();
            case "look" -> look();
            case "op" -> player.setOp(arg.equals("on"));
            case "creative" -> player.setGameMode(arg.equals("on") ? GameMode.CREATIVE : GameMode.SURVIVAL);
            default -> out.accept("Unknown verb: " + words[0]);
        }
        for (int i = 0; i < ticks; i++) server.tick();
    }

    private void wear(int slot) {
        StandInPlayerInventory inventory = player.getInventory();
        ItemStack item = inventory.getItem(slot);
        if (item == null) return;
        String name = item.getType().name();
        int target = name.endsWith("_HELMET") ? StandInPlayerInventory.HELMET : name.endsWith("_CHESTPLATE") || name.equals("ELYTRA") ? StandInPlayerInventory.CHESTPLATE
                : name.endsWith("_LEGGINGS") ? StandInPlayerInventory.LEGGINGS : name.endsWith("_BOOTS") ? StandInPlayerInventory.BOOTS : StandInPlayerInventory.OFF_HAND;
        ItemStack worn = inventory.getItem(target);
        inventory.setItem(target, item);
        inventory.setItem(slot, worn);
    }

    private void inventory() {
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null) out.accept(slot + ": " + item.getType() + " x" + item.getAmount() + " " + item.getItemMeta());
        }
    }

    private void use(boolean onBlock) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        Block clicked = null;
        if (onBlock) {
            Vector ahead = player.getLocation().getDirection().setY(0);
            clicked = player.getLocation().add(ahead.lengthSquared() < 1.0E-6 ? new Vector(0, 0, 2) : ahead.normalize().multiply(2)).getBlock().getRelative(0, -1, 0);
            while (clicked.getType().isAir()) clicked = clicked.getRelative(0, -1, 0);
        }
        server.getPluginManager().callEvent(new PlayerInteractEvent(player, onBlock ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR,
                hand.getType() == Material.AIR ? null : hand, clicked, EquipmentSlot.HAND));
    }

    private void swap() {
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        StandInPlayerInventory inventory = player.getInventory();
        ItemStack main = inventory.getItem(inventory.getHeldItemSlot());
        inventory.setItem(inventory.getHeldItemSlot(), inventory.getItem(StandInPlayerInventory.OFF_HAND));
        inventory.setItem(StandInPlayerInventory.OFF_HAND, main);
    }

    private void sneak() {
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(player, !player.isSneaking());
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.setSneaking(event.isSneaking());
    }

    private LivingEntity nearest(double range) {
        return world.getNearbyEntities(player.getLocation(), range, range, range).stream()
                .filter(entity -> entity instanceof LivingEntity living && living != player && !living.isDead())
                .map(LivingEntity.class::cast)
                .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(player.getLocation()))).orElse(null);
    }

    private void attack(double damage) {
        LivingEntity target = nearest(8);
        if (target == null) out.accept("Nothing to hit within 8 blocks.");
        else target.damage(damage, player);
    }

    /** An arrow at the nearest living entity: ProjectileHitEvent first, then its damage unless cancelled. */
    private void shoot() {
        LivingEntity target = nearest(48);
        if (target == null) {
            out.accept("Nothing to shoot within 48 blocks.");
            return;
        }
        Vector aim = target.getEyeLocation().toVector().subtract(player.getEyeLocation().toVector()).normalize().multiply(3);
        AbstractArrow arrow = player.launchProjectile(AbstractArrow.class, aim);
        ProjectileHitEvent event = new ProjectileHitEvent(arrow, target);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) target.damage(arrow.getDamage() * arrow.getVelocity().length(), arrow);
        arrow.remove();
    }

    private void click(int slot) {
        if (player.openView() == null) {
            out.accept("No inventory view is open.");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(player.openView());
        server.getPluginManager().callEvent(event);
        out.accept("click " + slot + " in \"" + player.openView().getTitle() + "\": " + (event.isCancelled() ? "cancelled" : "allowed"));
    }

    private void pickup() {
        for (Entity entity : world.getNearbyEntities(player.getLocation(), 4, 4, 4)) {
            if (!(entity instanceof StandInEntities.ItemEntity item) || !item.canPlayerPickup()) continue;
            item.remove();
            player.getInventory().addItem(item.getItemStack()).values().forEach(left -> world.dropItem(player.getLocation(), left));
            out.accept("picked up " + item.getItemStack().getType() + " x" + item.getItemStack().getAmount() + " " + item.getItemStack().getItemMeta());
        }
    }

    private void look() {
        out.accept("health " + Math.round(player.getHealth() * 10) / 10.0 + (player.openView() == null ? "" : ", view \"" + player.openView().getTitle() + "\""));
        for (Entity entity : world.getNearbyEntities(player.getLocation(), 48, 48, 48)) {
            if (entity == player) continue;
            StandInEntity standIn = (StandInEntity) entity;
            String health = entity instanceof LivingEntity living ? " " + Math.round(living.getHealth()) + " HP" : "";
            out.accept("  " + standIn.kind() + (standIn.customName() == null ? "" : " \"" + standIn.customName() + "\"") + health + " " + entity.getScoreboardTags());
        }
        for (StandInBossBar bar : server.bossBars()) {
            if (bar.isVisible() && bar.getPlayers().contains(player)) out.accept("  boss bar: " + bar.getTitle() + " " + Math.round(bar.getProgress() * 100) + "%");
        }
        out.accept("  changed blocks: " + world.changedBlocks());
    }
}
