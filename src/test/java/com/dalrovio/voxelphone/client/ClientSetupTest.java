/*
 * Checks what the client sets up for the phone item and for icon makers: the item's colour
 * handler, how the held phone is drawn, and the icon templates copied into the game directory.
 * Before the game starts, the setup callback writes a custom app_blank_red.png. That lets the
 * second test tell that a file already present is kept, while the other templates are copied from
 * the mod's resources.
 */
package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.item.ModItems;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

/** What the client sets up for the phone item and for icon makers. */
class ClientSetupTest extends HeldPhoneTest {
    /**
     * Relative to the game directory; the same path is used for the file written before start and
     * for the checks.
     */
    private static final String TEMPLATES = "config/voxelphone/assets/templates";

    @BeforeAll
    static void startGame() {
        start(dir -> write(dir.resolve(TEMPLATES).resolve("app_blank_red.png"), "my own red".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void thePhoneIsTintedByItsBodyColourAndDrawnWithItsScreen() {
        ItemColor tint = RegisterColorHandlersEvent.Item.colorFor(ModItems.VOXEL_PHONE.get());
        ItemStack phone = new ItemStack(ModItems.VOXEL_PHONE.get());
        // With no body colour set, layer 0 is tinted 0xFF3E415B. A set colour 0x12D02020 comes
        // back as 0xFFD02020, so its alpha byte is replaced by full opacity. Layer 1 stays plain
        // white.
        assertEquals(0xFF3E415B, tint.getColor(phone, 0));
        phone.set(ModDataComponents.BODY_COLOR.get(), 0x12D02020);
        assertEquals(0xFFD02020, tint.getColor(phone, 0));
        assertEquals(0xFFFFFFFF, tint.getColor(phone, 1));

        // The held phone: its model, with the server's picture of its home screen over it.
        input("tick");
        assertShows("item model voxelphone:item/voxelphone");
        assertShows("item overlay voxelphone:dynamic/item-screen/" + held(dev()).id());
    }

    @Test
    void blankIconTemplatesAreCopiedAndEditedOnesKept() throws IOException {
        Path templates = gameDir.resolve(TEMPLATES);
        try (Stream<Path> files = Files.list(templates); InputStream blue = getClass().getResourceAsStream(
                "/assets/voxelphone/templates/app_blank_blue.png")) {
            // Thirteen files are expected after setup, the edited red one included, and the blue
            // one must match the bundled resource byte for byte.
            assertEquals(13, files.count());
            assertArrayEquals(blue.readAllBytes(), Files.readAllBytes(templates.resolve("app_blank_blue.png")));
        }
        assertEquals("my own red", Files.readString(templates.resolve("app_blank_red.png")));
    }
}
