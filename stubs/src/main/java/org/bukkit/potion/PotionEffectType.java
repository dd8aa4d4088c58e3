// Stand-in for the Paper server API: the potion effect types the plugin applies.
package org.bukkit.potion;

public enum PotionEffectType {
    SPEED, HASTE, STRENGTH, RESISTANCE, REGENERATION, NIGHT_VISION, SLOWNESS, MINING_FATIGUE, WEAKNESS,
    HUNGER, DARKNESS, LEVITATION
}
