// Stand-in for Minecraft's CameraType: first person or the third-person view facing the player.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_FRONT
}
