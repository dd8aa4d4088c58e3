/*
 * Drives the tpv command through the console and through players, then checks what it leaves
 * behind: the target's stage and genome, chat replies, and tab completions. It also checks the
 * particle and sound lines the test server records as text, such as "sound NAME at world x y z".
 * Alex, Bob, the world and the server come from PluginTestBase. Later steps in a test rely on the
 * state that earlier commands in the same test left. Refusals are checked both by their exact
 * reply and by player data staying unchanged.
 */
package org.veltalio.totemPlugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.veltalio.totemPlugin.genetics.VirusGenome;

class TpvCommandTest extends PluginTestBase {

    @Test
    void infectGivesANewGenomeAndKeepsTheStageOfAnInfectedPlayer() {
        // The lower-case name still reaches Alex, so player lookup for infect ignores case. Stage
        // 7 is then set so the second infect can be seen keeping the stage while only the genome
        // changes.
        console("tpv infect alex");
        int[] first = genome(alex);
        console("tpv nbt set mutation_stage Alex 7");
        console("tpv infect Alex");

        assertTrue(lastConsoleMessage().contains("уже был заражен"));
        assertEquals(7.0, stage(alex));
        // Arrays.equals compares contents, so this holds only if the second infect drew a
        // different genome rather than keeping the first.
        assertFalse(Arrays.equals(first, genome(alex)));
    }

    @Test
    void coughSpreadsAMutatedCopyWithinThreeBlocksOfTheSameWorld() {
        // Far is 4 blocks from the origin, where the sound below places Alex, so it is just beyond
        // the 3-block reach. Spectator is 1 block away but in spectator mode, and Elsewhere stands
        // in a second World object.
        Player far = server.join("Far", new Location(world, -4, 64, 0));
        Player spectator = server.join("Spectator", new Location(world, 0, 64, 1));
        spectator.setGameMode(GameMode.SPECTATOR);
        Player elsewhere = server.join("Elsewhere", new Location(new World("world_nether"), 0, 64, 0));
        console("tpv infect Alex");

        console("tpv cough Alex");

        assertEquals(1.0, stage(bob));
        // Only genes 25 to 49 are compared: Bob's copy may mutate in the expressed half, but the
        // hidden half must equal Alex's.
        assertArrayEquals(Arrays.copyOfRange(genome(alex), 25, 50), Arrays.copyOfRange(genome(bob), 25, 50));
        assertNull(stage(far));
        assertNull(stage(spectator));
        assertNull(stage(elsewhere));
        // 65.62 is 1.62 above Alex's feet at y 64, while the sound plays at the feet; each must be
        // recorded exactly once.
        assertEquals(1, count("particle SNEEZE x15 at world 0.00 65.62 0.00"));
        assertEquals(1, count("sound ENTITY_PANDA_SNEEZE at world 0.00 64.00 0.00"));
        assertTrue(alex.getMessages().contains("§cВы жестко покашляли..."));
        // At stage 1 a cough does not freeze the coughing player.
        assertEquals(0, alex.getFreezeTicks());

        // From stage 5 the same cough freezes Alex for 40 to 100 ticks and adds a powder-snow
        // sound.
        console("tpv nbt set mutation_stage Alex 5");
        console("tpv cough Alex");
        assertTrue(alex.getFreezeTicks() >= 40 && alex.getFreezeTicks() <= 100);
        assertEquals(1, count("sound BLOCK_POWDER_SNOW_BREAK at world"));
    }

    @Test
    void paranoiaPlaysOneSoundToThePlayerAloneBehindThem() {
        // Yaw 180 makes Alex face -z, so the expected z of 7.50 places the sound 7.5 blocks behind
        // Alex at foot height.
        alex.teleport(new Location(world, 0, 64, 0, 180f, 0f));

        console("tpv paranoia Alex");

        // Only lines starting with "sound " count. The expected " for Alex" form marks a sound
        // sent to Alex alone, and the pattern accepts any one of six sounds.
        List<String> sounds = server.getOutput().stream().filter(line -> line.startsWith("sound ")).toList();
        assertEquals(1, sounds.size());
        assertTrue(sounds.get(0).matches("sound (ENTITY_CREEPER_PRIMED|ENTITY_PLAYER_SMALL_FALL|BLOCK_WOOD_BREAK"
                + "|ENTITY_ARROW_SHOOT|BLOCK_GRAVEL_BREAK|ENTITY_ZOMBIE_AMBIENT) for Alex at world 0.00 64.00 7.50"),
                sounds.get(0));
    }

    @Test
    void cureRemovesTheInfectionAndOnlyThePluginsModifiersAndPotions() {
        console("tpv infect Alex");
        console("tpv nbt set mutation_stage Alex 10.5");
        // Holding a totem lets the stage effects apply within the next second. Setting the speed
        // gene to 2 gives a speed potion, confirmed below, which the cure must then remove.
        alex.getInventory().setItemInMainHand(new ItemStack(Material.TOTEM_OF_UNDYING));
        int[] genome = genome(alex);
        genome[VirusGenome.POT_SPEED] = 2;
        setGenome(alex, genome);
        // A modifier under another namespace, which the cure must leave in place.
        NamespacedKey foreign = new NamespacedKey("other", "boost");
        alex.getAttribute(Attribute.ARMOR).addModifier(new AttributeModifier(foreign, 2.0, AttributeModifier.Operation.ADD_NUMBER));
        alex.setFreezeTicks(60);
        // Twenty ticks, one second, so the effects are on Alex before the cure, as the next
        // assertion confirms.
        server.tick(20);
        assertNotNull(alex.getPotionEffect(PotionEffectType.SPEED));

        console("tpv cure Alex");

        assertNull(stage(alex));
        assertNull(genome(alex));
        assertEquals(0, alex.getFreezeTicks());
        assertNull(alex.getPotionEffect(PotionEffectType.SPEED));
        // Every attribute is checked against all thirteen plugin keys, so a plugin modifier left
        // on any attribute fails the test.
        for (Attribute attribute : Attribute.values()) {
            for (String key : new String[] {"v_scale", "v_range", "v_speed", "v_jump", "v_damage", "v_atk_speed",
                    "v_knockback", "v_kb_res", "v_armor", "v_safe_fall", "v_fall_mult", "v_water_eff", "v_oxygen"}) {
                assertNull(alex.getAttribute(attribute).getModifier(new NamespacedKey("totemplugin", key)));
            }
        }
        assertNotNull(alex.getAttribute(Attribute.ARMOR).getModifier(foreign));
    }

    @Test
    void nbtGetShowsTheStageAndGenomeOrSaysWhyNot() {
        // Before any infect, get reports that Alex is not infected.
        console("tpv nbt get Alex");
        assertEquals("§cИгрок Alex не заражен.", lastConsoleMessage());

        console("tpv infect Alex");
        console("tpv nbt get Alex");
        List<String> messages = server.getConsoleSender().getMessages();
        assertTrue(messages.contains("§6Текущая стадия: §f1.0"));
        // The size line shows gene 0 divided by 100, so a gene of 140 would read 1.4x.
        assertTrue(messages.contains("§6Размер: §f" + (genome(alex)[0] / 100.0) + "x"));
        // The levitation line comes last in the listing.
        assertTrue(lastConsoleMessage().startsWith("§6Левитация души: §f"));

        // A 24-gene genome, shorter than the 50 genes infect writes, gets the empty-or-damaged
        // reply instead of a listing.
        setGenome(alex, new int[24]);
        console("tpv nbt get Alex");
        assertEquals("§cГеном пуст или поврежден.", lastConsoleMessage());
    }

    @Test
    void nbtSetOverwritesTheStageOfAnInfectedPlayerOnly() {
        console("tpv infect Alex");

        // Both the tag name and the player name are matched regardless of case.
        console("tpv nbt set MUTATION_STAGE alex 12.5");
        assertEquals(12.5, stage(alex));

        // Each refusal below has a single cause, and none of them changes a stage, as the last two
        // assertions show.
        console("tpv nbt set mutation Alex 3");
        assertEquals("§cДоступно изменение только для тега mutation_stage.", lastConsoleMessage());
        console("tpv nbt set mutation_stage Zed 3");
        assertEquals("§cИгрок не найден.", lastConsoleMessage());
        console("tpv nbt set mutation_stage Alex many");
        assertEquals("§cСтадия должна быть числом.", lastConsoleMessage());
        console("tpv nbt set mutation_stage Bob 3");
        assertEquals("§cЭтот игрок не заражен.", lastConsoleMessage());
        assertEquals(12.5, stage(alex));
        assertNull(stage(bob));
    }

    @Test
    void refusals() {
        // Bob, given neither op nor any permission here, gets the general refusal as his first
        // message.
        server.dispatchCommand(bob, "tpv infect Bob");
        assertEquals("§cУ вас нет прав для выполнения этой команды.", bob.getMessages().get(0));

        // An op whose infect permission is explicitly denied gets a reply naming that permission.
        // The namespaced label totemplugin:tpv reaches the same command.
        alex.setOp(true);
        alex.setPermission("totemplugin.tpv.infect", false);
        server.dispatchCommand(alex, "totemplugin:tpv infect Alex");
        assertEquals("§cУ вас недостаточно прав (нужен пермишен: totemplugin.tpv.infect)", alex.getMessages().get(0));
        assertNull(stage(alex));
        assertNull(stage(bob));

        // With no arguments, the console gets the full usage line.
        console("tpv");
        assertTrue(lastConsoleMessage().startsWith("§cИспользование: /tpv infect [nickname] ИЛИ"));
        // Each player subcommand answers a missing name with its own usage line and an unknown
        // name with the not-found reply.
        for (String sub : new String[] {"infect", "cough", "paranoia", "cure"}) {
            console("tpv " + sub);
            assertEquals("§cИспользование: /tpv " + sub + " [nickname]", lastConsoleMessage());
            console("tpv " + sub + " Zed");
            assertEquals("§cИгрок не найден!", lastConsoleMessage());
        }
        console("tpv nbt");
        assertEquals("§cИспользование: /tpv nbt [get|set] ...", lastConsoleMessage());
        console("tpv nbt get");
        assertEquals("§cИспользование: /tpv nbt get [nickname]", lastConsoleMessage());
        console("tpv nbt set mutation_stage Alex");
        assertEquals("§cИспользование: /tpv nbt set mutation_stage [nickname] [stage]", lastConsoleMessage());
        console("tpv nbt get Zed");
        assertEquals("§cИгрок не найден.", lastConsoleMessage());
        // Unknown nbt actions and unknown subcommands share one reply.
        console("tpv nbt remove Alex");
        assertEquals("§cНеизвестный синтаксис команды.", lastConsoleMessage());
        console("tpv spread Alex");
        assertEquals("§cНеизвестный синтаксис команды.", lastConsoleMessage());
    }

    @Test
    void tabCompletion() {
        alex.setOp(true);
        alex.setPermission("totemplugin.tpv.cough", false);

        // The console is offered all five subcommands in this order.
        assertEquals(List.of("infect", "cough", "paranoia", "cure", "nbt"), server.tabComplete(server.getConsoleSender(), "tpv "));
        // "C" matches both cough and cure regardless of case. Cough is dropped because Alex's
        // permission for it is denied, which leaves only cure.
        assertEquals(List.of("cure"), server.tabComplete(alex, "tpv C"));
        // Bob, lacking permissions, is offered no subcommands.
        assertEquals(List.of(), server.tabComplete(bob, "tpv "));
        // Player names are filtered by the typed prefix regardless of case.
        assertEquals(List.of("Bob"), server.tabComplete(alex, "tpv infect b"));
        assertEquals(List.of("get", "set"), server.tabComplete(alex, "tpv nbt "));
        assertEquals(List.of("Alex"), server.tabComplete(alex, "tpv nbt get a"));
        assertEquals(List.of("mutation_stage"), server.tabComplete(alex, "tpv nbt set m"));
        assertEquals(List.of("Alex", "Bob"), server.tabComplete(alex, "tpv nbt set mutation_stage "));
        // Names are still offered for an argument that comes after the player name.
        assertEquals(List.of("Bob"), server.tabComplete(alex, "tpv cure Alex B"));
        // The stage value gets no suggestions.
        assertEquals(List.of(), server.tabComplete(alex, "tpv nbt set mutation_stage Alex 1"));
    }
}
