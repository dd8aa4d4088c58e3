/*
 * Runs the virus cultivation cycle from end to end, using console commands, dropped items, fired
 * events and server ticks. A cough into a glass bottle captures the player's genome as a sample,
 * and a sample with a nutrient in a cauldron becomes a culture. Two cultures cross into a hybrid,
 * and a culture resting on netherite drifts and loses stability. Drinking a culture crosses it
 * into an infected drinker, and a raised spyglass scans a dropped strain. Results are checked
 * through persistent data on items and players, stack amounts, chat messages and the server's
 * output log.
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

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Item;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class CultivationTest extends PluginTestBase {

    /** Each gene of the child, expressed and hidden, is one of the parents' four alleles there. */
    private static void assertInheritedFrom(int[] parentA, int[] parentB, int[] child) {
        // Index i and index i + 25 are read as the pair for gene i, so every array passed in must
        // hold at least 50 values.
        for (int i = 0; i < 25; i++) {
            List<Integer> alleles = List.of(parentA[i], parentA[i + 25], parentB[i], parentB[i + 25]);
            // Both child alleles are checked against the same pool of four, so a child that takes
            // both alleles from one parent still passes.
            assertTrue(alleles.contains(child[i]) && alleles.contains(child[i + 25]), "gene " + i);
        }
    }

    @Test
    void coughIntoABottleCapturesASampleOfTheGenome() {
        console("tpv infect Alex");
        // Two bottles are put in the hand so that the cough consumes one and the other stays,
        // which keeps the hand slot occupied.
        alex.getInventory().setItemInMainHand(new ItemStack(Material.GLASS_BOTTLE, 2));

        console("tpv cough Alex");

        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        // The sample is read from slot 1 because slot 0, the hand, still holds the remaining
        // bottle.
        ItemStack sample = alex.getInventory().getContents()[1];
        assertEquals("§cОбразец вируса", sample.getItemMeta().getDisplayName());
        assertArrayEquals(genome(alex), genome(data(sample)));
        assertEquals("sample", data(sample).get(TYPE, PersistentDataType.STRING));
        assertEquals(1.0, data(sample).get(STABILITY, PersistentDataType.DOUBLE));

        // With every slot taken, the sample is dropped at the player's feet, not lost.
        alex.getInventory().getItemInMainHand().setAmount(2);
        for (int i = 0; i < 34; i++) alex.getInventory().addItem(new ItemStack(Material.SUGAR));
        console("tpv cough Alex");
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());
        // The dropped sample is found among item entities within 0.6 blocks of the player's
        // location.
        assertNotNull(withType(itemsIn(alex.getLocation()), "sample"));

        // Curing Bob first leaves him with no genome, so his cough is refused with a message and
        // neither the bottle nor slot 1 changes.
        console("tpv cure Bob");
        bob.getInventory().setItemInMainHand(new ItemStack(Material.GLASS_BOTTLE));
        console("tpv cough Bob");
        assertTrue(bob.getMessages().contains("§cУ вас нет вируса для сбора."));
        assertEquals(Material.GLASS_BOTTLE, bob.getInventory().getItemInMainHand().getType());
        assertNull(bob.getInventory().getContents()[1]);
    }

    @Test
    void sampleWithSugarInACauldronBecomesACulture() {
        console("tpv infect Alex");
        ItemStack sample = captureSample(alex);

        // Rotten flesh serves as the nutrient here, and only one of the three pieces is used,
        // leaving 2.
        List<Item> inCauldron = brew(sample, new ItemStack(Material.ROTTEN_FLESH, 3));

        Item culture = withType(inCauldron, "culture");
        PotionMeta meta = (PotionMeta) culture.getItemStack().getItemMeta();
        assertEquals("§aПитательная среда с вирусом", meta.getDisplayName());
        assertArrayEquals(genome(alex), genome(meta.getPersistentDataContainer()));
        assertEquals(1.0, meta.getPersistentDataContainer().get(STABILITY, PersistentDataType.DOUBLE));
        // A culture at stability 1.0 is colored RGB 0, 180, 0, and its lore shows 100%.
        assertEquals(Color.fromRGB(0, 180, 0), meta.getColor());
        assertEquals(List.of("§7Стабильность структуры: 100%"), meta.getLore());
        assertNull(withType(inCauldron, "sample"));
        assertEquals(2, inCauldron.stream().filter(item -> item.getItemStack().getType() == Material.ROTTEN_FLESH)
                .findFirst().orElseThrow().getItemStack().getAmount());
    }

    @Test
    void twoCulturesCrossIntoAHybridAndGiveBackABottle() {
        console("tpv infect Alex");
        console("tpv infect Bob");
        int[] genomeA = genome(data(brewCulture(alex).getItemStack()));
        // Bob's sample and sugar are brewed in the same cauldron where Alex's culture still lies,
        // so the later brew() with no items only waits one more second for the two cultures to
        // cross.
        brew(captureSample(bob), new ItemStack(Material.SUGAR));

        List<Item> inCauldron = brew();

        // Exactly two items remain, the hybrid and a glass bottle, so both parent cultures are
        // consumed.
        assertEquals(2, inCauldron.size());
        Item hybrid = withType(inCauldron, "culture");
        ItemMeta meta = hybrid.getItemStack().getItemMeta();
        assertEquals("§dГибридный штамм вируса", meta.getDisplayName());
        assertEquals(0.85, meta.getPersistentDataContainer().get(STABILITY, PersistentDataType.DOUBLE), 1e-9);
        assertInheritedFrom(genomeA, genome(bob), genome(meta.getPersistentDataContainer()));
        assertTrue(inCauldron.stream().anyMatch(item -> item.getItemStack().getType() == Material.GLASS_BOTTLE));
    }

    @Test
    void cultureOnNetheriteLosesStabilityAndDriftsUntilItStops() {
        console("tpv infect Alex");
        Item brewed = brewCulture(alex);
        int[] before = genome(data(brewed.getItemStack()));
        // The culture is dropped again onto a netherite block at 8 64 8, and the cauldron copy is
        // removed so that only one culture entity exists.
        world.getBlockAt(8, 64, 8).setType(Material.NETHERITE_BLOCK);
        Item culture = world.dropItem(new Location(world, 8.5, 65.0, 8.5), brewed.getItemStack());
        brewed.remove();

        server.tick(20);
        PotionMeta meta = (PotionMeta) culture.getItemStack().getItemMeta();
        int[] after = genome(meta.getPersistentDataContainer());
        assertEquals(0.98, meta.getPersistentDataContainer().get(STABILITY, PersistentDataType.DOUBLE), 1e-9);
        // The green channel follows stability: 180 × 0.98 = 176.4, which gives 176.
        assertEquals(Color.fromRGB(0, 176, 0), meta.getColor());
        assertEquals(List.of("§7Стабильность структуры: 98%"), meta.getLore());
        // Only the expressed values of genes 0 to 12 are expected to drift, and the hidden half,
        // indices 25 to 49, must stay as it was.
        assertFalse(Arrays.equals(Arrays.copyOfRange(before, 0, 13), Arrays.copyOfRange(after, 0, 13)));
        assertArrayEquals(Arrays.copyOfRange(before, 25, 50), Arrays.copyOfRange(after, 25, 50));
        assertTrue(after[10] >= 20 && after[10] <= 200 && after[8] >= 0 && after[8] <= 1000);
        // Each gene may move by 10 percent of its old value, rounded, but at least 1. A value of
        // 124 may move by up to 12, and a value of 4 by up to 1, since 0.4 rounds to 0.
        for (int i = 0; i <= 12; i++) {
            assertTrue(Math.abs(after[i] - before[i]) <= Math.max(1, Math.round(Math.abs(before[i]) * 0.1)), "gene " + i);
        }

        // At 0.02 per second, the remaining 0.98 runs out in 49 seconds, so 55 seconds leaves room
        // to reach 0.0.
        server.tick(55 * 20);
        meta = (PotionMeta) culture.getItemStack().getItemMeta();
        assertEquals(0.0, meta.getPersistentDataContainer().get(STABILITY, PersistentDataType.DOUBLE));
        assertTrue(meta.getLore().contains("§8[Штамм критически нестабилен]"));
        int[] stopped = genome(meta.getPersistentDataContainer());
        // Ten more seconds at zero stability must leave the genome unchanged, which shows that
        // drift stops at 0.0.
        server.tick(10 * 20);
        assertArrayEquals(stopped, genome(data(culture.getItemStack())));
    }

    @Test
    void drinkingACultureCrossesItIntoAnInfectedDrinker() {
        console("tpv infect Bob");
        // Bob brews the culture and is then cured, so he drinks it uninfected, while Alex's own
        // genome is kept for comparison.
        ItemStack culture = brewCulture(bob).getItemStack();
        int[] bottle = genome(data(culture));
        console("tpv cure Bob");
        console("tpv infect Alex");
        int[] own = genome(alex);

        // Both players drink the same stack, but only the infected drinker crosses. The single
        // match of the reaction text in the output confirms that the uninfected drinker got no
        // message.
        server.getPluginManager().callEvent(new PlayerItemConsumeEvent(alex, culture));
        server.getPluginManager().callEvent(new PlayerItemConsumeEvent(bob, culture));

        assertInheritedFrom(own, bottle, genome(alex));
        assertTrue(alex.getMessages().contains("§dШтаммы вирусов в вашей крови вступили в реакцию с новой культурой!"));
        assertEquals(1, count("sound ENTITY_PLAYER_BURP for Alex"));
        assertNull(genome(bob));
        assertEquals(1, count("Штаммы вирусов в вашей крови"));
    }

    @Test
    void raisedSpyglassScansTheDroppedStrainInItsGaze() {
        console("tpv infect Alex");
        // Alex stands at 0 64 0 with yaw 0, looking along +Z, and 65.6 is close to his eye height
        // of 65.62, so the culture lies in his line of sight 6 blocks away.
        Item culture = world.dropItem(new Location(world, 0, 65.6, 6), brewCulture(alex).getItemStack());
        alex.getInventory().setItemInMainHand(new ItemStack(Material.SPYGLASS));
        alex.setHandRaised(true);
        PlayerInteractEvent click = new PlayerInteractEvent(alex, Action.RIGHT_CLICK_AIR, alex.getInventory().getItemInMainHand());
        server.getPluginManager().callEvent(click);
        // The click is fired twice, yet only one readout and one bar appear, so a repeated click
        // during a scan adds no second scan.
        server.getPluginManager().callEvent(click);

        server.tick(2);
        assertEquals(1, count("[Alex action bar] §cМШ:§f" + genome(alex)[0] + " "));
        BossBar bar = server.getBossBars().get(0);
        assertEquals("§7Анализ штамма вируса", bar.getTitle());
        assertEquals(BarColor.GREEN, bar.getColor());
        assertEquals(List.of(alex), bar.getPlayers());

        // Stability 0.6 turns the bar yellow and 0.3 turns it red, and the bar's progress equals
        // the stability. Each value is written back to the dropped item before two more ticks
        // pass.
        for (double stability : new double[] {0.6, 0.3}) {
            ItemStack stack = culture.getItemStack();
            ItemMeta meta = stack.getItemMeta();
            meta.getPersistentDataContainer().set(STABILITY, PersistentDataType.DOUBLE, stability);
            stack.setItemMeta(meta);
            culture.setItemStack(stack);
            server.tick(2);
            assertEquals(stability == 0.6 ? BarColor.YELLOW : BarColor.RED, bar.getColor());
            assertEquals(stability, bar.getProgress());
        }

        // Turning to yaw 90 moves the gaze off the culture, and the bar loses its only viewer.
        alex.teleport(new Location(world, 0, 64, 0, 90f, 0f));
        server.tick(2);
        assertTrue(bar.getPlayers().isEmpty());

        // Lowering and raising the hand alone creates no new bar; only a fresh click while the
        // hand is raised starts a second scan with its own bar.
        alex.teleport(new Location(world, 0, 64, 0));
        alex.setHandRaised(false);
        server.tick(2);
        alex.setHandRaised(true);
        server.tick(2);
        assertEquals(1, server.getBossBars().size());
        server.getPluginManager().callEvent(click);
        server.tick(2);
        assertEquals(2, server.getBossBars().size());
        assertNotNull(server.getBossBars().get(1).getPlayers().get(0));
    }
}
