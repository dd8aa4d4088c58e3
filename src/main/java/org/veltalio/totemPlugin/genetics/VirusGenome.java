/*
 * Holds a diploid genome of 25 genes in one 50-int array. Indices 0 to 24 hold the active values
 * that get reads, and each hidden allele sits 25 places later. Genomes come from generateRandom
 * with both halves equal, from cross, which recombines two parents under dominance rules, or from
 * generateMutated, which drifts only the active half. Stat genes are read in hundredths and scaled
 * by a stage factor in the interpolate methods, while potion genes hold levels that createPotion
 * turns into effects.
 */
package org.veltalio.totemPlugin.genetics;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class VirusGenome {

    public static final int SCALE = 0;
    public static final int INTERACTION_RANGE = 1;

    public static final int MOVEMENT_SPEED = 2;
    public static final int JUMP_STRENGTH = 3;

    public static final int ATTACK_DAMAGE = 4;
    public static final int ATTACK_SPEED = 5;
    public static final int ATTACK_KNOCKBACK = 6;

    public static final int KNOCKBACK_RESISTANCE = 7;
    public static final int ARMOR = 8;

    public static final int SAFE_FALL_DISTANCE = 9;
    public static final int FALL_DAMAGE_MULTIPLIER = 10;

    public static final int WATER_EFFICIENCY = 11;
    public static final int OXYGEN_BONUS = 12;

    public static final int POT_SPEED = 13;
    public static final int POT_HASTE = 14;
    public static final int POT_STRENGTH = 15;
    public static final int POT_RESISTANCE = 16;
    public static final int POT_REGEN = 17;
    public static final int POT_NIGHT_VISION = 18;

    public static final int POT_SLOWNESS = 19;
    public static final int POT_MINING_FATIGUE = 20;
    public static final int POT_WEAKNESS = 21;
    public static final int POT_HUNGER = 22;
    public static final int POT_DARKNESS = 23;
    public static final int POT_LEVITATION = 24;

    /**
     * Distance from an active gene to its hidden allele; it equals the gene count, so the two
     * halves never overlap.
     */
    private static final int ALLELE_OFFSET = 25;

    private final int[] data;

    /**
     * A 50-length array is kept as given, without a copy, so the caller shares it. A 25-length
     * array is duplicated into both halves, and null or any other length yields all zeros.
     */
    public VirusGenome(int[] data) {
        if (data == null || data.length != 25 * 2) {
            if (data != null && data.length == 25) {
                this.data = new int[50];
                System.arraycopy(data, 0, this.data, 0, 25);
                System.arraycopy(data, 0, this.data, ALLELE_OFFSET, 25);
            } else {
                this.data = new int[50];
            }
        } else {
            this.data = data;
        }
    }

    public static VirusGenome generateRandom() {
        return generateRandom(ThreadLocalRandom.current());
    }

    public static VirusGenome generateRandom(Random random) {
        int[] genome = new int[50];

        // nextInt(n) excludes n, so each range runs from the offset to the offset plus n minus 1.
        // SCALE therefore covers 60 to 140, the same bounds the mutation clamps use.
        genome[SCALE] = 60 + random.nextInt(81);
        genome[INTERACTION_RANGE] = -100 + random.nextInt(251);

        genome[MOVEMENT_SPEED] = -30 + random.nextInt(61);
        genome[JUMP_STRENGTH] = -40 + random.nextInt(91);

        genome[ATTACK_DAMAGE] = -100 + random.nextInt(601);
        genome[ATTACK_SPEED] = -20 + random.nextInt(81);
        genome[ATTACK_KNOCKBACK] = random.nextInt(251);

        genome[KNOCKBACK_RESISTANCE] = random.nextInt(101);
        genome[ARMOR] = random.nextInt(1001);

        genome[SAFE_FALL_DISTANCE] = -200 + random.nextInt(1001);
        genome[FALL_DAMAGE_MULTIPLIER] = 20 + random.nextInt(181);

        genome[WATER_EFFICIENCY] = random.nextInt(101);
        genome[OXYGEN_BONUS] = random.nextInt(401);

        // Indices 13 to 17 each have a 40% chance of level 1 or 2 and are otherwise 0.
        for (int i = POT_SPEED; i <= POT_REGEN; i++) {
            genome[i] = (random.nextInt(100) < 40) ? (1 + random.nextInt(2)) : 0;
        }
        genome[POT_NIGHT_VISION] = (random.nextInt(100) < 30) ? 1 : 0;

        // This loop covers indices 19 to 21 only; hunger at 22 is set separately with the same
        // odds.
        for (int i = POT_SLOWNESS; i <= POT_WEAKNESS; i++) {
            genome[i] = (random.nextInt(100) < 40) ? (1 + random.nextInt(2)) : 0;
        }
        genome[POT_HUNGER] = (random.nextInt(100) < 40) ? (1 + random.nextInt(2)) : 0;
        genome[POT_DARKNESS] = (random.nextInt(100) < 30) ? 1 : 0;
        genome[POT_LEVITATION] = (random.nextInt(100) < 30) ? 1 : 0;

        // The hidden half mirrors the active half, so a fresh genome breeds true until it is
        // crossed.
        System.arraycopy(genome, 0, genome, ALLELE_OFFSET, 25);

        return new VirusGenome(genome);
    }

    /**
     * For each gene, takes one randomly chosen allele from each parent, makes the dominant one
     * active and stores the other as hidden.
     */
    public static VirusGenome cross(VirusGenome parent1, VirusGenome parent2, double resultingStability) {
        int[] childData = new int[50];
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // Zero or negative stability switches on heavy mutation; any positive value leaves the
        // chosen alleles untouched.
        boolean totalChaos = resultingStability <= 0.0;

        for (int i = 0; i < 25; i++) {
            int geneFromP1 = random.nextBoolean() ? parent1.get(i) : parent1.get(i + ALLELE_OFFSET);
            int geneFromP2 = random.nextBoolean() ? parent2.get(i) : parent2.get(i + ALLELE_OFFSET);

            int activeGene;
            int hiddenGene;

            if (isFirstGeneDominant(i, geneFromP1, geneFromP2)) {
                activeGene = geneFromP1;
                hiddenGene = geneFromP2;
            } else if (isFirstGeneDominant(i, geneFromP2, geneFromP1)) {
                activeGene = geneFromP2;
                hiddenGene = geneFromP1;
            } else {
                // Reached only when the two values are equal, so the coin flip does not change the
                // stored values.
                if (random.nextBoolean()) {
                    activeGene = geneFromP1;
                    hiddenGene = geneFromP2;
                } else {
                    activeGene = geneFromP2;
                    hiddenGene = geneFromP1;
                }
            }

            if (totalChaos) {
                if (random.nextInt(100) < 50) {
                    activeGene = mutateValueSignificantly(i, activeGene, random);
                }
                if (random.nextInt(100) < 50) {
                    hiddenGene = mutateValueSignificantly(i, hiddenGene, random);
                }
            }

            childData[i] = activeGene;
            childData[i + ALLELE_OFFSET] = hiddenGene;
        }

        return new VirusGenome(childData);
    }

    /**
     * Lower wins for the fall damage multiplier and for the negative potion genes 19 to 24, and
     * higher wins for all other genes. Equal values make both calls return false.
     */
    private static boolean isFirstGeneDominant(int index, int gene1, int gene2) {
        if (index == FALL_DAMAGE_MULTIPLIER) {
            return gene1 < gene2;
        }
        if (index >= POT_SLOWNESS && index <= POT_LEVITATION) {
            return gene1 < gene2;
        }
        return gene1 > gene2;
    }

    /**
     * Potion genes are rerolled outright, ignoring the current value: toggles become 0 or 1 and
     * the others 0 to 3. Stat genes move by a wide random step and are then clamped, so SCALE 130
     * plus 25 gives 155, clamped to 140.
     */
    private static int mutateValueSignificantly(int index, int currentValue, ThreadLocalRandom random) {
        if (index >= POT_SPEED && index <= POT_LEVITATION) {
            if (index == POT_NIGHT_VISION || index == POT_DARKNESS || index == POT_LEVITATION) {
                return random.nextBoolean() ? 1 : 0;
            }
            return random.nextInt(4);
        }

        return switch (index) {
            case SCALE -> clamp(currentValue + random.nextInt(-30, 31), 60, 140);
            case INTERACTION_RANGE -> clamp(currentValue + random.nextInt(-100, 101), -100, 250);
            case MOVEMENT_SPEED -> clamp(currentValue + random.nextInt(-20, 21), -30, 30);
            case JUMP_STRENGTH -> clamp(currentValue + random.nextInt(-30, 31), -40, 50);
            case ATTACK_DAMAGE -> clamp(currentValue + random.nextInt(-150, 151), -100, 500);
            case ATTACK_SPEED -> clamp(currentValue + random.nextInt(-25, 26), -20, 60);
            case ATTACK_KNOCKBACK -> clamp(currentValue + random.nextInt(-75, 76), 0, 250);
            case KNOCKBACK_RESISTANCE -> clamp(currentValue + random.nextInt(-30, 31), 0, 100);
            case ARMOR -> clamp(currentValue + random.nextInt(-200, 201), 0, 1000);
            case SAFE_FALL_DISTANCE -> clamp(currentValue + random.nextInt(-150, 151), -200, 800);
            case FALL_DAMAGE_MULTIPLIER -> clamp(currentValue + random.nextInt(-50, 51), 20, 200);
            case WATER_EFFICIENCY -> clamp(currentValue + random.nextInt(-30, 31), 0, 100);
            case OXYGEN_BONUS -> clamp(currentValue + random.nextInt(-100, 101), 0, 400);
            default -> currentValue;
        };
    }

    /**
     * Returns only the stage-scaled distance from baseValue to the gene's target, not the target
     * itself. Gene 150, base 1.0 and stage 0.5 give (1.5 - 1.0) * 0.5 = 0.25.
     */
    public double interpolate(int index, double baseValue, double stageFactor) {
        double limitValue = data[index] / 100.0;
        return (limitValue - baseValue) * stageFactor;
    }

    /**
     * Reads the gene as a percentage of baseValue: gene 20, base 0.1 and stage 1.0 give 0.02.
     */
    public double interpolatePercent(int index, double baseValue, double stageFactor) {
        double percent = (data[index] / 100.0) * stageFactor;
        return baseValue * percent;
    }

    /**
     * The gene in hundredths times the stage factor, with no base value; gene 250 at stage 0.4
     * gives 1.0.
     */
    public double interpolateDirect(int index, double stageFactor) {
        return (data[index] / 100.0) * stageFactor;
    }

    /**
     * Returns null when the gene is 0 or negative or the stage is at most 0.01, so callers must
     * check for null.
     */
    public PotionEffect createPotion(PotionEffectType type, int index, double stageFactor) {
        int maxLevel = data[index];
        if (maxLevel <= 0 || stageFactor <= 0.01) {
            return null;
        }

        // The amplifier scales from 0 up to the level minus 1. Level 3 at stage 0.5 rounds 1.0 to
        // amplifier 1, and level 1 stays at 0 at any stage. The effect lasts 70 ticks with ambient
        // and particles both off.
        int currentLevel = (int) Math.round((maxLevel - 1) * stageFactor);
        return new PotionEffect(type, 70, Math.max(0, currentLevel), false, false);
    }

    /**
     * Returns the internal array itself, so writes through it change this genome.
     */
    public int[] getData() {
        return data;
    }

    public int get(int index) {
        return data[index];
    }

    /**
     * Applies a small bounded drift to each active stat gene. Each potion gene has a 15% chance to
     * flip its toggle or step its level by -1, 0 or +1 within 0 to 3.
     */
    public static VirusGenome generateMutated(VirusGenome parent) {
        int[] mutatedData = new int[50];
        ThreadLocalRandom random = ThreadLocalRandom.current();

        mutatedData[SCALE] = clamp(parent.get(SCALE) + random.nextInt(-10, 11), 60, 140);
        mutatedData[INTERACTION_RANGE] = clamp(parent.get(INTERACTION_RANGE) + random.nextInt(-25, 26), -100, 250);

        mutatedData[MOVEMENT_SPEED] = clamp(parent.get(MOVEMENT_SPEED) + random.nextInt(-10, 11), -30, 30);
        mutatedData[JUMP_STRENGTH] = clamp(parent.get(JUMP_STRENGTH) + random.nextInt(-15, 16), -40, 50);

        mutatedData[ATTACK_DAMAGE] = clamp(parent.get(ATTACK_DAMAGE) + random.nextInt(-50, 51), -100, 500);
        mutatedData[ATTACK_SPEED] = clamp(parent.get(ATTACK_SPEED) + random.nextInt(-10, 11), -20, 60);
        mutatedData[ATTACK_KNOCKBACK] = clamp(parent.get(ATTACK_KNOCKBACK) + random.nextInt(-25, 26), 0, 250);

        mutatedData[KNOCKBACK_RESISTANCE] = clamp(parent.get(KNOCKBACK_RESISTANCE) + random.nextInt(-10, 11), 0, 100);
        mutatedData[ARMOR] = clamp(parent.get(ARMOR) + random.nextInt(-50, 51), 0, 1000);

        mutatedData[SAFE_FALL_DISTANCE] = clamp(parent.get(SAFE_FALL_DISTANCE) + random.nextInt(-50, 51), -200, 800);
        mutatedData[FALL_DAMAGE_MULTIPLIER] = clamp(parent.get(FALL_DAMAGE_MULTIPLIER) + random.nextInt(-20, 21), 20, 200);

        mutatedData[WATER_EFFICIENCY] = clamp(parent.get(WATER_EFFICIENCY) + random.nextInt(-10, 11), 0, 100);
        mutatedData[OXYGEN_BONUS] = clamp(parent.get(OXYGEN_BONUS) + random.nextInt(-40, 41), 0, 400);

        for (int i = POT_SPEED; i <= POT_LEVITATION; i++) {
            int current = parent.get(i);
            if (random.nextInt(100) < 15) {
                if (i == POT_NIGHT_VISION || i == POT_DARKNESS || i == POT_LEVITATION) {
                    current = (current == 0) ? 1 : 0;
                } else {
                    current = clamp(current + random.nextInt(-1, 2), 0, 3);
                }
            }
            mutatedData[i] = current;
        }

        // Hidden alleles are copied unchanged, so a later cross can still pass on the parent's
        // unmutated values.
        for (int i = 0; i < 25; i++) {
            mutatedData[i + ALLELE_OFFSET] = parent.get(i + ALLELE_OFFSET);
        }

        return new VirusGenome(mutatedData);
    }

    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }
}
