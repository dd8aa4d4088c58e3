// Stand-in for the Paper server API: boss bar flags; the plugin passes none.
package org.bukkit.boss;

public enum BarFlag {
}
