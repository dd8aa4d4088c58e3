/*
 * Picks cosmetic particles and sounds for an infected player from their virus genome, and plays
 * the coughing and paranoia-echo effects. Passive effects check genes against the fixed thresholds
 * in isElite; speed, falling and stage effects show for any caller, while gene-specific particles
 * also need the totem flag and a stage factor above 0.2. Coughing also passes the player to the
 * cultivation manager's capture attempt. Between calls the class keeps only its fixed sound table
 * and two references.
 */
package org.veltalio.totemPlugin;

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
import org.veltalio.totemPlugin.genetics.VirusGenome;

/**
 * Логика проигрывания звуков и частиц, зависящих от генома вируса.
 */
public final class VirusEffectsManager {
    private final TotemPlugin plugin;
    /**
     * Used only by executeCoughEffects.
     */
    private final VirusCultivationManager cultivationManager;
    
    /**
     * Pool for the paranoia echo; one entry is chosen at random each time.
     */
    private final Sound[] paranoiaSounds = {
        Sound.ENTITY_CREEPER_PRIMED,
        Sound.ENTITY_PLAYER_SMALL_FALL,
        Sound.BLOCK_WOOD_BREAK,
        Sound.ENTITY_ARROW_SHOOT,
        Sound.BLOCK_GRAVEL_BREAK,
        Sound.ENTITY_ZOMBIE_AMBIENT
    };

    public VirusEffectsManager(TotemPlugin plugin, VirusCultivationManager cultivationManager) {
        this.plugin = plugin;
        this.cultivationManager = cultivationManager;
    }

    /**
     * A gene counts as elite when its value reaches that gene's threshold. For example, ARMOR 799
     * is not elite but 800 is; genes not listed need only a value above zero.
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
            default -> value > 0;    // Остальные гены — любой ненулевой уровень
        };
    }

    /**
     * Пассивные эффекты генома.
     */
    public void processPassiveEffects(Player player, VirusGenome genome, double stageFactor, boolean hasTotem) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Location loc = player.getLocation();
        
        if (stageFactor >= 1.0) {
            // Only when the stage factor is at least 1.0, each call has a 1 in 500,000 chance of
            // sending a rare chat message with a chime.
            if (random.nextInt(500_000) == 7) { 
                player.sendMessage("§dМеня держат в заложниках, помогите \n            (c) anon_dev");
                player.playSound(loc, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.5f, 0.5f);
            }
        }

        if (isElite(genome, VirusGenome.MOVEMENT_SPEED) || isElite(genome, VirusGenome.POT_SPEED)) {
            // While sprinting, each call has a 15% chance of sparks at the feet.
            if (player.isSprinting() && random.nextInt(100) < 15) {
                player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, loc.getX(), loc.getY() + 0.1, loc.getZ(), 2, 0.2, 0.1, 0.2, 0.01);
            }
            // With a 5% chance, only the first cat or other player within 1.5 blocks gets a faint
            // anvil sound and a spark; the break stops after one.
            if (random.nextInt(100) < 5) { 
                for (Entity entity : player.getNearbyEntities(1.5, 1.5, 1.5)) {
                    if (entity instanceof Cat || (entity instanceof Player && !entity.equals(player))) {
                        Location entityLoc = entity.getLocation();
                        player.getWorld().playSound(entityLoc, Sound.BLOCK_ANVIL_PLACE, 0.15f, 1.9f);
                        player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, entityLoc.getX(), entityLoc.getY() + 0.5, entityLoc.getZ(), 1, 0.1, 0.1, 0.1, 0.0);
                        break;
                    }
                }
            }
        }

        if (isElite(genome, VirusGenome.POT_LEVITATION) || isElite(genome, VirusGenome.SAFE_FALL_DISTANCE)) {
            // Falling more than 2.5 blocks without an elytra glide leaves a single end-rod
            // particle trail.
            if (player.getFallDistance() > 2.5f && !player.isGliding()) {
                player.getWorld().spawnParticle(Particle.END_ROD, loc.getX(), loc.getY() + 0.1, loc.getZ(), 1, 0.1, 0.05, 0.1, 0.005);
            }
        }

        if (hasTotem && stageFactor > 0.2) {
            renderGenomeSpecificParticles(player, genome, random, loc);
        }
    }

    private void renderGenomeSpecificParticles(Player player, VirusGenome genome, ThreadLocalRandom random, Location feet) {
        double x = feet.getX(), y = feet.getY(), z = feet.getZ();
        // Eye height is 1.27 while sneaking and 1.62 otherwise, added to the feet Y.
        double eyeY = y + (player.isSneaking() ? 1.27 : 1.62);

        // Один бросок на все частицы этого тика
        int roll = random.nextInt(100);

        // The checks share one roll, so they come together. With roll 10 every elite gene shows
        // its particle; with roll 25 only the checks with a 30 limit can pass.
        if (roll < 20 && isElite(genome, VirusGenome.SCALE)) player.getWorld().spawnParticle(Particle.GUST, x, y + 1.0, z, 1, 0.3, 0.5, 0.3, 0.0);
        if (roll < 15 && isElite(genome, VirusGenome.INTERACTION_RANGE)) player.getWorld().spawnParticle(Particle.PORTAL, x, eyeY - 0.3, z, 1, 0.3, 0.2, 0.3, 0.01);
        // Cloud particles appear only while moving upward faster than 0.05 blocks per tick.
        if (roll < 30 && (isElite(genome, VirusGenome.JUMP_STRENGTH) || isElite(genome, VirusGenome.POT_LEVITATION)) && player.getVelocity().getY() > 0.05) player.getWorld().spawnParticle(Particle.CLOUD, x, y, z, 1, 0.1, 0.0, 0.1, 0.01);
        if (roll < 15 && (isElite(genome, VirusGenome.ATTACK_DAMAGE) || isElite(genome, VirusGenome.POT_STRENGTH))) player.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, x, eyeY + 0.4, z, 1, 0.1, 0.1, 0.1, 0.0);
        if (roll < 20 && (isElite(genome, VirusGenome.ATTACK_SPEED) || isElite(genome, VirusGenome.POT_HASTE))) player.getWorld().spawnParticle(Particle.CRIT, x, eyeY - 0.2, z, 1, 0.2, 0.2, 0.2, 0.04);
        if (roll < 15 && (isElite(genome, VirusGenome.ATTACK_KNOCKBACK) || isElite(genome, VirusGenome.KNOCKBACK_RESISTANCE))) player.getWorld().spawnParticle(Particle.EFFECT, x, y + 0.2, z, 1, 0.2, 0.1, 0.2, 0.0);
        if (roll < 15 && (isElite(genome, VirusGenome.ARMOR) || isElite(genome, VirusGenome.POT_RESISTANCE))) player.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, x, y + 0.8, z, 1, 0.2, 0.3, 0.2, 0.0);
        if (roll < 20 && isElite(genome, VirusGenome.FALL_DAMAGE_MULTIPLIER)) player.getWorld().spawnParticle(Particle.WHITE_ASH, x, y + 1.5, z, 1, 0.3, 0.3, 0.3, 0.01);
        // Bubbles show at eye level only while the feet block is not water.
        if (roll < 30 && (isElite(genome, VirusGenome.WATER_EFFICIENCY) || isElite(genome, VirusGenome.POT_LEVITATION)) && feet.getBlock().getType() != Material.WATER) player.getWorld().spawnParticle(Particle.BUBBLE, x, eyeY, z, 1, 0.1, 0.1, 0.1, 0.01);
        if (roll < 15 && isElite(genome, VirusGenome.OXYGEN_BONUS)) player.getWorld().spawnParticle(Particle.GLOW, x, eyeY, z, 1, 0.2, 0.2, 0.2, 0.01);
        if (roll < 20 && isElite(genome, VirusGenome.POT_RESISTANCE)) player.getWorld().spawnParticle(Particle.ASH, x, y + 0.3, z, 1, 0.2, 0.2, 0.2, 0.01);
        if (roll < 15 && isElite(genome, VirusGenome.POT_REGEN)) player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, x, y + 0.5, z, 1, 0.2, 0.4, 0.2, 0.0);
        if (roll < 15 && (isElite(genome, VirusGenome.POT_SLOWNESS) || isElite(genome, VirusGenome.POT_WEAKNESS) || isElite(genome, VirusGenome.POT_HUNGER))) player.getWorld().spawnParticle(Particle.MYCELIUM, x, y + 0.1, z, 1, 0.2, 0.1, 0.2, 0.0);
    }

    /**
     * Эффекты кашля.
     */
    public void executeCoughEffects(Player player, double stage) {
        Location eye = player.getEyeLocation();
        Location loc = player.getLocation();
        
        // 1. Брызги (Sneeze партиклы)
        player.getWorld().spawnParticle(Particle.SNEEZE, eye.getX(), eye.getY(), eye.getZ(), 15, 0.3, 0.3, 0.3, 0.05);
        
        // 2. Звук чихания, слышный всем поблизости
        player.getWorld().playSound(loc, Sound.ENTITY_PANDA_SNEEZE, SoundCategory.PLAYERS, 0.6f, 0.6f);

        // 3. На поздних стадиях — озноб (замерзание)
        if (stage >= 5.0) {
            // 40 plus 0 to 60 gives 40 to 100 freeze ticks.
            int freezeTicks = 40 + ThreadLocalRandom.current().nextInt(61); // 2-5 сек
            player.setFreezeTicks(freezeTicks);
            player.getWorld().playSound(loc, Sound.BLOCK_POWDER_SNOW_BREAK, 0.8f, 0.9f);
        }
        
        // Each cough is a chance for the cultivation manager to capture the virus from this
        // player.
        cultivationManager.tryCaptureVirus(player);

        player.sendMessage("§cВы жестко покашляли...");
    }

    /**
     * Эффекты параноидального эха.
     */
    public void executeParanoiaEffects(Player player) {
        Location loc = player.getLocation();
        // Normalising makes the offset below exactly 7.5 blocks long, whatever the view direction.
        Vector direction = loc.getDirection().normalize();
        
        // Точка ровно позади игрока на расстоянии 7.5 блоков
        Vector behindOffset = direction.multiply(-7.5);
        
        // The offset includes the vertical part of the view. A player looking straight down hears
        // the sound 7.5 blocks above them.
        double soundX = loc.getX() + behindOffset.getX();
        double soundY = loc.getY() + behindOffset.getY();
        double soundZ = loc.getZ() + behindOffset.getZ();
        
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Sound randomSound = paranoiaSounds[random.nextInt(paranoiaSounds.length)];
            
        // Случайный звук, слышный только этому игроку, из точки позади него
        player.playSound(new Location(player.getWorld(), soundX, soundY, soundZ), randomSound, 0.4f, 0.9f + random.nextFloat() * 0.2f);
    }
}
