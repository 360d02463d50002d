/*
 * Routes the /haze and /calamityboss subcommands to handlers that spawn bosses, hand out summon
 * items, list or stop fights, show move lists, manage a player's blessing slots and reload
 * settings, while the shared manager and item factory do the actual work. Boss names are resolved
 * in a fixed order: the five built-in ids and their aliases first, then the aspect, cataclysm and
 * primal enums' parse methods, and for spawning a storm template last. Permission checks go
 * through one helper that also sends the denial message. Tab completion builds the same id lists
 * and filters them by case-insensitive prefix.
 */
package com.tellebex.thehaze;

import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class HazeCommand implements CommandExecutor, TabCompleter {
    private final HazePlugin plugin;
    private final HazeManager manager;
    private final HazeItems items;

    public HazeCommand(HazePlugin plugin, HazeManager manager, HazeItems items) {
        this.plugin = plugin;
        this.manager = manager;
        this.items = items;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments or "help" shows the usage lines, and an unknown subcommand reaches the same
        // help through the switch's default branch.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, label);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "spawn" -> spawn(sender, args);
            case "give" -> give(sender, args);
            case "abilities", "moves" -> abilities(sender, args);
            case "list" -> list(sender);
            case "stop" -> stop(sender, args);
            case "reload" -> reload(sender);
            case "blessing", "blessings" -> blessing(sender, args);
            default -> sendHelp(sender, label);
        }
        // Returning true in every case stops Bukkit from also printing the plugin.yml usage text,
        // since each handler sends its own error messages.
        return true;
    }


    /**
     * Lists the player's blessings, or with "remove <n>" asks the manager to unbind slot n; the
     * manager decides whether the slot is valid, and its false result produces the "empty or
     * invalid" reply.
     */
    private void blessing(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players have blessings.");
            return;
        }
        // "remove" without a slot number falls through to the listing below rather than producing
        // an error.
        if (args.length >= 3 && args[1].equalsIgnoreCase("remove")) {
            try {
                int slot = Integer.parseInt(args[2]);
                sender.sendMessage(manager.removeBlessing(player, slot)
                        ? ChatColor.YELLOW + "Blessing slot " + slot + " was unbound."
                        : ChatColor.RED + "That blessing slot is empty or invalid.");
            } catch (NumberFormatException ignored) {
                // Only a non-numeric slot such as "two" reaches here; a numeric but out-of-range
                // value like 7 goes to the manager instead.
                sender.sendMessage(ChatColor.RED + "Usage: /calamityboss blessing remove <1|2|3>");
            }
            return;
        }

        java.util.List<String> blessings = manager.blessings(player);
        sender.sendMessage(ChatColor.LIGHT_PURPLE + "Calamity Blessings" + ChatColor.DARK_GRAY + " — three permanent slots");
        // Displayed numbers are 1-based, matching the slot numbers that remove accepts.
        for (int i = 0; i < blessings.size(); i++) {
            sender.sendMessage(ChatColor.GRAY + " " + (i + 1) + ". " + ChatColor.WHITE + blessings.get(i));
        }
        sender.sendMessage(ChatColor.GRAY + "Remove one: /calamityboss blessing remove <1|2|3>");
    }

    /**
     * Spawns the named boss seven blocks ahead of the player and one block up; with no boss
     * argument it spawns a Haze with a random storm template.
     */
    private void spawn(CommandSender sender, String[] args) {
        if (!has(sender, "thehaze.spawn")) return;
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Players must use this command so a spawn location can be chosen.");
            return;
        }

        // Flattening the look vector keeps the spawn point level whatever the pitch; looking
        // straight up or down leaves a near-zero vector that cannot be normalized, so +Z is used
        // instead.
        Vector direction = player.getLocation().getDirection().setY(0);
        if (direction.lengthSquared() < 0.001) {
            direction = new Vector(0, 0, 1);
        } else {
            direction.normalize();
        }
        // Example: facing due east gives (1,0,0), scaled to (7,0,0), so a player at x=10, y=64
        // spawns the boss at x=17, y=65.
        direction.multiply(7.0);

        Location location = player.getLocation().add(direction).add(0, 1, 0);
        String type = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "haze";
        switch (type) {
            case "shatterer", "earthquake" -> manager.spawnShatterer(location, sender);
            case "yeti", "winter" -> manager.spawnYeti(location, sender);
            case "mechanism", "machine", "cyborg" -> manager.spawnMechanism(location, sender);
            case "king", "multiversal", "multiversal-king", "enderman" -> manager.spawnMultiversalKing(location, sender);
            case "haze" -> {
                // A third argument forces a storm template, and a null parse result means the name
                // was not recognised.
                StormTemplate forced = args.length >= 3 ? StormTemplate.parse(args[2]) : StormTemplate.random();
                if (forced == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown Haze template. Use random, glacial, thunderhead, abyssal, cinderstorm, sculkstorm, or dust_devil.");
                    return;
                }
                manager.spawnHaze(location, forced, sender);
            }
            // Names not matched above are tried as an aspect, cataclysm or primal boss in that
            // order, then as a bare storm template name, which spawns a Haze with that template.
            default -> {
                AspectBossType aspect = AspectBossType.parse(type);
                if (aspect != null) { manager.spawnAspect(location, aspect, sender); return; }
                CataclysmBossType cataclysm = CataclysmBossType.parse(type);
                if (cataclysm != null) { manager.spawnCataclysm(location, cataclysm, sender); return; }
                PrimalBossType primal = PrimalBossType.parse(type);
                if (primal != null) { manager.spawnPrimal(location, primal, sender); return; }
                StormTemplate template = StormTemplate.parse(type);
                if (template == null) {
                    sender.sendMessage(ChatColor.RED + "Unknown boss. Use tab completion or /haze abilities <boss> for all twenty-two bosses.");
                    return;
                }
                manager.spawnHaze(location, template, sender);
            }
        }
    }

    /**
     * Gives summon items from an optional item type, an optional player and an optional amount;
     * when a type is given, the player and amount arguments each shift one position to the right.
     */
    private void give(CommandSender sender, String[] args) {
        if (!has(sender, "thehaze.give")) return;
        String itemType = "haze";
        int index = 1;
        // If args[1] is not a recognised type it is read as a player name, so "/haze give Steve 5"
        // gives five Haze Sigils to Steve.
        if (args.length >= 2 && isGiveType(args[1])) {
            itemType = args[1].toLowerCase(Locale.ROOT);
            index = 2;
        }
        // With no player argument the sender receives the items, and a console sender gets the
        // not-found message; getPlayerExact matches only an online player's exact name.
        Player target = args.length > index ? Bukkit.getPlayerExact(args[index]) : sender instanceof Player player ? player : null;
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Player not found. Usage: /haze give [haze|shatterer|yeti] <player> [amount]");
            return;
        }
        int amount = 1;
        if (args.length > index + 1) {
            try {
                // Clamped to 1..64, so 100 becomes 64 and 0 or -3 becomes 1; only non-numeric text
                // is rejected.
                amount = Math.max(1, Math.min(64, Integer.parseInt(args[index + 1])));
            } catch (NumberFormatException ignored) {
                sender.sendMessage(ChatColor.RED + "Amount must be a number from 1 to 64.");
                return;
            }
        }
        AspectBossType aspect = AspectBossType.parse(itemType);
        CataclysmBossType cataclysm = CataclysmBossType.parse(itemType);
        PrimalBossType primal = PrimalBossType.parse(itemType);
        // Resolution mirrors spawn: enum bosses first, then the built-in ids. Since itemType is
        // either the default or a value that passed isGiveType, only "haze" reaches the default
        // branch.
        org.bukkit.inventory.ItemStack stack = aspect != null ? items.createAspectSigil(aspect)
                : cataclysm != null ? items.createCataclysmSigil(cataclysm)
                : primal != null ? items.createPrimalSigil(primal)
                : switch (itemType) {
                    case "shatterer" -> items.createShattererSeal();
                    case "yeti" -> items.createYetiTotem();
                    case "mechanism" -> items.createMechanismSigil();
                    case "king" -> items.createMultiversalSigil();
                    default -> items.createSigil();
                };
        stack.setAmount(amount);
        // addItem returns the stacks that did not fit, and each one is dropped at the target's
        // location so a full inventory loses nothing.
        target.getInventory().addItem(stack).values().forEach(leftover -> target.getWorld().dropItemNaturally(target.getLocation(), leftover));
        // The label is chosen in the same order as the item, so the message names what was
        // actually given.
        String display = aspect != null ? aspect.displayName() + " Sigil(s)" : cataclysm != null ? cataclysm.displayName() + " Sigil(s)" : primal != null ? primal.displayName() + " Sigil(s)" : switch (itemType) {
            case "shatterer" -> "Shatterer Seal(s)";
            case "yeti" -> "Yeti Totem(s)";
            case "mechanism" -> "Mechanism Sigil(s)";
            case "king" -> "Multiversal Sigil(s)";
            default -> "Haze Sigil(s)";
        };
        sender.sendMessage(ChatColor.AQUA + "Gave " + amount + " " + display + " to " + target.getName() + ".");
    }

    /**
     * Prints the manager's active fight count, then one line per fight description.
     */
    private void list(CommandSender sender) {
        sender.sendMessage(ChatColor.DARK_AQUA + "Active calamity fights: " + ChatColor.WHITE + manager.activeCount());
        for (String line : manager.describeActiveFights()) {
            sender.sendMessage(ChatColor.GRAY + " - " + line);
        }
    }


    /**
     * Prints every move of one boss; for the enum-based bosses the count is the number of
     * constants in the matching move enum, and the boss's ability method turns each index into a
     * name.
     */
    private void abilities(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /haze abilities <haze|shatterer|yeti|mechanism|king|leviathan|empress|rotmother|colossus|harbinger>");
            return;
        }
        String type = args[1].toLowerCase(Locale.ROOT);
        AspectBossType aspect = AspectBossType.parse(type);
        String title;
        java.util.List<String> moves;
        if (aspect != null) {
            title = aspect.displayName();
            moves = new java.util.ArrayList<>();
            for (int i = 0; i < AspectMove.values().length; i++) moves.add(aspect.ability(i));
        } else if (CataclysmBossType.parse(type) != null) {
            CataclysmBossType boss = CataclysmBossType.parse(type);
            title = boss.displayName();
            moves = new java.util.ArrayList<>();
            for (int i = 0; i < CataclysmMove.values().length; i++) moves.add(boss.ability(i));
        } else if (PrimalBossType.parse(type) != null) {
            PrimalBossType boss = PrimalBossType.parse(type);
            title = boss.displayName();
            moves = new java.util.ArrayList<>();
            for (int i = 0; i < PrimalMove.values().length; i++) moves.add(boss.ability(i));
        } else switch (type) {
            case "haze" -> {
                title = "The Haze — 5 randomly selected per fight";
                moves = java.util.Arrays.stream(HazeAbility.values()).map(HazeAbility::displayName).toList();
            }
            case "shatterer", "earthquake" -> {
                title = "The Shatterer";
                moves = java.util.Arrays.stream(ShattererAbility.values()).map(ShattererAbility::displayName).toList();
            }
            case "yeti", "winter" -> {
                title = "The Yeti";
                moves = java.util.Arrays.stream(YetiAbility.values()).map(YetiAbility::displayName).toList();
            }
            case "mechanism", "machine", "cyborg" -> {
                title = "The Mechanism";
                moves = java.util.Arrays.stream(MechanismAbility.values()).map(MechanismAbility::displayName).toList();
            }
            case "king", "multiversal", "multiversal-king", "enderman" -> {
                title = "The Multiversal King";
                moves = java.util.Arrays.stream(MultiversalAbility.values()).map(MultiversalAbility::displayName).toList();
            }
            default -> {
                sender.sendMessage(ChatColor.RED + "Unknown boss.");
                return;
            }
        }
        // The header shows the total count, and the numbered lines below start at 1.
        sender.sendMessage(ChatColor.DARK_AQUA + title + ChatColor.GRAY + " — " + moves.size() + " abilities");
        for (int i = 0; i < moves.size(); i++) sender.sendMessage(ChatColor.AQUA + " " + (i + 1) + ". " + ChatColor.WHITE + moves.get(i));
    }

    /**
     * Stops every fight with "all", otherwise the fight nearest the sending player; "all" is
     * checked before the player check so the console can use it.
     */
    private void stop(CommandSender sender, String[] args) {
        if (!has(sender, "thehaze.stop")) return;
        if (args.length >= 2 && args[1].equalsIgnoreCase("all")) {
            int stopped = manager.stopAll(false);
            sender.sendMessage(ChatColor.YELLOW + "Stopped " + stopped + " calamity fight(s).");
            return;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Console usage: /haze stop all");
            return;
        }
        // The manager reports whether it found a fight to stop, and false yields the "nothing
        // nearby" reply.
        sender.sendMessage(manager.stopNearest(player.getLocation(), false)
                ? ChatColor.YELLOW + "Stopped the nearest calamity fight."
                : ChatColor.RED + "No active calamity was found nearby.");
    }

    /**
     * Rereads config.yml from disk, then re-registers the summon recipes through the item factory.
     */
    private void reload(CommandSender sender) {
        if (!has(sender, "thehaze.reload")) return;
        plugin.reloadConfig();
        items.registerRecipe();
        sender.sendMessage(ChatColor.GREEN + "Calamity configuration and all twenty-two recipes were reloaded.");
    }

    /**
     * True if the sender holds the admin node or the specific node; on false the sender has
     * already been told, so callers just return.
     */
    private boolean has(CommandSender sender, String permission) {
        if (sender.hasPermission("thehaze.admin") || sender.hasPermission(permission)) return true;
        sender.sendMessage(ChatColor.RED + "You do not have permission to do that.");
        return false;
    }

    /**
     * The label is echoed so the help matches whichever alias was typed; the /crecipe line is
     * fixed because that command is bound to the recipe menu instead.
     */
    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage(ChatColor.DARK_AQUA + "Calamity Bosses" + ChatColor.GRAY + " — twenty-two cinematic fights");
        sender.sendMessage(ChatColor.AQUA + "/" + label + " spawn <boss> [template]" + ChatColor.GRAY + " - tab-complete all twenty-two bosses");
        sender.sendMessage(ChatColor.AQUA + "/" + label + " give <boss> [player] [amount]" + ChatColor.GRAY + " - give summon items");
        sender.sendMessage(ChatColor.AQUA + "/" + label + " list" + ChatColor.GRAY + " - inspect active fights");
        sender.sendMessage(ChatColor.AQUA + "/" + label + " abilities <boss>" + ChatColor.GRAY + " - audit that boss's complete move list");
        sender.sendMessage(ChatColor.LIGHT_PURPLE + "/" + label + " blessing [remove <1|2|3>]" + ChatColor.GRAY + " - inspect or unbind permanent boss blessings");
        sender.sendMessage(ChatColor.GOLD + "/crecipe <boss>" + ChatColor.GRAY + " - open the exact 3×3 summon recipe");
        sender.sendMessage(ChatColor.AQUA + "/" + label + " stop [all]" + ChatColor.GRAY + " - safely end fights");
        sender.sendMessage(ChatColor.AQUA + "/" + label + " reload" + ChatColor.GRAY + " - reload config and recipe");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument completes subcommands; the "moves" and "blessings" aliases work in
        // onCommand but are not offered here.
        if (args.length == 1) return partial(args[0], List.of("spawn", "give", "abilities", "blessing", "list", "stop", "reload", "help"));
        if (args.length == 2 && args[0].equalsIgnoreCase("blessing")) return partial(args[1], List.of("remove"));
        if (args.length == 3 && args[0].equalsIgnoreCase("blessing") && args[1].equalsIgnoreCase("remove")) return partial(args[2], List.of("1", "2", "3"));
        // Spawn's second argument accepts boss ids as well as bare storm template keys, so both
        // are offered, along with "random".
        if (args.length == 2 && args[0].equalsIgnoreCase("spawn")) {
            java.util.ArrayList<String> values = new java.util.ArrayList<>();
            values.add("haze"); values.add("shatterer"); values.add("yeti"); values.add("mechanism"); values.add("king");
            for (AspectBossType type : AspectBossType.values()) values.add(type.id());
            for (CataclysmBossType type : CataclysmBossType.values()) values.add(type.id());
            for (PrimalBossType type : PrimalBossType.values()) values.add(type.id());
            values.add("random");
            java.util.Arrays.stream(StormTemplate.values()).map(StormTemplate::key).forEach(values::add);
            return partial(args[1], values);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("spawn") && args[1].equalsIgnoreCase("haze")) {
            java.util.ArrayList<String> values = new java.util.ArrayList<>();
            values.add("random");
            java.util.Arrays.stream(StormTemplate.values()).map(StormTemplate::key).forEach(values::add);
            return partial(args[2], values);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("abilities") || args[0].equalsIgnoreCase("moves"))) {
            java.util.ArrayList<String> ids = new java.util.ArrayList<>(java.util.List.of("haze", "shatterer", "yeti", "mechanism", "king"));
            for (AspectBossType type : AspectBossType.values()) ids.add(type.id());
            for (CataclysmBossType type : CataclysmBossType.values()) ids.add(type.id());
            for (PrimalBossType type : PrimalBossType.values()) ids.add(type.id());
            return partial(args[1], ids);
        }
        // Give's second argument may be an item type or a player name, so both lists are merged.
        if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            java.util.ArrayList<String> values = new java.util.ArrayList<>(List.of("haze", "shatterer", "yeti", "mechanism", "king"));
            for (AspectBossType type : AspectBossType.values()) values.add(type.id());
            for (CataclysmBossType type : CataclysmBossType.values()) values.add(type.id());
            for (PrimalBossType type : PrimalBossType.values()) values.add(type.id());
            Bukkit.getOnlinePlayers().stream().map(Player::getName).forEach(values::add);
            return partial(args[1], values);
        }
        // The player name moves to the third argument only after a valid type, matching give's
        // index shift.
        if (args.length == 3 && args[0].equalsIgnoreCase("give") && isGiveType(args[1])) {
            return partial(args[2], Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("stop")) return partial(args[1], List.of("all"));
        // Any other position, amounts included, gets no suggestions.
        return List.of();
    }

    /**
     * Case-insensitive prefix match that returns candidates in their original casing; an empty
     * argument matches every value.
     */
    private List<String> partial(String current, List<String> values) {
        String lower = current.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }

    /**
     * Built-in ids are compared lowercased and aliases such as "earthquake" or "winter" are not
     * included, so give accepts only the primary ids for those bosses.
     */
    private boolean isGiveType(String value) {
        return List.of("haze", "shatterer", "yeti", "mechanism", "king").contains(value.toLowerCase(Locale.ROOT))
                || AspectBossType.parse(value) != null
                || CataclysmBossType.parse(value) != null
                || PrimalBossType.parse(value) != null;
    }
}
