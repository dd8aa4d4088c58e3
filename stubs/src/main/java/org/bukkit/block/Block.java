// Stand-in for the Paper server API: the block at whole coordinates; equal when it is the same
// block. Its type lives in the world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public record Block(World world, int x, int y, int z) {

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getBlockType(this);
    }

    public void setType(Material type) {
        world.setBlockType(this, type);
    }
}
