/*
 * Provides the setup for each test: it builds a server, loads the plugin, takes the first world
 * and joins two players one block apart. Helpers then run console commands, read and write the
 * stage and the genome in persistent data, capture samples, brew in a cauldron, and find item
 * entities by the virus type string stored on them, such as sample or culture.
 */
package org.veltalio.totemPlugin;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in server with the plugin loaded from plugin.yml, as the server does, and joins
 * Alex at 0 64 0 and Bob at 1 64 0.
 */
abstract class PluginTestBase {
    /**
     * These keys must match the ones the plugin writes to items, because withType and the
     * stability checks read them directly.
     */
    static final NamespacedKey TYPE = new NamespacedKey("totemplugin", "virus_type");
    static final NamespacedKey STABILITY = new NamespacedKey("totemplugin", "virus_stability");

    Server server;
    TotemPlugin plugin;
    World world;
    Player alex;
    Player bob;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server();
        plugin = (TotemPlugin) server.loadPlugin();
        world = server.getWorlds().get(0);
        alex = server.join("Alex", new Location(world, 0, 64, 0));
        bob = server.join("Bob", new Location(world, 1, 64, 0));
    }

    void console(String line) {
        server.dispatchCommand(server.getConsoleSender(), line);
    }

    String lastConsoleMessage() {
        List<String> messages = server.getConsoleSender().getMessages();
        // Throws when the console has received no messages yet, since index -1 is out of range.
        return messages.get(messages.size() - 1);
    }

    Double stage(Player player) {
        // Returns null when no stage is stored, which is why the type is a boxed Double.
        return player.getPersistentDataContainer().get(plugin.getStageKey(), PersistentDataType.DOUBLE);
    }

    int[] genome(Player player) {
        return genome(player.getPersistentDataContainer());
    }

    int[] genome(PersistentDataContainer data) {
        // Returns null when no genome is stored, which the tests use to confirm that a player is
        // not infected.
        return data.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
    }

    void setGenome(Player player, int[] genome) {
        player.getPersistentDataContainer().set(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY, genome);
    }

    static PersistentDataContainer data(ItemStack stack) {
        return stack.getItemMeta().getPersistentDataContainer();
    }

    /** A sample captured by a cough into a glass bottle, then taken out of the hand to be thrown. */
    ItemStack captureSample(Player player) {
        player.getInventory().setItemInMainHand(new ItemStack(Material.GLASS_BOTTLE));
        console("tpv cough " + player.getName());
        // The cough consumes the single bottle, which frees slot 0 for the sample, and the sample
        // is read there before the hand is cleared.
        ItemStack sample = player.getInventory().getContents()[0];
        player.getInventory().setItemInMainHand(null);
        return sample;
    }

    /** Drops the items into the cauldron at 5 64 5 and waits one second. */
    List<Item> brew(ItemStack... items) {
        // The block is set to a cauldron on every call, and each item is dropped at the block's
        // center, 0.3 above its base.
        world.getBlockAt(5, 64, 5).setType(Material.CAULDRON);
        for (ItemStack item : items) {
            world.dropItem(new Location(world, 5.5, 64.3, 5.5), item);
        }
        // Twenty ticks is one second, and the result lists item entities within 0.6 blocks of the
        // cauldron's center at 5.5 64.5 5.5.
        server.tick(20);
        return itemsIn(world.getBlockAt(5, 64, 5).getLocation().add(0.5, 0.5, 0.5));
    }

    List<Item> itemsIn(Location center) {
        return world.getNearbyEntities(center, 0.6, 0.6, 0.6).stream()
                .filter(Item.class::isInstance).map(Item.class::cast).toList();
    }

    static Item withType(List<Item> items, String type) {
        // Items without meta are skipped before their data is read, and the first match is
        // returned, or null if none carries the type.
        return items.stream().filter(item -> item.getItemStack().hasItemMeta()
                && type.equals(data(item.getItemStack()).get(TYPE, PersistentDataType.STRING))).findFirst().orElse(null);
    }

    /** A culture brewed from a player's sample and sugar; it stays in the cauldron. */
    Item brewCulture(Player player) {
        return withType(brew(captureSample(player), new ItemStack(Material.SUGAR)), "culture");
    }

    long count(String text) {
        // Counts matching output lines, so a single line containing the text twice still counts
        // once.
        return server.getOutput().stream().filter(line -> line.contains(text)).count();
    }
}
