// Stand-in for the Paper server API: a world of typed blocks (AIR where nothing was set) and
// entities that stay where they are put. Particles and sounds are printed, not shown.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<Block, Material> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Fixed at -64 and 320 here for any world, unlike Paper, where each world reports the limits
     * of its own dimension.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getBlockType(Block block) {
        return blocks.getOrDefault(block, Material.AIR);
    }

    public void setBlockType(Block block, Material type) {
        blocks.put(block, type);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Entities whose position lies in the box of the given half sizes around the centre.
     */
    public List<Entity> getNearbyEntities(Location center, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - center.getX()) <= x && Math.abs(at.getY() - center.getY()) <= y
                    && Math.abs(at.getZ() - center.getZ()) <= z) {
                found.add(entity);
            }
        }
        return found;
    }

    public Item dropItem(Location location, ItemStack item) {
        return new Item(location, item);
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
                              double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, new Location(this, x, y, z), count, offsetX, offsetY, offsetZ, extra);
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        Bukkit.getServer().log("particle " + particle + " x" + count + " at " + location);
    }

    /**
     * The category is dropped here, unlike Paper, which plays the sound under it.
     */
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        playSound(location, sound, volume, pitch);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().log("sound " + sound + " at " + location);
    }
}
