// Stand-in for the Paper server API: the sound categories the plugin names.
package org.bukkit;

public enum SoundCategory {
    PLAYERS, BLOCKS
}
