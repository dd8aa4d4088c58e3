/*
 * Plugin entry point that stores each player's virus state in persistent data, as a genome integer
 * array and a stage double, and turns that state into effects. onEnable creates the keys and
 * managers, registers listeners and the /tpv command, then schedules processVirusLogic. Each run
 * of processVirusLogic spreads infections, raises the stage of every infected player holding a
 * totem, and calls handleStageEffects. handleStageEffects is the path shared by the timer, new
 * infections and cures: it maps the stage to a factor from 0 to 1 that scales attribute modifiers
 * and potions, and drives cough and paranoia from per-UUID timestamp maps. Each totem resurrection
 * adds one full stage.
 */
package org.veltalio.totemPlugin;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.veltalio.totemPlugin.command.TpvCommand;
import org.veltalio.totemPlugin.effects.VirusEffectsManager;
import org.veltalio.totemPlugin.genetics.VirusGenome;

public final class TotemPlugin extends JavaPlugin implements Listener {

    private NamespacedKey mutationKey;
    private NamespacedKey stageKey;

    /**
     * Gives the plugin's modifier on each attribute a fixed key, so it can be found, replaced or
     * removed without touching modifiers from other sources. initAttributeKeys fills it.
     */
    private final Map<Attribute, NamespacedKey> attributeKeys = new HashMap<>();
    /**
     * Per-player millisecond times for the next cough. They live only in memory, so after a
     * restart the first run schedules them again.
     */
    private final Map<UUID, Long> nextCoughTime = new HashMap<>();
    private final Map<UUID, Long> nextParanoiaTime = new HashMap<>();
    private final Random random = new Random();

    private VirusEffectsManager effectsManager;
    private InfectionManager infectionManager;
    private VirusCultivationManager cultivationManager;
    private VirusCureManager cureManager;

    @Override
    public void onEnable() {
        // Every read and write of virus state goes through these keys, so they are set before any
        // manager or the timer can use them.
        mutationKey = new NamespacedKey(this, "mutation");
        stageKey = new NamespacedKey(this, "mutation_stage");

        this.infectionManager = new InfectionManager(this);
        this.cultivationManager = new VirusCultivationManager(this);
        this.effectsManager = new VirusEffectsManager(this, cultivationManager);
        this.cureManager = new VirusCureManager(this);

        getServer().getPluginManager().registerEvents(cureManager, this);
        getServer().getPluginManager().registerEvents(cultivationManager, this);
        initAttributeKeys();

        registerCommandViaMap();
        getServer().getPluginManager().registerEvents(this, this);

        // A 20-tick delay and period gives one run per second at the normal 20 ticks per second;
        // the stage growth in processVirusLogic is sized for that rate.
        Bukkit.getScheduler().runTaskTimer(this, this::processVirusLogic, 20L, 20L);
    }

    private void initAttributeKeys() {
        attributeKeys.put(Attribute.SCALE, new NamespacedKey(this, "v_scale"));
        attributeKeys.put(Attribute.ENTITY_INTERACTION_RANGE, new NamespacedKey(this, "v_range"));
        attributeKeys.put(Attribute.MOVEMENT_SPEED, new NamespacedKey(this, "v_speed"));
        attributeKeys.put(Attribute.JUMP_STRENGTH, new NamespacedKey(this, "v_jump"));
        attributeKeys.put(Attribute.ATTACK_DAMAGE, new NamespacedKey(this, "v_damage"));
        attributeKeys.put(Attribute.ATTACK_SPEED, new NamespacedKey(this, "v_atk_speed"));
        attributeKeys.put(Attribute.ATTACK_KNOCKBACK, new NamespacedKey(this, "v_knockback"));
        attributeKeys.put(Attribute.KNOCKBACK_RESISTANCE, new NamespacedKey(this, "v_kb_res"));
        attributeKeys.put(Attribute.ARMOR, new NamespacedKey(this, "v_armor"));
        attributeKeys.put(Attribute.SAFE_FALL_DISTANCE, new NamespacedKey(this, "v_safe_fall"));
        attributeKeys.put(Attribute.FALL_DAMAGE_MULTIPLIER, new NamespacedKey(this, "v_fall_mult"));
        attributeKeys.put(Attribute.WATER_MOVEMENT_EFFICIENCY, new NamespacedKey(this, "v_water_eff"));
        attributeKeys.put(Attribute.OXYGEN_BONUS, new NamespacedKey(this, "v_oxygen"));
    }

    /**
     * Reads the server's commandMap field by reflection and registers TpvCommand under the
     * totemplugin prefix. If the field is missing or of the wrong type, the error is logged and
     * the plugin runs on without the command.
     */
    private void registerCommandViaMap() {
        try {
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            CommandMap commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());
            commandMap.register("totemplugin", new TpvCommand(this));
        } catch (Exception e) {
            getLogger().severe("Не удалось зарегистрировать команду /tpv: " + e.getMessage());
        }
    }

    public VirusCultivationManager getCultivationManager() { return cultivationManager; }
    public InfectionManager getInfectionManager() { return infectionManager; }

    private void processVirusLogic(){
        long currentTime = System.currentTimeMillis();
        // Spread runs before the per-player loop, so a player infected in this call is handled
        // again by the loop below at stage 1.0.
        infectionManager.processInfections();

        for(Player player: Bukkit.getOnlinePlayers()) {
            PersistentDataContainer pdc = player.getPersistentDataContainer();

            // Infection is marked by the stage key, not the genome.
            if(!pdc.has(stageKey, PersistentDataType.DOUBLE)){
                continue;
            }
            double currentStage = pdc.getOrDefault(stageKey, PersistentDataType.DOUBLE,0.0);
            boolean hasTotem = hasTotemEquipped(player);

            // The stage grows only while a totem is held, by 1/3600 per run, so one hour of
            // holding adds 1.0, for example from 1.0 to 2.0. Without a totem it stays where it is.
            if(hasTotem) {
                currentStage += (1.0 / 60.0 / 60.0);
                pdc.set(stageKey, PersistentDataType.DOUBLE, currentStage);
            }
            handleStageEffects(player, currentStage, currentTime, hasTotem);
        }
    }

    public boolean hasTotemEquipped(Player player){
        return player.getInventory().getItemInMainHand().getType() == Material.TOTEM_OF_UNDYING ||
                player.getInventory().getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING;
    }

    /**
     * Below stage 1.0 the player is cured. Otherwise a stored genome is required; the method
     * computes stageFactor, runs passive effects and the cough and paranoia timers, and applies
     * safe fall and regeneration, which do not depend on a totem. The full attribute and potion
     * set is applied only while a totem is held; otherwise those active modifiers are stripped.
     */
    public void handleStageEffects(Player player, double stage, long currentTime, boolean hasTotem){
        UUID uuid = player.getUniqueId();

        if(stage < 1.0) {
            curePlayer(player);
            return;
        }
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        int[] genomeData = pdc.get(mutationKey, PersistentDataType.INTEGER_ARRAY);
        // A stage without a genome applies nothing and leaves existing modifiers in place.
        if(genomeData == null) {
            return;
        }
        VirusGenome genome = new VirusGenome(genomeData);
        // Maps stages 1 through 20 linearly onto 0 through 1 and caps above that: stage 1 gives 0,
        // stage 10.5 gives 0.5, and stage 25 gives 1.
        double stageFactor = Math.min(1.0, (stage - 1.0)/19.0);

        effectsManager.processPassiveEffects(player, genome, stageFactor, hasTotem);

        // The first run for a player only schedules the cough, so new infections don't cough at
        // once. Later runs fire the cough once the stored time has passed, then reschedule it.
        if(!nextCoughTime.containsKey(uuid)){
            resetCoughTimer(uuid, currentTime);
        }
        else if(currentTime >= nextCoughTime.get(uuid)){
            effectsManager.executeCoughEffects(player, stage);
            resetCoughTimer(uuid,currentTime);
        }

        // Paranoia starts only at stage 20. Dropping below 20 deletes the timer, so reaching 20
        // again starts a fresh delay.
        if(stage >= 20.0){
            if(!nextParanoiaTime.containsKey(uuid)){
                resetParanoiaTimer(uuid, currentTime);
            }
            else if(currentTime >= nextParanoiaTime.get(uuid)){
                effectsManager.executeParanoiaEffects(player);
                resetParanoiaTimer(uuid, currentTime);
            }
        }
        else {
            nextParanoiaTime.remove(uuid);
        }
        // Safe fall and the stage-5 regeneration are applied before the totem check.
        // resetActiveModifiers skips the safe fall key, so both survive the early return below.
        updateAttributeModifier(player, Attribute.SAFE_FALL_DISTANCE, genome.interpolateDirect(VirusGenome.SAFE_FALL_DISTANCE, stageFactor));
        if(stage >= 5.0){
            applyPotion(player,genome.createPotion(PotionEffectType.REGENERATION, VirusGenome.POT_REGEN, stageFactor));
        }
        if(!hasTotem){
            resetActiveModifiers(player);
            return;
        }

        updateAttributeModifier(player, Attribute.SCALE, genome.interpolate(VirusGenome.SCALE, 1.0, stageFactor));
        updateAttributeModifier(player, Attribute.ENTITY_INTERACTION_RANGE, genome.interpolateDirect(VirusGenome.INTERACTION_RANGE, stageFactor));
        updateAttributeModifier(player, Attribute.MOVEMENT_SPEED, genome.interpolatePercent(VirusGenome.MOVEMENT_SPEED, 0.1, stageFactor));
        updateAttributeModifier(player, Attribute.JUMP_STRENGTH, genome.interpolatePercent(VirusGenome.JUMP_STRENGTH, 0.42, stageFactor));
        updateAttributeModifier(player, Attribute.ATTACK_DAMAGE, genome.interpolateDirect(VirusGenome.ATTACK_DAMAGE, stageFactor));
        updateAttributeModifier(player, Attribute.ATTACK_SPEED, genome.interpolatePercent(VirusGenome.ATTACK_SPEED, 4.0, stageFactor));
        updateAttributeModifier(player, Attribute.ATTACK_KNOCKBACK, genome.interpolateDirect(VirusGenome.ATTACK_KNOCKBACK, stageFactor));
        updateAttributeModifier(player, Attribute.KNOCKBACK_RESISTANCE, genome.interpolateDirect(VirusGenome.KNOCKBACK_RESISTANCE, stageFactor));
        updateAttributeModifier(player, Attribute.ARMOR, genome.interpolateDirect(VirusGenome.ARMOR, stageFactor));
        updateAttributeModifier(player, Attribute.FALL_DAMAGE_MULTIPLIER, genome.interpolate(VirusGenome.FALL_DAMAGE_MULTIPLIER, 1.0, stageFactor));
        updateAttributeModifier(player, Attribute.WATER_MOVEMENT_EFFICIENCY, genome.interpolateDirect(VirusGenome.WATER_EFFICIENCY, stageFactor));
        updateAttributeModifier(player, Attribute.OXYGEN_BONUS, genome.interpolateDirect(VirusGenome.OXYGEN_BONUS, stageFactor));

        applyPotion(player, genome.createPotion(PotionEffectType.SPEED, VirusGenome.POT_SPEED, stageFactor));
        applyPotion(player, genome.createPotion(PotionEffectType.HASTE, VirusGenome.POT_HASTE, stageFactor));
        applyPotion(player, genome.createPotion(PotionEffectType.STRENGTH, VirusGenome.POT_STRENGTH, stageFactor));
        applyPotion(player, genome.createPotion(PotionEffectType.RESISTANCE, VirusGenome.POT_RESISTANCE, stageFactor));

        applyPotion(player, genome.createPotion(PotionEffectType.SLOWNESS, VirusGenome.POT_SLOWNESS, stageFactor));
        applyPotion(player, genome.createPotion(PotionEffectType.MINING_FATIGUE, VirusGenome.POT_MINING_FATIGUE, stageFactor));
        applyPotion(player, genome.createPotion(PotionEffectType.WEAKNESS, VirusGenome.POT_WEAKNESS, stageFactor));
        applyPotion(player, genome.createPotion(PotionEffectType.HUNGER, VirusGenome.POT_HUNGER, stageFactor));

        // Fixed amplifier 0 for 300 ticks, refreshed every run while the gene value is positive,
        // so the effect does not lapse between runs.
        if(genome.get(VirusGenome.POT_NIGHT_VISION) > 0){
            player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 300, 0, false, false));
        }
        if(stage >= 20.0 && genome.get(VirusGenome.POT_DARKNESS) > 0){
            player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 300, 0, false, false));
        }
    }

    /**
     * Gives a random genome. An already infected player keeps their stage and only gets a new
     * genome; an uninfected player starts at 1.0.
     */
    public void infectPlayer(Player player) {
        resetPlayerModifiers(player);

        PersistentDataContainer pdc = player.getPersistentDataContainer();

        VirusGenome newGenome = VirusGenome.generateRandom();
        pdc.set(mutationKey, PersistentDataType.INTEGER_ARRAY, newGenome.getData());

        if(!pdc.has(stageKey, PersistentDataType.DOUBLE)){
            pdc.set(stageKey, PersistentDataType.DOUBLE, 1.0);
        }

        boolean hasTotem = hasTotemEquipped(player);
        // Reads back either the 1.0 just written or the stage that was already stored.
        handleStageEffects(player, pdc.get(stageKey, PersistentDataType.DOUBLE),System.currentTimeMillis(),hasTotem);
    }

    /**
     * Removing both keys makes processVirusLogic skip the player from the next run on. The timers,
     * freeze ticks, keyed modifiers and listed potions are cleared too.
     */
    public void curePlayer(Player player){
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        pdc.remove(mutationKey);
        pdc.remove(stageKey);

        UUID uuid = player.getUniqueId();
        nextCoughTime.remove(uuid);
        nextParanoiaTime.remove(uuid);

        player.setFreezeTicks(0);
        resetPlayerModifiers(player);
    }

    /**
     * Forces a cough now, then infects every player in the same world within 3 blocks who is not a
     * spectator and has no stage. There is no chance roll and creative players are not excluded,
     * unlike processInfections, and targets' modifiers are not reset first, unlike
     * infectFromCarrier. Each target gets its own mutated copy.
     */
    public void executeCough(Player player){
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        // An uninfected player coughs with stage 0.0, then the null genome check returns before
        // any spread.
        double stage = pdc.getOrDefault(stageKey, PersistentDataType.DOUBLE, 0.0);

        effectsManager.executeCoughEffects(player,stage);
        int[] carrierGenomeData = pdc.get(mutationKey, PersistentDataType.INTEGER_ARRAY);
        if(carrierGenomeData == null) {
            return;
        }

        double radiusSquared = 9.0;
        for(Player target : player.getWorld().getPlayers()) {
            if(target.equals(player)){
                continue;
            }
            if(target.getGameMode() == GameMode.SPECTATOR){
                continue;
            }
            if(target.getPersistentDataContainer().has(stageKey, PersistentDataType.DOUBLE)){
                continue;
            }
            if(target.getLocation().distanceSquared(player.getLocation()) <= radiusSquared){
                VirusGenome mutatedGenome = VirusGenome.generateMutated(new VirusGenome(carrierGenomeData));
                PersistentDataContainer targetPdc = target.getPersistentDataContainer();
                targetPdc.set(mutationKey, PersistentDataType.INTEGER_ARRAY, mutatedGenome.getData());
                targetPdc.set(stageKey, PersistentDataType.DOUBLE, 1.0);
                handleStageEffects(target, 1.0, System.currentTimeMillis(),hasTotemEquipped(target));
            }
        }
    }

    public void executeParanoia(Player player){
        effectsManager.executeParanoiaEffects(player);
    }

    private void applyPotion(Player player, PotionEffect effect){
        // createPotion results may be null; those are skipped.
        if(effect != null){
            player.addPotionEffect(effect);
        }
    }

    /**
     * Keeps one modifier per attribute under its key. An existing one within 0.001 of the new
     * value is left alone; otherwise it is removed and re-added unless the new value is near zero.
     * For example, 0.25 to 0.2503 changes nothing, and 0.25 to 0.0005 only removes it.
     */
    private void updateAttributeModifier(Player player, Attribute attr, double value){
        AttributeInstance instance = player.getAttribute(attr);
        if(instance == null) {
            return;
        }
        NamespacedKey key = attributeKeys.get(attr);
        AttributeModifier existing = instance.getModifier(key);
        if(existing != null){
            if(Math.abs(existing.getAmount() - value) < 0.001) {
                return;
            }
            instance.removeModifier(existing);
        }
        if(Math.abs(value) > 0.001){
            instance.addModifier(new AttributeModifier(key,value, AttributeModifier.Operation.ADD_NUMBER));
        }
    }

    /**
     * Removes every keyed modifier, safe fall included, and the eleven potion types in
     * clearAllPotionEffects, whatever their source.
     */
    public void resetPlayerModifiers(Player player) {
        for(Map.Entry<Attribute, NamespacedKey> entry: attributeKeys.entrySet()) {
            AttributeInstance instance = player.getAttribute(entry.getKey());
            if(instance != null && instance.getModifier(entry.getValue()) != null){
                instance.removeModifier(entry.getValue());
            }
        }
        clearAllPotionEffects(player);
    }

    /**
     * Runs when an infected player holds no totem. Safe fall and regeneration are left alone
     * because handleStageEffects applies them without a totem.
     */
    private void resetActiveModifiers(Player player){
        for(Map.Entry<Attribute, NamespacedKey> entry : attributeKeys.entrySet()){
            if(entry.getKey() == Attribute.SAFE_FALL_DISTANCE){
                continue;
            }
            AttributeInstance instance = player.getAttribute(entry.getKey());
            if(instance != null && instance.getModifier(entry.getValue()) != null){
                instance.removeModifier(entry.getValue());
            }
        }
        player.removePotionEffect(PotionEffectType.SPEED);
        player.removePotionEffect(PotionEffectType.HASTE);
        player.removePotionEffect(PotionEffectType.STRENGTH);
        player.removePotionEffect(PotionEffectType.RESISTANCE);
        player.removePotionEffect(PotionEffectType.NIGHT_VISION);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
        player.removePotionEffect(PotionEffectType.WEAKNESS);
        player.removePotionEffect(PotionEffectType.DARKNESS);
        player.removePotionEffect(PotionEffectType.HUNGER);
    }

    private void clearAllPotionEffects(Player player){
        player.removePotionEffect(PotionEffectType.SPEED);
        player.removePotionEffect(PotionEffectType.HASTE);
        player.removePotionEffect(PotionEffectType.STRENGTH);
        player.removePotionEffect(PotionEffectType.RESISTANCE);
        player.removePotionEffect(PotionEffectType.NIGHT_VISION);
        player.removePotionEffect(PotionEffectType.REGENERATION);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
        player.removePotionEffect(PotionEffectType.WEAKNESS);
        player.removePotionEffect(PotionEffectType.DARKNESS);
        player.removePotionEffect(PotionEffectType.HUNGER);
    }

    private void resetCoughTimer(UUID uuid, long currentTime) {
        // The next cough falls 2 to 10 minutes out: 120000 ms plus 0 to 479999 ms.
        long randomDelay = 120000 + random.nextInt(480000);
        nextCoughTime.put(uuid, currentTime + randomDelay);
    }

    private void resetParanoiaTimer(UUID uuid, long currentTime){
        // The next paranoia falls 1 to 3 minutes out: 60000 ms plus 0 to 119999 ms.
        long randomDelay = 60000 + random.nextInt(120000);
        nextParanoiaTime.put(uuid, currentTime + randomDelay);
    }
    /**
     * Each totem pop by an infected player adds a full stage, as much as an hour of holding a
     * totem. Cancelled resurrections and non-player entities are ignored.
     */
    @EventHandler
    public void onTotemUse(EntityResurrectEvent event) {
        if(event.isCancelled() || !(event.getEntity() instanceof Player player)) {
            return;
        }
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        if(!pdc.has(stageKey, PersistentDataType.DOUBLE)){
            return;
        }
        double currentStage = pdc.getOrDefault(stageKey, PersistentDataType.DOUBLE, 0.0);
        pdc.set(stageKey, PersistentDataType.DOUBLE, currentStage+1.0);

        int[] genomeData = pdc.get(mutationKey, PersistentDataType.INTEGER_ARRAY);
        if(genomeData != null && genomeData.length >=25) {
            VirusGenome genome = new VirusGenome(genomeData);
            // Uses the stage from before the increment, so the player must already be at 5.0 or
            // more. The effect is amplifier 4 for 40 ticks, which is two seconds.
            if(genome.get(VirusGenome.POT_LEVITATION) > 0 && currentStage >= 5.0) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 40, 4, false, false));
            }
        }
    }

    public NamespacedKey getMutationKey() {
        return mutationKey;
    }
    public NamespacedKey getStageKey() {
        return stageKey;
    }
}
