// Stand-in for the Paper server API: the kinds of interaction the plugin reacts to.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK
}
