/*
 * Runs a crafting loop for virus genomes stored as integer arrays in persistent data. A player
 * bottles their own genome as a "sample", a sample dropped into a cauldron with sugar or rotten
 * flesh becomes a "culture", and two cultures in a cauldron cross into a hybrid culture. Two
 * repeating tasks started by the constructor drive this: one checks cauldrons every 20 ticks, and
 * one mutates cultures lying on netherite every 5 ticks. Drinking a culture crosses its genome
 * into the drinker's. A raised spyglass shows a looked-at vial's genes in the action bar and its
 * stability in a boss bar. Stability is a double kept on each vial; it falls with mutation and
 * crossing and sets the liquid color and lore.
 */
package org.veltalio.totemPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.veltalio.totemPlugin.genetics.VirusGenome;

public class VirusCultivationManager implements Listener {
    private final TotemPlugin plugin;
    /**
     * typeKey holds "sample" or "culture" on a vial. stabilityKey holds its stability, which is
     * read with a default of 1.0 wherever it is missing.
     */
    private final NamespacedKey typeKey, stabilityKey;
    private final Random random = new Random();
    /**
     * Players who already have a scanning task running, checked before a new task starts so
     * repeated right-clicks do not stack tasks.
     */
    private final Set<Player> activeScanners = new HashSet<>();
    /**
     * One boss bar per player UUID, created on the first scan hit and removed when the target is
     * lost or scanning ends.
     */
    private final Map<UUID, BossBar> activeBars = new HashMap<>();

    public VirusCultivationManager(TotemPlugin plugin) {
        this.plugin = plugin;
        this.typeKey = new NamespacedKey(plugin, "virus_type");
        this.stabilityKey = new NamespacedKey(plugin, "virus_stability");
        // Both tasks start as soon as the manager is built and read the keys, so the keys are
        // assigned first.
        startGlobalCultivationTask();
        startNetheriteMutationTask();
    }

    /**
     * Needs a glass bottle in the main hand and a genome on the player; otherwise nothing is
     * taken. The sample starts at full stability 1.0.
     */
    public void tryCaptureVirus(Player player) {
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        if (itemInHand.getType() != Material.GLASS_BOTTLE) return;

        // The player's genome sits under the plugin's mutation key, the same key every vial uses
        // for its genome.
        int[] genomeData = player.getPersistentDataContainer().get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
        if (genomeData == null) { player.sendMessage("§cУ вас нет вируса для сбора."); return; }

        ItemStack virusSample = new ItemStack(Material.POTION);
        PotionMeta meta = (PotionMeta) virusSample.getItemMeta();
        if (meta == null) return;
        meta.setDisplayName("§cОбразец вируса");
        meta.setColor(Color.fromRGB(200, 30, 30));
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY, genomeData);
        pdc.set(typeKey, PersistentDataType.STRING, "sample");
        pdc.set(stabilityKey, PersistentDataType.DOUBLE, 1.0);
        virusSample.setItemMeta(meta);

        // The bottle is taken before the sample is added, so using the last bottle frees its slot
        // for the sample. A sample that finds no slot is dropped at the player's feet.
        itemInHand.setAmount(itemInHand.getAmount() - 1);
        player.getInventory().addItem(virusSample).values()
                .forEach(left -> player.getWorld().dropItem(player.getLocation(), left));
        player.sendMessage("§cВы собрали образец своего вируса.");
    }

    /**
     * Every 5 ticks, finds cultures within a 16x8x16 box of any online player and mutates the ones
     * resting on netherite.
     */
    private void startNetheriteMutationTask() {
        new BukkitRunnable() {
            private int subTicks = 0;

            @Override
            public void run() {
                // subTicks counts runs. Every 4th run (20 ticks) is a gene tick and every 20th run
                // (100 ticks) is an effect tick. Any multiple of 20 is also a multiple of 4, so
                // effect ticks are always gene ticks too.
                subTicks++;
                boolean isGeneMutationTick = (subTicks % 4 == 0);
                boolean isEffectMutationTick = (subTicks % 20 == 0);
                Set<Item> culturesToProcess = new HashSet<>();

                // A Set collects the items, so a culture near two players is processed once per
                // run.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    World world = player.getWorld();
                    for (Entity entity : world.getNearbyEntities(player.getLocation(), 16, 8, 16)) {
                        if (entity instanceof Item itemEntity && itemEntity.isValid()) {
                            ItemStack stack = itemEntity.getItemStack();
                            if (stack.getType() == Material.POTION && stack.hasItemMeta()) {
                                PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
                                if ("culture".equals(pdc.get(typeKey, PersistentDataType.STRING))) {
                                    culturesToProcess.add(itemEntity);
                                }
                            }
                        }
                    }
                }

                for (Item itemEntity : culturesToProcess) {
                    Block currentBlock = itemEntity.getLocation().getBlock();
                    // Both the block the item is in and the block just below its position are
                    // checked, so an item lying on top of a netherite block counts.
                    Block blockBelow = itemEntity.getLocation().add(0, -0.1, 0).getBlock();
                    if (currentBlock.getType() != Material.NETHERITE_BLOCK && blockBelow.getType() != Material.NETHERITE_BLOCK) continue;

                    ItemStack stack = itemEntity.getItemStack();
                    ItemMeta meta = stack.getItemMeta();
                    if (meta == null) continue;
                    PersistentDataContainer pdc = meta.getPersistentDataContainer();

                    double stability = pdc.getOrDefault(stabilityKey, PersistentDataType.DOUBLE, 1.0);
                    // Stability is floored at 0 further down, so a culture that has reached 0 is
                    // skipped and stops mutating.
                    if (stability <= 0.0) continue;
                    int[] genome = pdc.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
                    if (genome == null) continue;

                    itemEntity.getWorld().spawnParticle(Particle.FALLING_NECTAR, itemEntity.getLocation().add(0, 0.1, 0), 2, 0.15, 0.15, 0.15, 0.15);
                    boolean dataChanged = false;

                    // === БЛОК МУТАЦИИ ГЕНОВ (Каждую секунду) ===
                    if (isGeneMutationTick) {
                        // Stability drops by 0.02 per gene tick. A fresh culture at 1.0 reaches 0
                        // after 50 gene ticks, about 1000 ticks on netherite.
                        stability = Math.max(0.0, stability - 0.02);
                        pdc.set(stabilityKey, PersistentDataType.DOUBLE, stability);

                        Location loc = itemEntity.getLocation();
                        loc.getWorld().playSound(loc, Sound.BLOCK_SCULK_SENSOR_CLICKING, SoundCategory.BLOCKS, 0.6f, 0.8f);
                        loc.getWorld().playSound(loc, Sound.BLOCK_SCULK_SENSOR_CLICKING_STOP, SoundCategory.BLOCKS, 0.4f, 0.8f);

                        // Каждый ген смещается случайно в пределах ±10% от текущего значения
                        for (int i = 0; i <= VirusGenome.OXYGEN_BONUS; i++) {
                            int currentVal = genome[i];
                            // The spread is 10% of the gene's magnitude. A value of 140 gives a
                            // spread of 14, so the new value falls in 126..154 before clamping. A
                            // value of 3 rounds to a spread of 0, which is raised to 1 so small
                            // genes can still move.
                            int variation = (int) Math.round(Math.abs(currentVal) * 0.1);
                            if (variation == 0) variation = 1;
                            int change = ThreadLocalRandom.current().nextInt(-variation, variation + 1);
                            // The genome array read from the container is changed in place and is
                            // written back only further down.
                            genome[i] = clampGene(i, currentVal + change);
                        }

                        if (meta instanceof PotionMeta potionMeta) {
                            // Color and lore follow the new stability; only PotionMeta can carry a
                            // liquid color.
                            updateLiquidColor(potionMeta, stability);
                        }
                        dataChanged = true;
                    }

                    // === БЛОК МУТАЦИИ ЭФФЕКТОВ (Каждые 5 секунд) ===
                    if (isEffectMutationTick) {
                        // Each effect slot from POT_SPEED to POT_LEVITATION has a 15% chance to be
                        // re-rolled. A re-roll gives level 2 at 10%, level 1 at 20% and level 0 at
                        // 70%, so a re-roll can also remove an effect.
                        for (int i = VirusGenome.POT_SPEED; i <= VirusGenome.POT_LEVITATION; i++) {
                            if (ThreadLocalRandom.current().nextInt(100) < 15) {
                                int roll = ThreadLocalRandom.current().nextInt(100);
                                if (roll < 10) genome[i] = 2;
                                else if (roll < 30) genome[i] = 1;
                                else genome[i] = 0;
                            }
                        }
                        dataChanged = true;
                    }

                    // The meta taken from the stack is a copy. It is written back onto the stack,
                    // and the stack onto the entity, so the changes reach the dropped item.
                    if (dataChanged) {
                        pdc.set(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY, genome);
                        stack.setItemMeta(meta);
                        itemEntity.setItemStack(stack);
                    }
                }
                // 1200 is a multiple of both 4 and 20, so resetting here keeps both cadences
                // unbroken while the counter stays small.
                if (subTicks >= 1200) subTicks = 0;
            }
        }.runTaskTimer(plugin, 5L, 5L);
    }

    /**
     * Every 20 ticks, finds cauldrons near players that hold a tagged vial, then lets each of them
     * run at most one reaction: sample plus reagent into culture, or two cultures into a hybrid.
     */
    private void startGlobalCultivationTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                Set<Block> cauldronsToCheck = new HashSet<>();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    Location loc = player.getLocation();
                    World world = loc.getWorld();
                    if (world == null) continue;
                    int radius = 16;
                    int blockX = loc.getBlockX(), blockY = loc.getBlockY(), blockZ = loc.getBlockZ();
                    // Samples a grid every 4 blocks, up to 16 blocks out horizontally and 8
                    // vertically. Each query box reaches 4 blocks each way, so neighbouring boxes
                    // overlap and leave no gaps. With 9 x 5 x 9 points this is up to 405 queries
                    // per player.
                    for (int x = blockX - radius; x <= blockX + radius; x += 4) {
                        // The vertical range is clipped to the world's height limits.
                        for (int y = Math.max(world.getMinHeight(), blockY - 8); y <= Math.min(world.getMaxHeight(), blockY + 8); y += 4) {
                            for (int z = blockZ - radius; z <= blockZ + radius; z += 4) {
                                Location chunkCheck = new Location(world, x, y, z);
                                for (Entity entity : world.getNearbyEntities(chunkCheck, 4, 4, 4)) {
                                    if (entity instanceof Item itemEntity && itemEntity.isValid()) {
                                        ItemStack stack = itemEntity.getItemStack();
                                        if (stack.getType() == Material.POTION && stack.hasItemMeta()) {
                                            PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
                                            // Any vial with a type tag qualifies, sample or
                                            // culture. Only the plain CAULDRON material matches,
                                            // not the filled cauldron variants.
                                            if (pdc.has(typeKey, PersistentDataType.STRING)) {
                                                Block currentBlock = itemEntity.getLocation().getBlock();
                                                if (currentBlock.getType() == Material.CAULDRON) cauldronsToCheck.add(currentBlock);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                for (Block cauldron : cauldronsToCheck) {
                    Location center = cauldron.getLocation().add(0.5, 0.5, 0.5);
                    List<Item> itemsInCauldron = new ArrayList<>();
                    // A 0.6 box around the block center gathers every item entity in the cauldron,
                    // including untagged reagents.
                    for (Entity e : cauldron.getWorld().getNearbyEntities(center, 0.6, 0.6, 0.6)) {
                        if (e instanceof Item item) itemsInCauldron.add(item);
                    }

                    for (int i = 0; i < itemsInCauldron.size(); i++) {
                        Item itemEntity = itemsInCauldron.get(i);
                        // Items consumed earlier in this loop are no longer valid and are skipped.
                        if (!itemEntity.isValid()) continue;
                        ItemStack stack = itemEntity.getItemStack();
                        if (stack.getType() != Material.POTION || !stack.hasItemMeta()) continue;
                        ItemMeta meta = stack.getItemMeta();
                        PersistentDataContainer pdc = meta.getPersistentDataContainer();
                        String virusType = pdc.get(typeKey, PersistentDataType.STRING);

                        // Sample path: the first sugar or rotten flesh found is the reagent. One
                        // of each is consumed, and a culture with the sample's genome and
                        // unchanged stability is dropped just above the cauldron.
                        if ("sample".equals(virusType)) {
                            Item reagentItem = null;
                            for (Item nearbyItem : itemsInCauldron) {
                                if (nearbyItem.equals(itemEntity) || !nearbyItem.isValid()) continue;
                                Material type = nearbyItem.getItemStack().getType();
                                if (type == Material.SUGAR || type == Material.ROTTEN_FLESH) { reagentItem = nearbyItem; break; }
                            }
                            if (reagentItem != null) {
                                int[] savedGenome = pdc.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
                                double savedStability = pdc.getOrDefault(stabilityKey, PersistentDataType.DOUBLE, 1.0);
                                // A sample without a genome is left alone, and the loop moves on
                                // to the next item.
                                if (savedGenome != null) {
                                    consumeItem(itemEntity); consumeItem(reagentItem);
                                    ItemStack result = new ItemStack(Material.POTION);
                                    PotionMeta resultMeta = (PotionMeta) result.getItemMeta();
                                    if (resultMeta != null) {
                                        resultMeta.setDisplayName("§aПитательная среда с вирусом");
                                        updateLiquidColor(resultMeta, savedStability);
                                        PersistentDataContainer resultPdc = resultMeta.getPersistentDataContainer();
                                        resultPdc.set(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY, savedGenome);
                                        resultPdc.set(typeKey, PersistentDataType.STRING, "culture");
                                        resultPdc.set(stabilityKey, PersistentDataType.DOUBLE, savedStability);
                                        result.setItemMeta(resultMeta);
                                        cauldron.getWorld().dropItem(cauldron.getLocation().add(0.5, 0.8, 0.5), result);
                                        cauldron.getWorld().playSound(cauldron.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 1f, 1f);
                                    }
                                    // Only one reaction per cauldron per run: this break ends the
                                    // cauldron's scan even when the result meta was null.
                                    break;
                                }
                            }
                        }

                        // Culture path: the partner must be a different item entity tagged
                        // culture, so a single stack of two cultures in one entity does not cross
                        // with itself.
                        if ("culture".equals(virusType)) {
                            Item secondCultureItem = null;
                            for (Item nearbyItem : itemsInCauldron) {
                                if (nearbyItem.equals(itemEntity) || !nearbyItem.isValid()) continue;
                                ItemStack nearbyStack = nearbyItem.getItemStack();
                                if (nearbyStack.getType() != Material.POTION || !nearbyStack.hasItemMeta()) continue;
                                PersistentDataContainer nearbyPdc = nearbyStack.getItemMeta().getPersistentDataContainer();
                                if ("culture".equals(nearbyPdc.get(typeKey, PersistentDataType.STRING))) { secondCultureItem = nearbyItem; break; }
                            }
                            if (secondCultureItem != null) {
                                int[] genomeA = pdc.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
                                double stabilityA = pdc.getOrDefault(stabilityKey, PersistentDataType.DOUBLE, 1.0);
                                PersistentDataContainer pdcB = secondCultureItem.getItemStack().getItemMeta().getPersistentDataContainer();
                                int[] genomeB = pdcB.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
                                double stabilityB = pdcB.getOrDefault(stabilityKey, PersistentDataType.DOUBLE, 1.0);
                                if (genomeA != null && genomeB != null) {
                                    consumeItem(itemEntity); consumeItem(secondCultureItem);
                                    // Hybrid stability is the parents' mean minus 0.15, floored at
                                    // 0. Parents at 0.8 and 0.6 give 0.55.
                                    double hybridStability = Math.max(0.0, ((stabilityA + stabilityB) / 2.0) - 0.15);
                                    VirusGenome parent1 = new VirusGenome(genomeA);
                                    VirusGenome parent2 = new VirusGenome(genomeB);
                                    // The already-reduced hybrid stability is passed to the cross
                                    // and is also stored on the result.
                                    VirusGenome childGenome = VirusGenome.cross(parent1, parent2, hybridStability);
                                    Location dropLoc = cauldron.getLocation().add(0.5, 0.8, 0.5);
                                    ItemStack hybridPotion = new ItemStack(Material.POTION);
                                    PotionMeta hybridMeta = (PotionMeta) hybridPotion.getItemMeta();
                                    if (hybridMeta != null) {
                                        hybridMeta.setDisplayName("§dГибридный штамм вируса");
                                        updateLiquidColor(hybridMeta, hybridStability);
                                        PersistentDataContainer hybridPdc = hybridMeta.getPersistentDataContainer();
                                        hybridPdc.set(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY, childGenome.getData());
                                        hybridPdc.set(typeKey, PersistentDataType.STRING, "culture");
                                        hybridPdc.set(stabilityKey, PersistentDataType.DOUBLE, hybridStability);
                                        hybridPotion.setItemMeta(hybridMeta);
                                        cauldron.getWorld().dropItem(dropLoc, hybridPotion);
                                    }
                                    // One empty bottle is returned for the two vials consumed; the
                                    // sample path returns none.
                                    cauldron.getWorld().dropItem(dropLoc, new ItemStack(Material.GLASS_BOTTLE));
                                    cauldron.getWorld().playSound(cauldron.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 0.7f);
                                    cauldron.getWorld().spawnParticle(Particle.WITCH, cauldron.getLocation().add(0.5, 0.5, 0.5), 15, 0.3, 0.3, 0.3, 0.1);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Only cultures react, and only for a player who already carries a genome. The event is not
     * cancelled, so the potion is drunk as usual. The potion's stability is cut by 0.2 before
     * crossing, so a culture at 0.5 crosses at 0.3.
     */
    @EventHandler
    public void onPlayerDrinkCulture(PlayerItemConsumeEvent event) {
        ItemStack item = event.getItem();
        if (item.getType() != Material.POTION || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer potionPdc = meta.getPersistentDataContainer();
        if (!"culture".equals(potionPdc.get(typeKey, PersistentDataType.STRING))) return;
        Player player = event.getPlayer();
        PersistentDataContainer playerPdc = player.getPersistentDataContainer();
        int[] playerGenomeData = playerPdc.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
        if (playerGenomeData == null) return;
        int[] potionGenomeData = potionPdc.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
        double potionStability = potionPdc.getOrDefault(stabilityKey, PersistentDataType.DOUBLE, 1.0);
        if (potionGenomeData == null) return;

        double internalStability = Math.max(0.0, potionStability - 0.2);
        VirusGenome playerGenome = new VirusGenome(playerGenomeData);
        VirusGenome bottleGenome = new VirusGenome(potionGenomeData);
        VirusGenome mergedGenome = VirusGenome.cross(playerGenome, bottleGenome, internalStability);

        // The merged genome is stored before resetPlayerModifiers and handleStageEffects run, so
        // both calls see it. The stage defaults to 1.0 when none is stored.
        playerPdc.set(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY, mergedGenome.getData());
        plugin.resetPlayerModifiers(player);
        double currentStage = playerPdc.getOrDefault(plugin.getStageKey(), PersistentDataType.DOUBLE, 1.0);
        plugin.handleStageEffects(player, currentStage, System.currentTimeMillis(), plugin.hasTotemEquipped(player));
        player.sendMessage("§dШтаммы вирусов в вашей крови вступили в реакцию с новой культурой!");
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_BURP, 1f, 1f);
    }

    /**
     * Right-clicking with a spyglass starts one scan task per player, running every 2 ticks. It
     * stops when the player is offline, no longer holds the spyglass, or lowers it; the player
     * then leaves activeScanners and the boss bar is removed.
     */
    @EventHandler
    public void onSpyglassUse(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if ((event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) && event.getMaterial() == Material.SPYGLASS) {
            if (activeScanners.contains(player)) return;
            activeScanners.add(player);
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!player.isOnline() || player.getInventory().getItemInMainHand().getType() != Material.SPYGLASS || !player.isHandRaised()) {
                        activeScanners.remove(player);
                        removeBossBar(player);
                        cancel(); return;
                    }
                    Item targetItem = getTargetItem(player, 15);
                    if (targetItem != null && targetItem.isValid()) {
                        ItemStack stack = targetItem.getItemStack();
                        if (stack.getType() == Material.POTION && stack.hasItemMeta()) {
                            ItemMeta meta = stack.getItemMeta();
                            PersistentDataContainer pdc = meta.getPersistentDataContainer();
                            // A potion without a type tag hides the bar for this run.
                            if (!pdc.has(typeKey, PersistentDataType.STRING)) { removeBossBar(player); return; }
                            int[] genome = pdc.get(plugin.getMutationKey(), PersistentDataType.INTEGER_ARRAY);
                            double stability = pdc.getOrDefault(stabilityKey, PersistentDataType.DOUBLE, 1.0);
                            // The formatter reads fixed slots up to the effect indexes, so a
                            // missing or shorter genome falls through and hides the bar.
                            if (genome != null && genome.length >= 25) {
                                String formattedGenome = formatGenomeWithCustomColors(genome);
                                player.sendActionBar(formattedGenome);
                                updateBossBar(player, "§7Анализ штамма вируса", stability);
                                return;
                            }
                        }
                    }
                    // Any miss hides the bar: no item, a non-potion, or an unusable genome.
                    removeBossBar(player);
                }
            }.runTaskTimer(plugin, 0L, 2L);
        }
    }

    /**
     * Steps from the eye along the view direction in 0.5-block steps, so a range of 15 gives 30
     * sample points. Returns the first item entity within a 0.5 box of any point, or null if there
     * is none. Blocks do not stop the march.
     */
    private Item getTargetItem(Player player, int maxDistance) {
        Location eyeLocation = player.getEyeLocation();
        Vector direction = eyeLocation.getDirection();
        for (double d = 0; d < maxDistance; d += 0.5) {
            Location rayPoint = eyeLocation.clone().add(direction.clone().multiply(d));
            for (Entity entity : rayPoint.getWorld().getNearbyEntities(rayPoint, 0.5, 0.5, 0.5)) {
                if (entity instanceof Item item) return item;
            }
        }
        return null;
    }

    /**
     * Builds the action-bar text. Each gene index from 0 to OXYGEN_BONUS that has a label gets its
     * colored label and its value in white, followed by a divider and the active effects.
     */
    private String formatGenomeWithCustomColors(int[] genome) {
        StringBuilder sb = new StringBuilder();
        String[] shortNames = {
                "МШ", "ДЛ", "СК", "ПР", "УР", "СА", "ОТ", "СО", "ЗЩ", "БП", "УП", "ПЛ", "ДК"
        };
        String[] geneColors = {
                "§c", "§6", "§e", "§2", "§a", "§b", "§3", "§1", "§9", "§d", "§5", "§f", "§7"
        };
        for (int i = 0; i <= VirusGenome.OXYGEN_BONUS; i++) {
            if (i < shortNames.length) {
                // Both arrays have 13 entries and i is already below that, so the modulo never
                // wraps here.
                String color = geneColors[i % geneColors.length];
                sb.append(color).append(shortNames[i]).append(":§f").append(genome[i]).append(" ");
            }
        }
        sb.append("§8| §eЭфф: ");
        // initialLength marks where effects start. An unchanged length means no effect is at level
        // 1 or 2, so the grey placeholder is added. trim drops the trailing space.
        int initialLength = sb.length();
        appendEffect(sb, genome, VirusGenome.POT_SPEED, "Скор");
        appendEffect(sb, genome, VirusGenome.POT_HASTE, "Спеш");
        appendEffect(sb, genome, VirusGenome.POT_STRENGTH, "Сил");
        appendEffect(sb, genome, VirusGenome.POT_RESISTANCE, "Соп");
        appendEffect(sb, genome, VirusGenome.POT_REGEN, "Рег");
        appendEffect(sb, genome, VirusGenome.POT_NIGHT_VISION, "Зрен");
        appendEffect(sb, genome, VirusGenome.POT_SLOWNESS, "Мед");
        appendEffect(sb, genome, VirusGenome.POT_MINING_FATIGUE, "Утом");
        appendEffect(sb, genome, VirusGenome.POT_WEAKNESS, "Слаб");
        appendEffect(sb, genome, VirusGenome.POT_HUNGER, "Гол");
        appendEffect(sb, genome, VirusGenome.POT_DARKNESS, "Тьма");
        appendEffect(sb, genome, VirusGenome.POT_LEVITATION, "Лев");
        if (sb.length() == initialLength) sb.append("§7нет");
        return sb.toString().trim();
    }

    /**
     * Level 1 is shown in green and level 2 in magenta; a 0 or any other value adds nothing.
     */
    private void appendEffect(StringBuilder sb, int[] genome, int index, String label) {
        int level = genome[index];
        if (level == 1) sb.append("§a").append(label).append(" ");
        else if (level == 2) sb.append("§d").append(label).append(" ");
    }

    /**
     * Bar color follows stability: up to 0.3 is red, up to 0.6 is yellow and anything above is
     * green, so 0.45 shows yellow. The bar is created once per player and then updated in place.
     */
    private void updateBossBar(Player player, String text, double stability) {
        UUID uuid = player.getUniqueId();
        BossBar bossBar = activeBars.get(uuid);
        BarColor color = BarColor.GREEN;
        if (stability <= 0.3) color = BarColor.RED; else if (stability <= 0.6) color = BarColor.YELLOW;
        if (bossBar == null) {
            bossBar = Bukkit.createBossBar(text, color, BarStyle.SOLID);
            bossBar.addPlayer(player);
            activeBars.put(uuid, bossBar);
        } else {
            bossBar.setTitle(text);
            bossBar.setColor(color);
        }
        // Progress is clamped to 0..1, the range BossBar.setProgress accepts.
        bossBar.setProgress(Math.min(Math.max(stability, 0.0), 1.0));
    }

    private void removeBossBar(Player player) {
        BossBar bossBar = activeBars.remove(player.getUniqueId());
        // removeAll detaches every viewer, so the bar dropped from the map no longer shows.
        if (bossBar != null) bossBar.removeAll();
    }

    /**
     * Takes one item from a dropped stack. A larger stack shrinks by one and is written back; a
     * single item removes the entity, which then reports as invalid.
     */
    private void consumeItem(Item itemEntity) {
        ItemStack stack = itemEntity.getItemStack();
        if (stack.getAmount() > 1) { stack.setAmount(stack.getAmount() - 1); itemEntity.setItemStack(stack); }
        else { itemEntity.remove(); }
    }

    /**
     * The green channel scales with stability: 180 at 1.0 and 90 at 0.5. Lore shows stability as a
     * truncated percent, so 0.559 reads 55%, and below 0.3 a warning line is added. The new lore
     * replaces any earlier lore.
     */
    private void updateLiquidColor(PotionMeta meta, double stability) {
        int green = (int)(180 * stability);
        meta.setColor(Color.fromRGB(0, green, 0));
        List<String> lore = new ArrayList<>();
        lore.add("§7Стабильность структуры: " + (int)(stability * 100) + "%");
        if (stability < 0.3) lore.add("§8[Штамм критически нестабилен]");
        meta.setLore(lore);
    }

    /**
     * Per-gene bounds for indexes 0 to 12, the same limits VirusGenome's mutation clamps to. Index
     * 10 never drops below 20. Other indexes pass through unchanged.
     */
    private int clampGene(int index, int value) {
        // Example: a SCALE of 150 returns 140, and a SCALE of 50 returns 60.
        return switch (index) {
            case VirusGenome.SCALE -> Math.min(Math.max(value, 60), 140); // МШ
            case VirusGenome.INTERACTION_RANGE -> Math.min(Math.max(value, -100), 250); // ДЛ
            case VirusGenome.MOVEMENT_SPEED -> Math.min(Math.max(value, -30), 30); // СК
            case VirusGenome.JUMP_STRENGTH -> Math.min(Math.max(value, -40), 50); // ПР
            case VirusGenome.ATTACK_DAMAGE -> Math.min(Math.max(value, -100), 500); // УР
            case VirusGenome.ATTACK_SPEED -> Math.min(Math.max(value, -20), 60); // СА
            case VirusGenome.ATTACK_KNOCKBACK -> Math.min(Math.max(value, 0), 250); // ОТ
            case VirusGenome.KNOCKBACK_RESISTANCE -> Math.min(Math.max(value, 0), 100); // СО
            case VirusGenome.ARMOR -> Math.min(Math.max(value, 0), 1000); // ЗЩ
            case VirusGenome.SAFE_FALL_DISTANCE -> Math.min(Math.max(value, -200), 800); // БП
            case VirusGenome.FALL_DAMAGE_MULTIPLIER -> Math.min(Math.max(value, 20), 200); // УП
            case VirusGenome.WATER_EFFICIENCY -> Math.min(Math.max(value, 0), 100); // ПЛ
            case VirusGenome.OXYGEN_BONUS -> Math.min(Math.max(value, 0), 400); // ДК
            default -> value;
        };
    }
}
