// Stand-in for the Paper server API: the game modes the plugin tells apart.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, SPECTATOR
}
