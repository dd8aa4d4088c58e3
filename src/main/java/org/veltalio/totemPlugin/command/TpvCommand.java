/*
 * Implements the operator-only /tpv command, which infects, cures, forces a cough or triggers
 * paranoia in an online player, and reads or writes the virus data kept in that player's
 * persistent data container. execute checks operator status first, then a per-subcommand
 * permission, then dispatches on the first argument. The actual effects are handed to the plugin
 * object passed in, which also supplies the storage keys for the stage (a double) and the genome
 * (an int array). tabComplete follows the same argument layout position by position, so its
 * suggestions line up with what execute accepts.
 */
package org.veltalio.totemPlugin.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.defaults.BukkitCommand;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.NotNull;
import org.veltalio.totemPlugin.TotemPlugin;
import org.veltalio.totemPlugin.genetics.VirusGenome;

public class TpvCommand extends BukkitCommand {

    /**
     * The plugin is the only source of the stage and mutation keys and of the infect, cough,
     * paranoia and cure actions, so this class keeps no virus state of its own.
     */
    private final TotemPlugin plugin;
    private final Random random = new Random();

    public TpvCommand(TotemPlugin plugin) {
        // Passes "tpv" as the command name; usageMessage set below is reused by execute when no
        // arguments are given.
        super("tpv");
        this.description = "Управление тотемным вирусом";
        this.usageMessage = "/tpv infect [nickname] ИЛИ /tpv cough [nickname] ИЛИ /tpv nbt set [mutation_stage] [nickname] [stage] ИЛИ /tpv nbt get [nickname]";
        this.plugin = plugin;
    }

    /**
     * Checks run in a fixed order: operator, permission node, subcommand, argument count, online
     * player lookup, then the action. Every branch returns true after sending its own feedback
     * message.
     */
    @Override
    public boolean execute(@NotNull CommandSender sender, @NotNull String commandLabel, @NotNull String[] args) {
        // ЖЕСТКИЙ ЗАПРЕТ ДЛЯ НЕ-OP
        if (!sender.isOp()) {
            // Non-operators are rejected before any argument is read, so even the usage text is
            // hidden from them.
            sender.sendMessage("§cУ вас нет прав для выполнения этой команды.");
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage("§cИспользование: " + this.usageMessage);
            return true;
        }

        // Lowercasing here means "/tpv Infect" and "/tpv infect" both check totemplugin.tpv.infect
        // and reach the same branch.
        String subCommand = args[0].toLowerCase();

        // The node is built from the raw first word before it is known to be a valid subcommand,
        // so "foo" is checked against totemplugin.tpv.foo and only reaches the unknown-syntax
        // message if that passes. The nbt get and set actions share the single node
        // totemplugin.tpv.nbt.
        if (!sender.hasPermission("totemplugin.tpv." + subCommand)) {
            sender.sendMessage("§cУ вас недостаточно прав (нужен пермишен: totemplugin.tpv." + subCommand + ")");
            return true;
        }

        if (subCommand.equals("infect")) {
            if (args.length < 2) {
                sender.sendMessage("§cИспользование: /tpv infect [nickname]");
                return true;
            }
            // Only players currently online can be resolved; any other name ends with the
            // not-found message and nothing is changed.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage("§cИгрок не найден!");
                return true;
            }

            // Infection is read before infectPlayer runs, so the reply describes the state before
            // this command: an existing stage entry is reported as a regenerated genome rather
            // than a new infection.
            boolean alreadyInfected = target.getPersistentDataContainer().has(plugin.getStageKey(), PersistentDataType.DOUBLE);

            // Запускаем метод из главного файла
            plugin.infectPlayer(target);

            if (alreadyInfected) {
                sender.sendMessage("§aИгрок " + target.getName() + " уже был заражен. Его геном успешно перегенерирован!");
            } else {
                sender.sendMessage("§aИгрок " + target.getName() + " успешно заражен вирусом (Стадия 1.0)!");
            }
            return true;
        }

        if (subCommand.equals("cough")) {
            if (args.length < 2) {
                sender.sendMessage("§cИспользование: /tpv cough [nickname]");
                return true;
            }
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage("§cИгрок не найден!");
                return true;
            }
            plugin.executeCough(target);
            sender.sendMessage("§aВы принудительно вызвали кашель у " + target.getName());
            return true;
        }

        // Paranoia and cure follow the same shape as cough: require one name argument, resolve the
        // online player, delegate to the plugin and confirm.
        if (subCommand.equals("paranoia")) {
            if (args.length < 2) {
                sender.sendMessage("§cИспользование: /tpv paranoia [nickname]");
                return true;
            }
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage("§cИгрок не найден!");
                return true;
            }
            plugin.executeParanoia(target);
            sender.sendMessage("§aВы вызвали приступ паранойи у " + target.getName());
            return true;
        }

        if (subCommand.equals("cure")) {
            if (args.length < 2) {
                sender.sendMessage("§cИспользование: /tpv cure [nickname]");
                return true;
            }
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage("§cИгрок не найден!");
                return true;
            }
            plugin.curePlayer(target);
            sender.sendMessage("§aИгрок " + target.getName() + " полностью исцелен от тотемного вируса.");
            return true;
        }

        // --- ЛОГИКА РАБОТЫ С NBT ---
        if (subCommand.equals("nbt")) {
            if (args.length < 2) {
                sender.sendMessage("§cИспользование: /tpv nbt [get|set] ...");
                return true;
            }

            // Lowercasing lets GET and get match alike; an action other than get or set falls
            // through to the unknown-syntax message at the end.
            String action = args[1].toLowerCase();

            if (action.equals("get")) {
                if (args.length < 3) {
                    sender.sendMessage("§cИспользование: /tpv nbt get [nickname]");
                    return true;
                }
                Player target = Bukkit.getPlayer(args[2]);
                if (target == null) {
                    sender.sendMessage("§cИгрок не найден.");
                    return true;
                }

                PersistentDataContainer pdc = target.getPersistentDataContainer();

                // A player counts as infected only when a double is stored under the stage key;
                // without it they are reported uninfected even if a genome array exists.
                if (!pdc.has(plugin.getStageKey(), PersistentDataType.DOUBLE)) {
                    sender.sendMessage("§cИгрок " + target.getName() + " не заражен.");
                    return true;
                }

                double stage = pdc.getOrDefault(plugin.getStageKey(), PersistentDataType.DOUBLE, 0.0);
                int[] rawGenome = pdc.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);

                sender.sendMessage("§e--- Статистика вируса для " + target.getName() + " ---");
                sender.sendMessage("§6Текущая стадия: §f" + stage);

                // A missing genome or one shorter than 25 ints stops output after the stage line,
                // so VirusGenome is only built from arrays of at least 25 entries.
                if (rawGenome == null || rawGenome.length < 25) {
                    sender.sendMessage("§cГеном пуст или поврежден.");
                    return true;
                }

                VirusGenome genome = new VirusGenome(rawGenome);
                sender.sendMessage("§e-- Лимиты Атрибутов --");
                // Scaled genes are divided by 100.0 for display: a stored SCALE of 150 prints as
                // 1.5x and an ATTACK_DAMAGE of 250 as +2.5 HP, while genes such as MOVEMENT_SPEED
                // are printed unchanged as percentages.
                sender.sendMessage("§6Размер: §f" + (genome.get(VirusGenome.SCALE) / 100.0) + "x");
                sender.sendMessage("§6Дальность атаки: §f+" + (genome.get(VirusGenome.INTERACTION_RANGE) / 100.0) + " б.");
                sender.sendMessage("§6Скорость бега: §f" + genome.get(VirusGenome.MOVEMENT_SPEED) + "%");
                sender.sendMessage("§6Высота прыжка: §f" + genome.get(VirusGenome.JUMP_STRENGTH) + "%");
                sender.sendMessage("§6Урон: §f+" + (genome.get(VirusGenome.ATTACK_DAMAGE) / 100.0) + " HP");
                sender.sendMessage("§6Скорость атаки: §f" + genome.get(VirusGenome.ATTACK_SPEED) + "%");
                sender.sendMessage("§6Отбрасывание: §f+" + (genome.get(VirusGenome.ATTACK_KNOCKBACK) / 100.0));
                sender.sendMessage("§6Сопротивление откидыванию: §f" + genome.get(VirusGenome.KNOCKBACK_RESISTANCE) + "%");
                sender.sendMessage("§6Встроенная броня: §f+" + (genome.get(VirusGenome.ARMOR) / 100.0));
                sender.sendMessage("§6Безопасная высота: §f" + (genome.get(VirusGenome.SAFE_FALL_DISTANCE) / 100.0) + " б.");
                sender.sendMessage("§6Урон от падения: §f" + (genome.get(VirusGenome.FALL_DAMAGE_MULTIPLIER) / 100.0) + "x");
                sender.sendMessage("§6Скорость плавания: §f" + genome.get(VirusGenome.WATER_EFFICIENCY) + "%");
                sender.sendMessage("§6Задержка дыхания: §f" + (genome.get(VirusGenome.OXYGEN_BONUS) / 100.0));

                sender.sendMessage("§e-- Лимиты Зелий --");
                // Buff and debuff values are joined with slashes in the fixed order given in the
                // label, so the label must be kept in step with the get calls.
                sender.sendMessage("§6Баффы (Speed/Haste/Str/Res/Regen): §f" +
                        genome.get(VirusGenome.POT_SPEED) + "/" + genome.get(VirusGenome.POT_HASTE) + "/" + genome.get(VirusGenome.POT_STRENGTH) + "/" + genome.get(VirusGenome.POT_RESISTANCE) + "/" + genome.get(VirusGenome.POT_REGEN));
                // Night vision, darkness and levitation are shown as yes or no: any positive value
                // reads as "Да", zero or below as "Нет".
                sender.sendMessage("§6Ночное зрение: §f" + (genome.get(VirusGenome.POT_NIGHT_VISION) > 0 ? "Да" : "Нет"));
                sender.sendMessage("§6Дебаффы (Slow/Fatigue/Weak/Hunger): §f" +
                        genome.get(VirusGenome.POT_SLOWNESS) + "/" + genome.get(VirusGenome.POT_MINING_FATIGUE) + "/" + genome.get(VirusGenome.POT_WEAKNESS) + "/" + genome.get(VirusGenome.POT_HUNGER));
                sender.sendMessage("§6Тьма вардена: §f" + (genome.get(VirusGenome.POT_DARKNESS) > 0 ? "Да" : "Нет"));
                sender.sendMessage("§6Левитация души: §f" + (genome.get(VirusGenome.POT_LEVITATION) > 0 ? "Да" : "Нет"));

                return true;
            }

            if (action.equals("set")) {
                // Five arguments are required (nbt, set, key, name, value); anything after the
                // fifth is ignored.
                if (args.length < 5) {
                    sender.sendMessage("§cИспользование: /tpv nbt set mutation_stage [nickname] [stage]");
                    return true;
                }

                String key = args[2];
                // The key is compared case-insensitively and only mutation_stage is writable; the
                // genome cannot be edited through this command.
                if (!key.equalsIgnoreCase("mutation_stage")) {
                    sender.sendMessage("§cДоступно изменение только для тега mutation_stage.");
                    return true;
                }

                Player target = Bukkit.getPlayer(args[3]);
                if (target == null) {
                    sender.sendMessage("§cИгрок не найден.");
                    return true;
                }

                double newStage;
                try {
                    // Double.parseDouble turns "2" into 2.0 and keeps "1.5" as 1.5; a comma form
                    // like "1,5" throws and is answered with the number error.
                    newStage = Double.parseDouble(args[4]);
                } catch (NumberFormatException e) {
                    sender.sendMessage("§cСтадия должна быть числом.");
                    return true;
                }

                PersistentDataContainer pdc = target.getPersistentDataContainer();
                // The value is parsed before this check, so a bad number is reported even for an
                // uninfected player; an uninfected player is refused, so set never creates an
                // infection.
                if (!pdc.has(plugin.getStageKey(), PersistentDataType.DOUBLE)) {
                    sender.sendMessage("§cЭтот игрок не заражен.");
                    return true;
                }

                // Only the stage entry is overwritten; the genome array stays as it was.
                pdc.set(plugin.getStageKey(), PersistentDataType.DOUBLE, newStage);
                sender.sendMessage("§aДля " + target.getName() + " установлен стейдж мутации: " + newStage);

                return true;
            }
        }

        // Reached for subcommands outside the handled set and for nbt with an action other than
        // get or set.
        sender.sendMessage("§cНеизвестный синтаксис команды.");
        return true;
    }

    @Override
    public @NotNull List<String> tabComplete(@NotNull CommandSender sender, @NotNull String alias, @NotNull String[] args) throws IllegalArgumentException {
        // ЖЕСТКИЙ ЗАПРЕТ ДЛЯ TABCOMPLETE
        if (!sender.isOp()) return new ArrayList<>();

        List<String> completions = new ArrayList<>();

        // Suggestions are filtered by prefix and by the same permission node execute checks; an
        // empty first argument lists every permitted subcommand because every string starts with
        // "".
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            String[] subs = {"infect", "cough", "paranoia", "cure", "nbt"};
            for (String sub : subs) {
                if (sub.startsWith(input) && sender.hasPermission("totemplugin.tpv." + sub)) {
                    completions.add(sub);
                }
            }
            return completions;
        }

        if (args.length == 2) {
            String firstArg = args[0].toLowerCase();
            String input = args[1].toLowerCase();

            if (firstArg.equals("infect") || firstArg.equals("cough") || firstArg.equals("paranoia") || firstArg.equals("cure")) {
                // Both the typed text and each name are lowercased, so "st" matches "Steve".
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .collect(Collectors.toList());
            }

            // Second position after nbt offers only the two actions execute understands.
            if (firstArg.equals("nbt")) {
                if ("get".startsWith(input)) completions.add("get");
                if ("set".startsWith(input)) completions.add("set");
                return completions;
            }
        }

        // Third position: a player name for get, the single writable key for set.
        if (args.length == 3 && args[0].equalsIgnoreCase("nbt")) {
            String secondArg = args[1].toLowerCase();
            String input = args[2].toLowerCase();

            if (secondArg.equals("get")) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(name -> name.toLowerCase().startsWith(input))
                        .collect(Collectors.toList());
            }
            if (secondArg.equals("set")) {
                if ("mutation_stage".startsWith(input)) {
                    completions.add("mutation_stage");
                }
                return completions;
            }
        }

        // Fourth position suggests names for set; the key in the third argument is not checked
        // here, so names appear whatever key was typed.
        if (args.length == 4 && args[0].equalsIgnoreCase("nbt") && args[1].equalsIgnoreCase("set")) {
            String input = args[3].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(input))
                    .collect(Collectors.toList());
        }

        // Other positions, such as the stage value, fall back to the parent class's default
        // completion.
        return super.tabComplete(sender, alias, args);
    }
}
