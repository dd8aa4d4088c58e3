/*
 * Exercises VirusGenome and VaccineGenome directly, without the server. It covers crossing two
 * genomes, random mutation within gene bounds, potion strength from a gene and a stage factor, and
 * vaccine matching and checksum text. Genomes hold 50 genes: 0 to 24 are expressed and 25 to 49
 * are hidden. Several tests check that the hidden half behaves differently from the expressed
 * half.
 */
package org.veltalio.totemPlugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.veltalio.totemPlugin.genetics.VaccineGenome;
import org.veltalio.totemPlugin.genetics.VirusGenome;

class VirusGenomeTest {

    /**
     * Lowest and highest allowed values for genes 0 to 12, which every mutation must stay within.
     */
    private static final int[] LOWER = {60, -100, -30, -40, -100, -20, 0, 0, 0, -200, 20, 0, 0};
    private static final int[] UPPER = {140, 250, 30, 50, 500, 60, 250, 100, 1000, 800, 200, 100, 400};

    private static VirusGenome uniform(int value) {
        int[] data = new int[50];
        Arrays.fill(data, value);
        return new VirusGenome(data);
    }

    @Test
    void crossLetsTheHigherGeneDominateButTheLowerForFallDamageAndHarmfulPotions() {
        // Parents of all 1s and all 2s make each gene's winner plain.
        VirusGenome child = VirusGenome.cross(uniform(1), uniform(2), 0.5);

        for (int i = 0; i < 25; i++) {
            // The fall-damage multiplier and every gene from POT_SLOWNESS on favour the lower
            // value. The losing value goes to the hidden gene 25 places later.
            boolean lowerWins = i == VirusGenome.FALL_DAMAGE_MULTIPLIER || i >= VirusGenome.POT_SLOWNESS;
            assertEquals(lowerWins ? 1 : 2, child.get(i), "gene " + i);
            assertEquals(lowerWins ? 2 : 1, child.get(i + 25), "hidden gene " + i);
        }
    }

    @Test
    void crossOfEqualParentsChangesNothingUnlessStabilityIsGone() {
        VirusGenome parent = VirusGenome.generateRandom();

        // Crossing a genome with itself keeps it unchanged at stability 0.01 but alters it at 0.0.
        assertArrayEquals(parent.getData(), VirusGenome.cross(parent, parent, 0.01).getData());
        assertFalse(Arrays.equals(parent.getData(), VirusGenome.cross(parent, parent, 0.0).getData()));
    }

    /**
     * Night vision, darkness and levitation are on-off genes ranging from 0 to 1. The other genes
     * from 13 to 24 range from 0 to 3.
     */
    private static boolean isFlag(int index) {
        return index == VirusGenome.POT_NIGHT_VISION || index == VirusGenome.POT_DARKNESS || index == VirusGenome.POT_LEVITATION;
    }

    @Test
    void mutationStaysWithinBoundsAndKeepsTheHiddenHalf() {
        // Runs once from the lowest bounds and once from the highest, so any mutation that steps
        // outward would leave the range.
        for (int[] edge : new int[][] {LOWER, UPPER}) {
            int[] data = new int[50];
            System.arraycopy(edge, 0, data, 0, 13);
            for (int i = 13; i < 25; i++) {
                data[i] = edge == LOWER ? 0 : isFlag(i) ? 1 : 3;
            }
            // Hidden genes are set to 7, out of range for genes 13 to 24, so any change to them
            // would show in the comparison below.
            Arrays.fill(data, 25, 50, 7);
            // 200 mutations of each edge genome, each made from a fresh clone.
            for (int run = 0; run < 200; run++) {
                int[] child = VirusGenome.generateMutated(new VirusGenome(data.clone())).getData();
                for (int i = 0; i < 13; i++) {
                    assertTrue(child[i] >= LOWER[i] && child[i] <= UPPER[i], "gene " + i + " = " + child[i]);
                }
                for (int i = 13; i < 25; i++) {
                    assertTrue(child[i] >= 0 && child[i] <= (isFlag(i) ? 1 : 3), "gene " + i + " = " + child[i]);
                }
                assertArrayEquals(Arrays.copyOfRange(data, 25, 50), Arrays.copyOfRange(child, 25, 50));
            }
        }
    }

    @Test
    void potionLevelFollowsTheGeneAndStage() {
        int[] data = new int[50];
        data[VirusGenome.POT_SPEED] = 3;
        VirusGenome genome = new VirusGenome(data);

        // With gene 3, factor 1.0 gives amplifier 2, 0.5 gives 1 and 0.02 gives 0. Factor 0.01, or
        // a zero gene, gives no potion.
        assertEquals(2, genome.createPotion(PotionEffectType.SPEED, VirusGenome.POT_SPEED, 1.0).amplifier());
        assertEquals(1, genome.createPotion(PotionEffectType.SPEED, VirusGenome.POT_SPEED, 0.5).amplifier());
        assertEquals(0, genome.createPotion(PotionEffectType.SPEED, VirusGenome.POT_SPEED, 0.02).amplifier());
        // At factor 0.5 the potion lasts 70 ticks.
        assertEquals(70, genome.createPotion(PotionEffectType.SPEED, VirusGenome.POT_SPEED, 0.5).duration());
        assertNull(genome.createPotion(PotionEffectType.SPEED, VirusGenome.POT_SPEED, 0.01));
        assertNull(genome.createPotion(PotionEffectType.HASTE, VirusGenome.POT_HASTE, 1.0));
    }

    @Test
    void vaccineMatchesTheWholeGenomeAndSignsItWithAChecksum() {
        int[] genome = VirusGenome.generateRandom().getData();
        int[] other = genome.clone();
        // Only the last hidden gene differs.
        other[49]++;

        assertTrue(VaccineGenome.isMatching(genome, genome.clone()));
        assertFalse(VaccineGenome.isMatching(genome, other));
        // A 25-gene copy fails to match even though its genes agree.
        assertFalse(VaccineGenome.isMatching(genome, Arrays.copyOf(genome, 25)));
        assertFalse(VaccineGenome.isMatching(null, genome));
        // The checksum prints 32 bits as two groups of four upper-case hex digits: 33 shows as
        // 0000-0021, -1 as FFFF-FFFF, and null gives zero.
        assertEquals("0000-0021", VaccineGenome.getGenomeChecksum(new int[] {1, 2}));
        assertEquals("FFFF-FFFF", VaccineGenome.getGenomeChecksum(new int[] {-1}));
        assertEquals("0000-0000", VaccineGenome.getGenomeChecksum(null));
    }
}
