// Stand-in for the Paper server API: the item and block types the plugin names; AIR is the empty one.
package org.bukkit;

public enum Material {
    AIR, WATER, CAULDRON, NETHERITE_BLOCK, GLASS_BOTTLE, POTION, SUGAR, ROTTEN_FLESH, GOLDEN_APPLE,
    SPYGLASS, TOTEM_OF_UNDYING
}
