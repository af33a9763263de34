// Stand-in for Minecraft's SoundManager: a played sound is printed and kept in a list instead of heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    /** Every sound id played, in order. */
    public final List<String> played = new ArrayList<>();

    public void play(SimpleSoundInstance sound) {
        String id = sound.getLocation().toString();
        played.add(id);
        System.out.println("[sound] " + id);
    }
}
