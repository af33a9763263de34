// Stand-in for Minecraft's Player: profile, inventory, view angles, level and permission.
package net.minecraft.world.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player {
    private final Level level;
    private final GameProfile profile;
    private final Inventory inventory;
    private float yRot;
    private float xRot;
    /** Operator level: 4 for the local player of a single-player world, 0 for others. */
    public int permissionLevel;
    private int blockX;
    private int blockY = 64;
    private int blockZ;

    protected Player(Level level, GameProfile profile, Inventory inventory) {
        this.level = level;
        this.profile = profile;
        this.inventory = inventory;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public UUID getUUID() {
        return profile.getId();
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** Chat or, with actionBar, the line above the hotbar. */
    public abstract void displayClientMessage(Component message, boolean actionBar);

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** Mouse movement turns the view: 0.15 degrees a unit, pitch kept within straight up and down. */
    public void turn(double yaw, double pitch) {
        yRot += (float) yaw * 0.15F;
        xRot = Math.max(-90.0F, Math.min(90.0F, xRot + (float) pitch * 0.15F));
    }

    /** There is no world to throw the stack into: the drop is printed. */
    public void drop(ItemStack stack, boolean randomly) {
        System.out.println("[drop] " + profile.getName() + " dropped " + stack);
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public Level level() {
        return level;
    }

    public int getBlockX() {
        return blockX;
    }

    public int getBlockY() {
        return blockY;
    }

    public int getBlockZ() {
        return blockZ;
    }
}
