/*
 * Checks the vaccine path: Alex's strain, as a captured sample or a brewed culture, is brewed with
 * a golden apple. The result is a vaccine item whose persistent data holds Alex's genome and whose
 * lore carries its checksum. Drinking that item is then tried on a healthy player, on a player
 * with another strain and on the strain's own host, and only the host is cured.
 */
package org.veltalio.totemPlugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.veltalio.totemPlugin.genetics.VaccineGenome;

class VaccineTest extends PluginTestBase {

    @Test
    void sampleOrCultureWithAGoldenAppleBecomesAVaccineForItsStrain() {
        console("tpv infect Alex");

        // Sample and apple leave a single item in the cauldron, the vaccine.
        List<Item> inCauldron = brew(captureSample(alex), new ItemStack(Material.GOLDEN_APPLE));

        assertEquals(1, inCauldron.size());
        ItemMeta meta = withType(inCauldron, "vaccine").getItemStack().getItemMeta();
        assertEquals("§bСпецифическая Вакцина", meta.getDisplayName());
        assertArrayEquals(genome(alex), genome(meta.getPersistentDataContainer()));
        assertEquals("§8Сигнатура штамма: " + VaccineGenome.getGenomeChecksum(genome(alex)), meta.getLore().get(1));

        // The culture route needs only a golden apple added to make a vaccine.
        brewCulture(alex);
        assertNotNull(withType(brew(new ItemStack(Material.GOLDEN_APPLE)), "vaccine"));
        assertEquals(2, brew().size());
    }

    @Test
    void drinkingAVaccineCuresOnlyItsOwnStrain() {
        console("tpv infect Alex");
        ItemStack vaccine = withType(brew(captureSample(alex), new ItemStack(Material.GOLDEN_APPLE)), "vaccine").getItemStack();
        // Makes sure Bob is uninfected, so the first drink meets a healthy player.
        console("tpv cure Bob");

        server.getPluginManager().callEvent(new PlayerItemConsumeEvent(bob, vaccine));
        assertTrue(bob.getMessages().contains("§aВы абсолютно здоровы. Вакцина не потребовалась."));

        // Bob's new random genome differs from the vaccine's, so the drink fails and his stage
        // stays at 1.
        console("tpv infect Bob");
        server.getPluginManager().callEvent(new PlayerItemConsumeEvent(bob, vaccine));
        assertTrue(bob.getMessages().contains("§cВакцина не сработала. Этот штамм разработан для другой генетической структуры вируса!"));
        assertEquals(1.0, stage(bob));

        // Alex's own strain matches, so the infection data is removed, and the success sound and
        // totem particles are sent to Alex only.
        server.getPluginManager().callEvent(new PlayerItemConsumeEvent(alex, vaccine));
        assertNull(stage(alex));
        assertNull(genome(alex));
        assertTrue(alex.getMessages().contains("§aВакцина подействовала! Вирус в вашем организме полностью уничтожен."));
        assertEquals(1, count("sound UI_TOAST_CHALLENGE_COMPLETE for Alex"));
        assertEquals(1, count("particle TOTEM_OF_UNDYING x20 for Alex"));
    }
}
