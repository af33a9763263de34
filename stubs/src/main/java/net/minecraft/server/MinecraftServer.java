// Stand-in for Minecraft's (integrated) MinecraftServer: one overworld, the player list, commands, a task queue,
// and the world folder where saved data and player inventories are kept between starts.
package net.minecraft.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    /**
     * A plain ArrayDeque with no locking, where Minecraft keeps pending tasks in a concurrent
     * queue.
     */
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerLevel overworld;
    private final Thread thread = Thread.currentThread();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    /** The server's thread is the one that started it; work from elsewhere waits in its queue. */
    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, including those they queue; true if any ran. */
    public boolean runTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) {
            task.run();
        }
        return ran;
    }

    /** The server console: level 4, its replies printed. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, false);
    }

    public Commands getCommands() {
        return commands;
    }

    /** Joins a player under the offline-mode id of the name, with the inventory saved at the last logout. */
    public ServerPlayer addPlayer(String name, boolean hasClient) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, new GameProfile(id, name), hasClient);
        // Only the 36 main slots are saved and restored here, where Minecraft also keeps the off
        // hand and armour.
        ListTag slots = playerData(id).tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < slots.size(); i++) {
            CompoundTag slot = slots.getCompound(i);
            ItemStack stack = loadStack(slot);
            if (stack != null) {
                player.getInventory().items.set(slot.getInt("Slot"), stack);
            }
        }
        playerList.add(player);
        return player;
    }

    public void removePlayer(ServerPlayer player) {
        savePlayer(player);
        playerList.remove(player);
    }

    /** Saves every player's inventory and every dirty saved data of the world. */
    public void saveAll() {
        playerList.getPlayers().forEach(this::savePlayer);
        overworld.getDataStorage().save();
    }

    private void savePlayer(ServerPlayer player) {
        ListTag slots = new ListTag();
        var items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                CompoundTag slot = saveStack(items.get(i));
                slot.putInt("Slot", i);
                slots.add(slot);
            }
        }
        // The inventory lives in the world's saved data under playerdata_ plus the UUID, unlike
        // Minecraft, which writes each player to a file of its own in the playerdata folder.
        PlayerData data = playerData(player.getUUID());
        data.tag = new CompoundTag();
        data.tag.put("Inventory", slots);
        data.setDirty();
    }

    private PlayerData playerData(UUID id) {
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(PlayerData::new, (tag, registries) -> new PlayerData(tag)), "playerdata_" + id);
    }

    /** A component is kept as text: its type letter and value (s: text, i: number, m: map id). */
    private static CompoundTag saveStack(ItemStack stack) {
        // Unlike Minecraft's codec-encoded components, each value is kept as text with a
        // one-letter prefix, so any value other than an Integer or MapId loads back as its
        // toString string.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        tag.putInt("count", stack.getCount());
        CompoundTag components = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> entry : stack.components().entrySet()) {
            Object value = entry.getValue();
            String text = value instanceof Integer number ? "i:" + number
                    : value instanceof MapId map ? "m:" + map.id() : "s:" + value;
            components.putString(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey()).toString(), text);
        }
        tag.put("components", components);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static ItemStack loadStack(CompoundTag tag) {
        var item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id")));
        if (item == null) {
            return null;
        }
        ItemStack stack = new ItemStack(item, tag.getInt("count"));
        CompoundTag components = tag.getCompound("components");
        for (String key : components.getAllKeys()) {
            var type = (DataComponentType<Object>) BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(key));
            String text = components.getString(key);
            String value = text.substring(2);
            if (type != null) {
                stack.set(type, switch (text.charAt(0)) {
                    case 'i' -> Integer.parseInt(value);
                    case 'm' -> new MapId(Integer.parseInt(value));
                    default -> value;
                });
            }
        }
        return stack;
    }

    /** A player's saved inventory, kept with the world's saved data. */
    private static final class PlayerData extends SavedData {
        private CompoundTag tag;

        PlayerData() {
            this(new CompoundTag());
        }

        PlayerData(CompoundTag tag) {
            this.tag = tag;
        }

        @Override
        public CompoundTag save(CompoundTag out, HolderLookup.Provider registries) {
            out.put("Inventory", tag.getList("Inventory", Tag.TAG_COMPOUND));
            return out;
        }
    }
}
