// Stand-in for the Paper server API: a cat.
package org.bukkit.entity;

import org.bukkit.Location;

public class Cat extends Entity {

    public Cat(Location location) {
        super("Cat", location);
    }
}
