/*
 * Runs an infected Alex through server ticks and events and checks how the infection unfolds. It
 * covers stage growth while a totem is held, attribute modifiers and potions scaled by stage,
 * spread to nearby players, cough and paranoia timers, passive particles, and the stage raised by
 * a totem resurrection. Genome-dependent checks use the fixed STRAIN so that amounts are
 * predictable. Timers are read from the plugin's private maps by reflection and forced due by
 * writing 0 into them. Random spread and particles get long tick runs so that a miss is
 * vanishingly unlikely.
 */
package org.veltalio.totemPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class VirusCycleTest extends PluginTestBase {

    /** Expressed genes 0 to 24 of a known strain; the hidden half repeats them. */
    private static final int[] STRAIN = {140, 100, 20, 40, 200, 20, 100, 50, 400, 300, 60, 50, 200,
            2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 1, 1};

    /**
     * Puts STRAIN in both halves, so the hidden genes equal the expressed ones.
     */
    private static int[] strain() {
        int[] genome = new int[50];
        System.arraycopy(STRAIN, 0, genome, 0, 25);
        System.arraycopy(STRAIN, 0, genome, 25, 25);
        return genome;
    }

    /**
     * Gives null when the plugin has no modifier with that key on the attribute, which the removal
     * checks rely on.
     */
    private AttributeModifier modifier(Attribute attribute, String key) {
        return alex.getAttribute(attribute).getModifier(new NamespacedKey("totemplugin", key));
    }

    /**
     * Infects first because nbt set refuses uninfected players. It then replaces the random genome
     * with STRAIN before setting the stage.
     */
    private void infectAlex(double stage) {
        console("tpv infect Alex");
        setGenome(alex, strain());
        console("tpv nbt set mutation_stage Alex " + stage);
    }

    @Test
    void stageGrowsOnlyWhileATotemIsHeld() {
        console("tpv infect Alex");
        alex.getInventory().setItemInOffHand(new ItemStack(Material.TOTEM_OF_UNDYING));
        // Forty ticks are two seconds. At 1/3600 of a stage per second the stage reaches 1 +
        // 2/3600, so a totem held for an hour adds one stage.
        server.tick(40);
        assertEquals(1.0 + 2.0 / 3600.0, stage(alex), 1e-12);

        alex.getInventory().setItemInOffHand(null);
        server.tick(40);
        // Without the totem, the same two seconds add nothing.
        assertEquals(1.0 + 2.0 / 3600.0, stage(alex), 1e-12);
    }

    @Test
    void stageEffectsFollowTheTotemAndALowStageCures() {
        infectAlex(10.5);
        alex.getInventory().setItemInMainHand(new ItemStack(Material.TOTEM_OF_UNDYING));
        server.tick(20);
        // Maps stage 1 to 0 and stage 20 to 1. The stage is reread because the held totem has
        // already raised it slightly above 10.5, which gives a factor just over 0.5.
        double factor = (stage(alex) - 1.0) / 19.0;
        // With a factor of about 0.5, scale gains about 0.2 and the fall-damage multiplier loses
        // about 0.2.
        assertEquals(0.4 * factor, modifier(Attribute.SCALE, "v_scale").getAmount(), 1e-9);
        assertEquals(0.1 * 0.2 * factor, modifier(Attribute.MOVEMENT_SPEED, "v_speed").getAmount(), 1e-9);
        assertEquals(-0.4 * factor, modifier(Attribute.FALL_DAMAGE_MULTIPLIER, "v_fall_mult").getAmount(), 1e-9);
        assertEquals(3.0 * factor, modifier(Attribute.SAFE_FALL_DISTANCE, "v_safe_fall").getAmount(), 1e-9);
        assertEquals(1, alex.getPotionEffect(PotionEffectType.SPEED).amplifier());
        assertEquals(1, alex.getPotionEffect(PotionEffectType.HUNGER).amplifier());
        assertNotNull(alex.getPotionEffect(PotionEffectType.REGENERATION));
        assertNotNull(alex.getPotionEffect(PotionEffectType.NIGHT_VISION));
        // Darkness does not appear at this stage; it shows at stage 20 below.
        assertNull(alex.getPotionEffect(PotionEffectType.DARKNESS));

        // Dropping the totem removes scale, oxygen, speed and night vision. Safe-fall distance and
        // regeneration stay, so not every effect depends on the totem.
        alex.getInventory().setItemInMainHand(null);
        server.tick(20);
        assertNull(modifier(Attribute.SCALE, "v_scale"));
        assertNull(modifier(Attribute.OXYGEN_BONUS, "v_oxygen"));
        assertNull(alex.getPotionEffect(PotionEffectType.SPEED));
        assertNull(alex.getPotionEffect(PotionEffectType.NIGHT_VISION));
        assertNotNull(modifier(Attribute.SAFE_FALL_DISTANCE, "v_safe_fall"));
        assertNotNull(alex.getPotionEffect(PotionEffectType.REGENERATION));

        console("tpv nbt set mutation_stage Alex 20");
        alex.getInventory().setItemInMainHand(new ItemStack(Material.TOTEM_OF_UNDYING));
        server.tick(20);
        // Darkness lasts 300 ticks at amplifier 0, is not ambient and shows no particles.
        assertEquals(new PotionEffect(PotionEffectType.DARKNESS, 300, 0, false, false), alex.getPotionEffect(PotionEffectType.DARKNESS));
        // At stage 20 the factor is 1, so scale gets the full 0.4.
        assertEquals(0.4, modifier(Attribute.SCALE, "v_scale").getAmount(), 1e-9);

        // A stage below 1 cures Alex on the next tick, and even the effects that outlast the totem
        // are removed.
        console("tpv nbt set mutation_stage Alex 0.5");
        server.tick(20);
        assertNull(stage(alex));
        assertNull(modifier(Attribute.SAFE_FALL_DISTANCE, "v_safe_fall"));
        assertNull(alex.getPotionEffect(PotionEffectType.REGENERATION));
    }

    @Test
    void infectionSpreadsOnlyToSurvivalPlayersWithinThreeBlocksOfTheSameWorld() {
        // Creative and Spectator stand 1 block off the origin but are not in survival. Far is 4
        // blocks away, and Elsewhere is in a separate World object.
        Player creative = server.join("Creative", new Location(world, 0, 64, 1));
        creative.setGameMode(GameMode.CREATIVE);
        Player spectator = server.join("Spectator", new Location(world, 0, 64, -1));
        spectator.setGameMode(GameMode.SPECTATOR);
        Player far = server.join("Far", new Location(world, -4, 64, 0));
        Player elsewhere = server.join("Elsewhere", new Location(new World("world_nether"), 0, 64, 0));
        console("tpv infect Alex");

        // At 5% a second, 600 seconds leave Bob uninfected with a chance of about 4e-14.
        server.tick(600 * 20);

        assertEquals(1.0, stage(bob));
        assertNull(stage(creative));
        assertNull(stage(spectator));
        assertNull(stage(far));
        assertNull(stage(elsewhere));
    }

    @SuppressWarnings("unchecked")
    private Map<UUID, Long> timers(String field) throws ReflectiveOperationException {
        Field timers = TotemPlugin.class.getDeclaredField(field);
        timers.setAccessible(true);
        return (Map<UUID, Long>) timers.get(plugin);
    }

    @Test
    void coughAndParanoiaTimersFireWhenDueAndRearm() throws ReflectiveOperationException {
        infectAlex(20);
        // Taken before the tick, so each delay below also includes the time the tick itself takes;
        // the extra 1000 ms on each upper bound allows for it.
        long start = System.currentTimeMillis();
        server.tick(20);
        Map<UUID, Long> cough = timers("nextCoughTime");
        Map<UUID, Long> paranoia = timers("nextParanoiaTime");
        long coughDelay = cough.get(alex.getUniqueId()) - start;
        long paranoiaDelay = paranoia.get(alex.getUniqueId()) - start;
        // Cough is armed 2 to 10 minutes ahead and paranoia 1 to 3 minutes ahead, and neither
        // fires on the tick that arms it.
        assertTrue(coughDelay >= 120000 && coughDelay < 600000 + 1000, "cough in " + coughDelay);
        assertTrue(paranoiaDelay >= 60000 && paranoiaDelay < 180000 + 1000, "paranoia in " + paranoiaDelay);
        assertFalse(alex.getMessages().contains("§cВы жестко покашляли..."));

        // Writing 0 makes both timers due on the next tick.
        cough.put(alex.getUniqueId(), 0L);
        paranoia.put(alex.getUniqueId(), 0L);
        server.tick(20);
        assertTrue(alex.getMessages().contains("§cВы жестко покашляли..."));
        assertEquals(1, count("sound ENTITY_PANDA_SNEEZE at world"));
        // Exactly one sound is sent to Alex alone, the paranoia sound; the sneeze plays at a
        // location instead.
        assertEquals(1, server.getOutput().stream().filter(line -> line.matches("sound \\w+ for Alex at .*")).count());
        // Both timers are armed again, each at least its minimum delay after start.
        assertTrue(cough.get(alex.getUniqueId()) >= start + 120000);
        assertTrue(paranoia.get(alex.getUniqueId()) >= start + 60000);

        // Lowering the stage to 19 removes Alex's paranoia entry on the next tick.
        console("tpv nbt set mutation_stage Alex 19");
        server.tick(20);
        assertFalse(paranoia.containsKey(alex.getUniqueId()));
    }

    @Test
    void passiveParticlesFollowTheGenomeAndThePlayersState() {
        infectAlex(10.5);
        alex.getInventory().setItemInMainHand(new ItemStack(Material.TOTEM_OF_UNDYING));
        alex.setSprinting(true);
        alex.setFallDistance(3f);
        server.tick(20);
        // One END_ROD particle, 0.1 above Alex's feet, appears within the first second.
        assertEquals(1, count("particle END_ROD x1 at world 0.00 64.10 0.00"));

        // A 15% and a 30% chance a second: 200 seconds miss them with a chance below 1e-14.
        server.tick(200 * 20);
        assertTrue(count("particle ELECTRIC_SPARK x2 at world") > 0);
        assertTrue(count("particle BUBBLE x1 at world") > 0);

        // Gliding suppresses the END_ROD particle: its count stays the same over another second.
        alex.setGliding(true);
        long endRods = count("particle END_ROD");
        server.tick(20);
        assertEquals(endRods, count("particle END_ROD"));
    }

    @Test
    void totemResurrectRaisesTheStageAndLevitatesFromStageFive() {
        // At stage 5 a resurrection adds one stage and applies levitation for 40 ticks at
        // amplifier 4, without particles.
        infectAlex(5);
        server.getPluginManager().callEvent(new EntityResurrectEvent(alex));
        assertEquals(6.0, stage(alex));
        assertEquals(new PotionEffect(PotionEffectType.LEVITATION, 40, 4, false, false), alex.getPotionEffect(PotionEffectType.LEVITATION));

        // A cancelled resurrection, an uninfected Bob and a non-player Cat all leave the stages as
        // they were.
        EntityResurrectEvent cancelled = new EntityResurrectEvent(alex);
        cancelled.setCancelled(true);
        server.getPluginManager().callEvent(cancelled);
        server.getPluginManager().callEvent(new EntityResurrectEvent(bob));
        server.getPluginManager().callEvent(new EntityResurrectEvent(new Cat(new Location(world, 2, 64, 0))));
        assertEquals(6.0, stage(alex));
        assertNull(stage(bob));

        // Removed first, so the later null proves that no new levitation was applied.
        alex.removePotionEffect(PotionEffectType.LEVITATION);
        // 4.5 rises to 5.5 without levitation, so the stage-5 check uses the stage from before the
        // increase.
        console("tpv nbt set mutation_stage Alex 4.5");
        server.getPluginManager().callEvent(new EntityResurrectEvent(alex));
        assertEquals(5.5, stage(alex));
        assertNull(alex.getPotionEffect(PotionEffectType.LEVITATION));
    }
}
