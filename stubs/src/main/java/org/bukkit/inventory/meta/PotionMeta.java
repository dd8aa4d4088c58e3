// Stand-in for the Paper server API: the meta of a potion, with its liquid colour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public class PotionMeta extends ItemMeta {
    private Color color;

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
