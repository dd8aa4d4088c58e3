// Stand-in for the Paper server API: the particles the plugin spawns; nothing is rendered.
package org.bukkit;

public enum Particle {
    ANGRY_VILLAGER, ASH, BUBBLE, CLOUD, CRIT, DAMAGE_INDICATOR, EFFECT, ELECTRIC_SPARK, END_ROD,
    FALLING_NECTAR, GLOW, GUST, HAPPY_VILLAGER, MYCELIUM, PORTAL, SNEEZE, TOTEM_OF_UNDYING, WHITE_ASH,
    WITCH
}
