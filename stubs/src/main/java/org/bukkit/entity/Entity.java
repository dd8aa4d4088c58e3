// Stand-in for the Paper server API: an entity at a location in a world, with persistent data.
// Nothing moves it but the host; getLocation hands out a copy.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity extends CommandSender {
    private final UUID uniqueId = UUID.randomUUID();
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean valid = true;

    public Entity(String name, Location location) {
        super(name);
        this.location = location.clone();
        location.getWorld().addEntity(this);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always succeeds and fires no event here, unlike Paper, which returns false for an entity
     * carrying passengers or already removed.
     */
    public boolean teleport(Location to) {
        getWorld().removeEntity(this);
        location = to.clone();
        getWorld().addEntity(this);
        return true;
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = getWorld().getNearbyEntities(location, x, y, z);
        nearby.remove(this);
        return nearby;
    }

    public boolean isValid() {
        return valid;
    }

    public void remove() {
        valid = false;
        getWorld().removeEntity(this);
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }
}
