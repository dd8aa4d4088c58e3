/*
 * Turns a player's infection genome into cosmetic feedback: particles and sounds that mark which
 * genes are strong, plus the cough and phantom-sound symptoms. processPassiveEffects is the entry
 * point for ambient effects. It passes to renderGenomeSpecificParticles only when a totem is held
 * and the stage is past 0.2, and both consult isElite to decide which genes qualify.
 * executeCoughEffects adds a freeze at high stage and then hands the player to the cultivation
 * manager's capture attempt. executeParanoiaEffects plays one random sound that only the affected
 * player hears.
 */
package org.veltalio.totemPlugin.effects;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.veltalio.totemPlugin.TotemPlugin;
import org.veltalio.totemPlugin.VirusCultivationManager;
import org.veltalio.totemPlugin.genetics.VirusGenome;

public final class VirusEffectsManager {

    private final TotemPlugin plugin;
    private final VirusCultivationManager cultivationManager;

    /**
     * Pool for executeParanoiaEffects; each call picks one entry uniformly, so adding a sound
     * lowers every other entry's odds.
     */
    private final Sound[] paranoiaSounds = {
            Sound.ENTITY_CREEPER_PRIMED, Sound.ENTITY_PLAYER_SMALL_FALL,
            Sound.BLOCK_WOOD_BREAK, Sound.ENTITY_ARROW_SHOOT,
            Sound.BLOCK_GRAVEL_BREAK, Sound.ENTITY_ZOMBIE_AMBIENT
    };

    public VirusEffectsManager(TotemPlugin plugin, VirusCultivationManager cultivationManager) {
        this.plugin = plugin;
        this.cultivationManager = cultivationManager;
    }

    /**
     * Decides whether a gene is strong enough to earn a visual cue. Stat genes must reach a fixed
     * threshold near the top of the range generateRandom produces: SCALE rolls 60 to 140 and
     * counts from 124, and ARMOR rolls 0 to 1000 and counts from 800. Every index not listed,
     * which includes all the potion genes, counts as soon as its value is positive, so any potion
     * level of 1 or more qualifies.
     */
    private boolean isElite(VirusGenome genome, int geneIndex) {
        int value = genome.get(geneIndex);
        return switch (geneIndex) {
            case VirusGenome.SCALE -> value >= 124;
            case VirusGenome.INTERACTION_RANGE -> value >= 100;
            case VirusGenome.MOVEMENT_SPEED -> value >= 18;
            case VirusGenome.JUMP_STRENGTH -> value >= 32;
            case VirusGenome.ATTACK_DAMAGE -> value >= 380;
            case VirusGenome.ATTACK_SPEED -> value >= 28;
            case VirusGenome.ATTACK_KNOCKBACK -> value >= 200;
            case VirusGenome.KNOCKBACK_RESISTANCE -> value >= 80;
            case VirusGenome.ARMOR -> value >= 800;
            case VirusGenome.SAFE_FALL_DISTANCE -> value >= 600;
            case VirusGenome.FALL_DAMAGE_MULTIPLIER -> value >= 164;
            case VirusGenome.WATER_EFFICIENCY -> value >= 80;
            case VirusGenome.OXYGEN_BONUS -> value >= 320;
            default -> value > 0;
        };
    }

    public void processPassiveEffects(Player player, VirusGenome genome, double stageFactor, boolean hasTotem) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Location loc = player.getLocation();

        // Only at a stage factor of 1.0 or more, and then with probability 1 in 500000 per call,
        // since nextInt(500000) must land on one specific value.
        if (stageFactor >= 1.0 && random.nextInt(500000) == 7) {
            player.sendMessage("§dМеня держат в заложниках, помогите \n            (c) jdoe");
            player.playSound(loc, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.5f, 0.5f);
        }

        // Speed genes give sparks on 15% of calls while sprinting, and on 5% of calls a cue at a
        // nearby cat or other player within 1.5 blocks.
        if (isElite(genome, VirusGenome.MOVEMENT_SPEED) || isElite(genome, VirusGenome.POT_SPEED)) {
            if (player.isSprinting() && random.nextInt(100) < 15) {
                player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, loc.getX(), loc.getY() + 0.1, loc.getZ(), 2, 0.2, 0.1, 0.2, 0.01);
            }
            if (random.nextInt(100) < 5) {
                for (Entity entity : player.getNearbyEntities(1.5, 1.5, 1.5)) {
                    // The break limits the cue to the first qualifying entity, so a crowd still
                    // produces a single sound.
                    if (entity instanceof Cat || (entity instanceof Player && !entity.equals(player))) {
                        Location entityLoc = entity.getLocation();
                        player.getWorld().playSound(entityLoc, Sound.BLOCK_ANVIL_PLACE, 0.15f, 1.9f);
                        player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, entityLoc.getX(), entityLoc.getY() + 0.5, entityLoc.getZ(), 1, 0.1, 0.1, 0.1, 0);
                        break;
                    }
                }
            }
        }

        // Shown only after more than 2.5 blocks of fall distance, and never while gliding.
        if ((isElite(genome, VirusGenome.POT_LEVITATION) || isElite(genome, VirusGenome.SAFE_FALL_DISTANCE)) && player.getFallDistance() > 2.5f && !player.isGliding()) {
            player.getWorld().spawnParticle(Particle.END_ROD, loc.getX(), loc.getY() + 0.1, loc.getZ(), 1, 0.1, 0.05, 0.1, 0.005);
        }

        // Needs both a held totem and a stage above 0.2; at exactly 0.2 nothing renders.
        if (hasTotem && stageFactor > 0.2) {
            renderGenomeSpecificParticles(player, genome, random, loc);
        }
    }

    private void renderGenomeSpecificParticles(Player player, VirusGenome genome, ThreadLocalRandom random, Location feet) {
        double x = feet.getX();
        double y = feet.getY();
        double z = feet.getZ();
        // Approximate eye height above the feet, lower while sneaking, so head-level particles
        // follow the posture.
        double eyeY = y + (player.isSneaking() ? 1.27 : 1.62);

        // One roll is shared by every check below, so the thresholds nest. A roll of 12 passes
        // every eligible 15, 20 and 30 check at once, while 25 passes only the 30 ones, so effects
        // cluster instead of firing independently.
        int roll = random.nextInt(100);

        if (roll < 20 && isElite(genome, VirusGenome.SCALE)) {
            player.getWorld().spawnParticle(Particle.GUST, x, y + 1.0, z, 1, 0.3, 0.5, 0.3, 0);
        }
        if (roll < 15 && isElite(genome, VirusGenome.INTERACTION_RANGE)) {
            player.getWorld().spawnParticle(Particle.PORTAL, x, eyeY - 0.3, z, 1, 0.3, 0.2, 0.3, 0.01);
        }
        // Clouds also need upward velocity above 0.05, so they appear while rising and not while
        // standing.
        if (roll < 30 && (isElite(genome, VirusGenome.JUMP_STRENGTH) || isElite(genome, VirusGenome.POT_LEVITATION)) && player.getVelocity().getY() > 0.05) {
            player.getWorld().spawnParticle(Particle.CLOUD, x, y, z, 1, 0.1, 0.0, 0.1, 0.01);
        }
        if (roll < 15 && (isElite(genome, VirusGenome.ATTACK_DAMAGE) || isElite(genome, VirusGenome.POT_STRENGTH))) {
            player.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, x, eyeY + 0.4, z, 1, 0.1, 0.1, 0.1, 0);
        }
        if (roll < 20 && (isElite(genome, VirusGenome.ATTACK_SPEED) || isElite(genome, VirusGenome.POT_HASTE))) {
            player.getWorld().spawnParticle(Particle.CRIT, x, eyeY - 0.2, z, 1, 0.2, 0.2, 0.2, 0.04);
        }
        if (roll < 15 && (isElite(genome, VirusGenome.ATTACK_KNOCKBACK) || isElite(genome, VirusGenome.KNOCKBACK_RESISTANCE))) {
            player.getWorld().spawnParticle(Particle.EFFECT, x, y + 0.2, z, 1, 0.2, 0.1, 0.2, 0);
        }
        if (roll < 15 && (isElite(genome, VirusGenome.ARMOR) || isElite(genome, VirusGenome.POT_RESISTANCE))) {
            player.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, x, y + 0.8, z, 1, 0.2, 0.3, 0.2, 0);
        }
        if (roll < 20 && isElite(genome, VirusGenome.FALL_DAMAGE_MULTIPLIER)) {
            player.getWorld().spawnParticle(Particle.WHITE_ASH, x, y + 1.5, z, 1, 0.3, 0.3, 0.3, 0.01);
        }
        if (roll < 30 && (isElite(genome, VirusGenome.WATER_EFFICIENCY) || isElite(genome, VirusGenome.POT_LEVITATION))) {
            // Skipped when the block at the feet is water.
            if (feet.getBlock().getType() != Material.WATER) {
                player.getWorld().spawnParticle(Particle.BUBBLE, x, eyeY, z, 1, 0.1, 0.1, 0.1, 0.01);
            }
        }
        if (roll < 15 && isElite(genome, VirusGenome.OXYGEN_BONUS)) {
            player.getWorld().spawnParticle(Particle.GLOW, x, eyeY, z, 1, 0.2, 0.2, 0.2, 0.01);
        }
        if (roll < 20 && isElite(genome, VirusGenome.POT_RESISTANCE)) {
            player.getWorld().spawnParticle(Particle.ASH, x, y + 0.3, z, 1, 0.2, 0.2, 0.2, 0.01);
        }
        if (roll < 15 && isElite(genome, VirusGenome.POT_REGEN)) {
            player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, x, y + 0.5, z, 1, 0.2, 0.4, 0.2, 0);
        }
        // Any one of the three negative potion genes is enough.
        if (roll < 15 && (isElite(genome, VirusGenome.POT_SLOWNESS) || isElite(genome, VirusGenome.POT_WEAKNESS) || isElite(genome, VirusGenome.POT_HUNGER))) {
            player.getWorld().spawnParticle(Particle.MYCELIUM, x, y + 0.1, z, 1, 0.2, 0.1, 0.2, 0);
        }
    }

    public void executeCoughEffects(Player player, double stage) {
        Location eye = player.getEyeLocation();
        Location loc = player.getLocation();

        player.getWorld().spawnParticle(Particle.SNEEZE, eye.getX(), eye.getY(), eye.getZ(), 15, 0.3, 0.3, 0.3, 0.05);

        player.getWorld().playSound(loc, Sound.ENTITY_PANDA_SNEEZE, SoundCategory.PLAYERS, 0.6f, 0.6f);

        // The freeze is gated on an absolute stage of 5.0, while the cough itself happens at any
        // stage.
        if (stage >= 5.0) {
            // 40 plus 0 to 60 gives 40 to 100 freeze ticks.
            int freezeTicks = 40 + ThreadLocalRandom.current().nextInt(61);
            player.setFreezeTicks(freezeTicks);
            player.getWorld().playSound(loc, Sound.BLOCK_POWDER_SNOW_BREAK, 0.8f, 0.9f);
        }

        // Capture is attempted on every cough, after the visible and audible effects.
        cultivationManager.tryCaptureVirus(player);
        player.sendMessage("§cВы жестко покашляли...");
    }

    public void executeParanoiaEffects(Player player) {
        Location loc = player.getLocation();
        // The view direction includes pitch, so looking down places the sound above and behind the
        // player, not just behind.
        Vector direction = loc.getDirection().normalize();
        // Bukkit's Vector.multiply scales in place and returns the same object, so direction now
        // holds the offset as well.
        Vector behindOffset = direction.multiply(-7.5);

        double soundX = loc.getX() + behindOffset.getX();
        double soundY = loc.getY() + behindOffset.getY();
        double soundZ = loc.getZ() + behindOffset.getZ();

        ThreadLocalRandom random = ThreadLocalRandom.current();
        Sound randomSound = paranoiaSounds[random.nextInt(paranoiaSounds.length)];

        // Sent with player.playSound, so only this player hears it; the pitch varies from 0.9 up
        // to just under 1.1.
        player.playSound(new Location(player.getWorld(), soundX, soundY, soundZ),
                randomSound, 0.4f, 0.9f + (random.nextFloat() * 0.2f));
    }
}
