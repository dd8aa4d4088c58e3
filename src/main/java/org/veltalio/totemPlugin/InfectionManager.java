/*
 * Spreads the infection between online players on each call. A carrier qualifies with a stored
 * stage of at least 1.0 and a genome array of at least 25 entries. Each carrier rolls a chance
 * against every nearby survival or adventure player in the same world who has no stage. A
 * successful roll passes the carrier's genome to infectFromCarrier, which writes a mutated copy
 * and stage 1.0 into the target's persistent data and applies stage effects at once. TotemPlugin
 * calls processInfections once a second, so the chance applies per call rather than per contact.
 */
package org.veltalio.totemPlugin;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.veltalio.totemPlugin.genetics.VirusGenome;

public class InfectionManager {

    private final TotemPlugin plugin;
    /**
     * Squared distance avoids a square root; 9.0 is a 3-block radius. For example, a target 2
     * blocks east and 2 north is at 8.0 and qualifies.
     */
    private final double INFECTION_RADIUS_SQUARED = 9.0;
    /**
     * Rolled once per carrier-target pair per call. At one call a second, a pair that stays in
     * range for 20 seconds has about 1 - 0.95^20 ≈ 64% odds of spreading.
     */
    private final double INFECTION_CHANCE = 0.05;

    public InfectionManager(TotemPlugin plugin) {
        this.plugin = plugin;
    }

    public void processInfections(){
        for(Player carrier : Bukkit.getOnlinePlayers()) {
            if(carrier.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            PersistentDataContainer carrierPdc = carrier.getPersistentDataContainer();
            if(carrierPdc.has(plugin.getStageKey(), PersistentDataType.DOUBLE)) {
                double carrierStage = carrierPdc.getOrDefault(plugin.getStageKey(), PersistentDataType.DOUBLE, 0.0);
                // A stored stage below 1.0 does not spread.
                if(carrierStage < 1.0) {
                    continue;
                }

                int[] carrierGenomeData = carrierPdc.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
                if(carrierGenomeData == null || carrierGenomeData.length < 25) {
                    continue;
                }

                for(Player target : Bukkit.getOnlinePlayers()) {
                    if(target.equals(carrier) || target.getGameMode() == GameMode.SPECTATOR || target.getGameMode() == GameMode.CREATIVE) {
                        continue;
                    }
                    if(!target.getWorld().equals(carrier.getWorld())){
                        continue;
                    }
                    if(target.getLocation().distanceSquared(carrier.getLocation()) > INFECTION_RADIUS_SQUARED){
                        continue;
                    }
                    PersistentDataContainer targetPdc = target.getPersistentDataContainer();
                    // Anyone who already has a stage key is skipped, so this loop never replaces
                    // an existing genome.
                    if(targetPdc.has(plugin.getStageKey(), PersistentDataType.DOUBLE)){
                        continue;
                    }
                    if(Math.random() < INFECTION_CHANCE){
                        // Each successful roll builds its own VirusGenome from the carrier's
                        // array.
                        infectFromCarrier(target, new VirusGenome(carrierGenomeData));
                    }
                }
            }
        }
    }

    public void infectFromCarrier(Player target, VirusGenome parentGenome){
        // Modifiers and listed potions from any earlier state are cleared before the new genome is
        // written.
        plugin.resetPlayerModifiers(target);
        VirusGenome mutatedGenome = VirusGenome.generateMutated(parentGenome);

        PersistentDataContainer pdc = target.getPersistentDataContainer();
        pdc.set(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY, mutatedGenome.getData());
        pdc.set(plugin.getStageKey(), PersistentDataType.DOUBLE, 1.0);

        boolean hasTotem = plugin.hasTotemEquipped(target);
        // Effects are applied right away instead of waiting for the next timer run.
        plugin.handleStageEffects(target,1.0, System.currentTimeMillis(), hasTotem);
    }
}
