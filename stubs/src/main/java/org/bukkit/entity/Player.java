// Stand-in for the Paper server API: an online player with an inventory, attributes, potion
// effects and the state the host sets (game mode, sprinting, sneaking, gliding, falling, raised
// hand). Sounds, particles and the action bar meant for the player alone are printed.
package org.bukkit.entity;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity {
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> potionEffects = new EnumMap<>(PotionEffectType.class);
    private GameMode gameMode = GameMode.SURVIVAL;
    private int freezeTicks;
    private float fallDistance;
    private boolean sprinting;
    private boolean sneaking;
    private boolean gliding;
    private boolean handRaised;

    public Player(String name, Location location) {
        super(name, location);
        // Every attribute gets an instance here, so none reads as null; Paper returns null for
        // attributes a player lacks.
        for (Attribute attribute : Attribute.values()) {
            attributes.put(attribute, new AttributeInstance());
        }
    }

    public boolean isOnline() {
        return Bukkit.getServer().getOnlinePlayers().contains(this);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // Replaces any effect of the same type outright here, unlike Paper, which merges the new
        // effect into an existing one of that type.
        potionEffects.put(effect.type(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        potionEffects.remove(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return potionEffects.get(type);
    }

    public int getFreezeTicks() {
        return freezeTicks;
    }

    /**
     * Takes any value here, negatives included; Paper rejects a negative count.
     */
    public void setFreezeTicks(int freezeTicks) {
        this.freezeTicks = freezeTicks;
    }

    public float getFallDistance() {
        return fallDistance;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    public boolean isHandRaised() {
        return handRaised;
    }

    public void setHandRaised(boolean handRaised) {
        this.handRaised = handRaised;
    }

    /**
     * Only sneaking changes the eye height here, unlike Paper, where a gliding player's eyes sit
     * 0.4 above the feet.
     */
    public Location getEyeLocation() {
        return getLocation().add(0, sneaking ? 1.27 : 1.62, 0);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().log("sound " + sound + " for " + getName() + " at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        Bukkit.getServer().log("particle " + particle + " x" + count + " for " + getName() + " at " + location);
    }

    public void sendActionBar(String message) {
        Bukkit.getServer().log("[" + getName() + " action bar] " + message);
    }
}
