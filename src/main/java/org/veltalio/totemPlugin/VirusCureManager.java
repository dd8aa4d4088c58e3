/*
 * Turns a tagged virus sample or culture potion and a golden apple into a vaccine potion when both
 * lie as dropped items inside a cauldron, and cures players who drink a vaccine that matches their
 * infection. The constructor starts a repeating task that first finds cauldrons holding dropped
 * potions near online players, then looks in each one for a sample with a golden apple beside it
 * and trades one of each for a new vaccine. The vaccine copies the sample's genome under the
 * plugin's mutation key and is tagged "vaccine" under typeKey, which is the tag onConsume checks.
 * Genome matching is left to VaccineGenome.isMatching.
 */
package org.veltalio.totemPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.veltalio.totemPlugin.genetics.VaccineGenome;

public class VirusCureManager implements Listener {
    private final TotemPlugin plugin;
    /**
     * Key for the string tag in item persistent data; the values this code reads or writes are
     * "sample", "culture" and "vaccine".
     */
    private final NamespacedKey typeKey;

    public VirusCureManager(TotemPlugin plugin) {
        this.plugin = plugin;
        this.typeKey = new NamespacedKey(plugin, "virus_type");
        // Scheduling happens inside the constructor, so crafting begins as soon as the manager is
        // built, with no separate start call.
        startCureCraftTask();
    }

    private void startCureCraftTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Ищем котлы с брошенными в них зельями рядом с игроками
                Set<Block> cauldronsToCheck = new HashSet<>();
                
                // First pass: probe a grid around each player and collect every cauldron block
                // that holds a dropped potion; the set merges repeat finds from overlapping probes
                // or nearby players.
                for (final Player player : Bukkit.getOnlinePlayers()) {
                    Location loc = player.getLocation();
                    World world = loc.getWorld();
                    if (world == null) continue;
                    
                    int radius = 16;
                    int blockX = loc.getBlockX();
                    int blockY = loc.getBlockY();
                    int blockZ = loc.getBlockZ();
                    
                    // A step of 4 across a radius of 16 gives 9 x values, 9 z values and up to 5 y
                    // values, so up to 405 probe points per player.
                    for (int x = blockX - radius; x <= blockX + radius; x += 4) {
                        // Y is clamped to the world's height limits, so near the bottom or top of
                        // the world fewer layers are probed.
                        for (int y = Math.max(world.getMinHeight(), blockY - 8); y <= Math.min(world.getMaxHeight(), blockY + 8); y += 4) {
                            for (int z = blockZ - radius; z <= blockZ + radius; z += 4) {
                                Location chunkCheck = new Location(world, x, y, z);
                                // The half-extent of 4 equals the step, so neighbouring probe
                                // boxes touch and cover about 40 blocks on each horizontal axis
                                // without gaps.
                                for (Entity entity : world.getNearbyEntities(chunkCheck, 4.0, 4.0, 4.0)) {
                                    if (entity instanceof Item itemEntity && itemEntity.isValid()) {
                                        ItemStack stack = itemEntity.getItemStack();
                                        if (stack.getType() == Material.POTION && stack.hasItemMeta()) {
                                            Block currentBlock = itemEntity.getLocation().getBlock();
                                            // The item's own block must be the cauldron. Only the
                                            // plain CAULDRON material matches, so filled cauldron
                                            // variants are ignored.
                                            if (currentBlock.getType() == Material.CAULDRON) {
                                                cauldronsToCheck.add(currentBlock);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Second pass: per cauldron, gather every dropped item close to its centre and try
                // one craft.
                for (Block cauldron : cauldronsToCheck) {
                    Location center = cauldron.getLocation().add(0.5, 0.5, 0.5);
                    List<Item> itemsInCauldron = new ArrayList<>();
                    
                    // A half-extent of 0.6 around the block centre reaches 0.1 past each face.
                    // Boxes of adjacent cauldrons therefore overlap, so one item can be listed
                    // under two cauldrons.
                    for (Entity e : cauldron.getWorld().getNearbyEntities(center, 0.6, 0.6, 0.6)) {
                        if (e instanceof Item item) {
                            itemsInCauldron.add(item);
                        }
                    }

                    for (Item itemEntity : itemsInCauldron) {
                        // An item may already have been removed earlier in this run, for example
                        // by the neighbouring cauldron whose box overlaps this one.
                        if (!itemEntity.isValid()) continue;
                        ItemStack stack = itemEntity.getItemStack();
                        if (stack.getType() == Material.POTION && stack.hasItemMeta()) {
                            ItemMeta meta = stack.getItemMeta();
                            PersistentDataContainer pdc = meta.getPersistentDataContainer();

                            // Untagged potions are skipped. Vaccines carry the tag but fail the
                            // sample/culture test below, so a freshly dropped vaccine is never
                            // used again.
                            if (!pdc.has(typeKey, PersistentDataType.STRING)) continue;
                            String virusType = pdc.get(typeKey, PersistentDataType.STRING);

                            if ("sample".equals(virusType) || "culture".equals(virusType)) {
                                Item reagentItem = null;
                                // The reagent is the first valid golden apple in the same cauldron
                                // that is not the sample item itself.
                                for (Item nearbyItem : itemsInCauldron) {
                                    if (!nearbyItem.equals(itemEntity) && nearbyItem.isValid() && nearbyItem.getItemStack().getType() == Material.GOLDEN_APPLE) {
                                        reagentItem = nearbyItem;
                                        break;
                                    }
                                }

                                if (reagentItem != null) {
                                    // The genome is read from the sample's meta before anything is
                                    // consumed. A sample without a genome is left untouched, along
                                    // with its apple.
                                    int[] savedGenome = pdc.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
                                    if (savedGenome != null) {
                                        // Списываем по одному предмету из образца и реагента
                                        consumeItem(itemEntity);
                                        // One unit is taken from each stack, so a stack of 3
                                        // samples makes 3 vaccines over 3 runs, one per run.
                                        consumeItem(reagentItem);

                                        ItemStack result = new ItemStack(Material.POTION);
                                        PotionMeta resultMeta = (PotionMeta) result.getItemMeta();
                                        if (resultMeta != null) {
                                            resultMeta.setDisplayName("§bСпецифическая Вакцина");
                                            resultMeta.setColor(Color.fromRGB(30, 220, 220));
                                            PersistentDataContainer resultPdc = resultMeta.getPersistentDataContainer();
                                            // Вакцина хранит геном штамма, из которого она сделана
                                            resultPdc.set(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY, savedGenome);
                                            resultPdc.set(typeKey, PersistentDataType.STRING, "vaccine");
                                            
                                            List<String> lore = new ArrayList<>();
                                            lore.add("§7Разработана под конкретную структуру.");
                                            // The lore shows the checksum that VaccineGenome
                                            // derives from the copied genome, so vaccines made
                                            // from different strains can be told apart.
                                            lore.add("§8Сигнатура штамма: " + VaccineGenome.getGenomeChecksum(savedGenome));
                                            resultMeta.setLore(lore);
                                            result.setItemMeta(resultMeta);

                                            // The vaccine is dropped at 0.8 height over the
                                            // cauldron centre, so it falls back into the cauldron
                                            // area.
                                            cauldron.getWorld().dropItem(cauldron.getLocation().add(0.5, 0.8, 0.5), result);
                                            cauldron.getWorld().playSound(cauldron.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 1f, 1f);
                                        }
                                        // Ends the search for this cauldron, so each cauldron
                                        // makes at most one vaccine per run, and the task runs
                                        // every 20 ticks.
                                        break; 
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    @EventHandler
    public void onConsume(PlayerItemConsumeEvent event) {
        ItemStack item = event.getItem();
        // Only potions carrying the type tag go on; every other consumed item is ignored.
        if (item.getType() != Material.POTION || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer itemPdc = meta.getPersistentDataContainer();
        if (!itemPdc.has(typeKey, PersistentDataType.STRING)) return;

        String type = itemPdc.get(typeKey, PersistentDataType.STRING);
        if ("vaccine".equals(type)) {
            Player player = event.getPlayer();
            PersistentDataContainer playerPdc = player.getPersistentDataContainer();
            
            // A stored stage value marks the player as infected. Without one, the player is told a
            // vaccine was not needed and nothing else happens.
            if (!playerPdc.has(plugin.getStageKey(), PersistentDataType.DOUBLE)) {
                player.sendMessage("§aВы абсолютно здоровы. Вакцина не потребовалась.");
                return;
            }

            int[] playerGenome = playerPdc.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
            int[] vaccineGenome = itemPdc.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);

            // If either genome is absent, nothing is sent or changed. The event is not cancelled,
            // so the potion is still drunk.
            if (playerGenome != null && vaccineGenome != null) {
                // Вакцина действует только на штамм с совпадающим геномом
                if (VaccineGenome.isMatching(playerGenome, vaccineGenome)) {
                    plugin.curePlayer(player);
                    player.sendMessage("§aВакцина подействовала! Вирус в вашем организме полностью уничтожен.");
                    player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.2f);
                    player.spawnParticle(Particle.TOTEM_OF_UNDYING, player.getEyeLocation(), 20, 0.4, 0.4, 0.4, 0.1);
                } else {
                    player.sendMessage("§cВакцина не сработала. Этот штамм разработан для другой генетической структуры вируса!");
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.6f, 0.8f);
                }
            }
        }
    }

    /**
     * Removes one unit from a dropped stack. A larger stack is shrunk and written back to the
     * entity; a single item removes the whole entity.
     */
    private void consumeItem(Item itemEntity) {
        ItemStack stack = itemEntity.getItemStack();
        if (stack.getAmount() > 1) {
            stack.setAmount(stack.getAmount() - 1);
            itemEntity.setItemStack(stack);
        } else {
            itemEntity.remove();
        }
    }
}
