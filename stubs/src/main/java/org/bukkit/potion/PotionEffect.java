// Stand-in for the Paper server API: a potion effect of a type, duration in ticks and zero-based
// amplifier.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
}
