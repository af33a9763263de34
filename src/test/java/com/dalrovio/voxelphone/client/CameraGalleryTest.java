/*
 * Tests the camera, the gallery and the photo pickers in the text and contacts apps, on a world
 * whose server config makes printing use up paper. Each test gets a new phone from newPhone with
 * its own number, and most create stored photos with photo(dev()). Gallery and picker tests wait
 * until the thumbnails are drawn before clicking them. Payloads sent directly check that print,
 * delete, wallpaper and download requests naming another phone's photo are refused, and that
 * printing without paper produces no map.
 */
package com.dalrovio.voxelphone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.dalrovio.voxelphone.client.cache.PhonePhotoTextureCache;
import com.dalrovio.voxelphone.network.PhoneMediaActionPayload;
import com.dalrovio.voxelphone.network.PhotoActionPayload;
import com.dalrovio.voxelphone.network.PhotoDownloadPayload;
import com.dalrovio.voxelphone.phone.PhonePhoto;
import com.dalrovio.voxelphone.phone.PhoneRecord;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class CameraGalleryTest extends PhoneAppTest {
    @BeforeAll
    static void startGame() {
        // The config is written into the new game folder before start, so the server reads it when
        // the world loads. With printConsumesPaper, each print takes one paper.
        start(dir -> write(dir.resolve("world/serverconfig/voxelphone-server.toml"),
                "[media]\nprintConsumesPaper = true\n".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void theCameraSavesA128PixelPhotoAndSaysSo() throws IOException {
        PhoneRecord phone = newPhone(0);
        cooldown(2000); // one upload per player each 2 s
        openApp("app_camera.png");
        assertTrue(screenText().contains("Right click to capture"), screenText());
        // The trailing 1 makes this a right click, which the camera screen says captures.
        input("click 200 200 1");
        assertTrue(screenText().contains("Uploading..."), screenText());
        // One tick lets the upload finish, and the screen then reports the result.
        input("tick");
        assertTrue(screenText().contains("Photo saved"), screenText());
        PhonePhoto photo = phones().photosFor(phone.id()).iterator().next();
        // The stored PNG is found by fileName under world/voxelphone/photos and read back to check
        // its size.
        var image = ImageIO.read(gameDir.resolve("world/voxelphone/photos").resolve(photo.fileName()).toFile());
        assertEquals(128, image.getWidth());
        assertEquals(128, image.getHeight());
    }

    @Test
    void aClickWhileACaptureIsPendingIsIgnored() {
        PhoneRecord phone = newPhone(1);
        cooldown(2000); // one upload per player each 2 s
        openApp("app_camera.png");
        // The view moves, so the capture waits for it to settle.
        game.minecraft.player.turn(40, 0);
        input("click 200 200 1");
        assertTrue(screenText().contains("Capturing..."), screenText());
        // A second right click while a capture is pending must not start another capture, which
        // the photo count of 1 confirms.
        input("click 200 200 1");
        assertTrue(screenText().contains("Capturing..."), screenText());
        input("tick 2");
        assertTrue(screenText().contains("Photo saved"), screenText());
        assertEquals(1, phones().photosFor(phone.id()).size());
    }

    @Test
    void theGalleryShowsPrintsSetsAsWallpaperAndDeletesAPhoto() {
        PhoneRecord phone = newPhone(2);
        PhonePhoto kept = photo(dev());
        PhonePhoto photo = photo(dev());
        // Two paper go in slot 8, so one print should leave 1.
        dev().getInventory().items.set(8, new ItemStack(Items.PAPER, 2));
        openApp("app_gallery.png");
        // Both thumbnails must be on screen before one of them can be clicked.
        waitFor("dynamic/photo/" + kept.id(), "dynamic/photo/" + photo.id());
        assertTrue(screenText().contains("GALLERY 2"), screenText());
        click("dynamic/photo/" + photo.id());
        click("PRINT");
        assertEquals(1, dev().getInventory().items.get(8).getCount());
        assertTrue(dev().getInventory().items.stream().anyMatch(stack -> stack.is(Items.FILLED_MAP)));
        click("WALLPAPER");
        assertEquals("photo:" + photo.id(), held(dev()).wallpaper());
        cooldown(250);
        // Deleting the photo that is the wallpaper sets the wallpaper back to bundled:bg-1, as the
        // last assert checks.
        click("DELETE");
        assertTrue(screenText().contains("GALLERY 1"), screenText());
        assertEquals(List.of(kept), List.copyOf(phones().photosFor(phone.id())));
        assertEquals("bundled:bg-1", held(dev()).wallpaper());
    }

    @Test
    void printingNeedsPaperAndAnotherPhonesPhotoIsRefused() {
        // foreign belongs to phone 4. Phone 3 is then held, so every request below names a photo
        // that is not on the held phone.
        newPhone(4);
        PhonePhoto foreign = photo(dev());
        PhoneRecord phone = newPhone(3);
        PhonePhoto own = photo(dev());
        String id = phone.id().toString();
        // Removes all paper and maps, so the first print has nothing to use and no map already
        // present can mislead the check.
        dev().getInventory().items.replaceAll(stack -> stack.is(Items.PAPER) || stack.is(Items.FILLED_MAP) ? ItemStack.EMPTY : stack);
        send(new PhotoActionPayload(id, "print", own.id().toString()), 1000); // no paper, and this world's prints take some
        dev().getInventory().items.set(8, new ItemStack(Items.PAPER, 1));
        send(new PhotoActionPayload(id, "print", foreign.id().toString()), 1000);
        send(new PhotoActionPayload(id, "delete", foreign.id().toString()), 250);
        send(new PhoneMediaActionPayload(id, "wallpaper", "photo:" + foreign.id()), 250);
        // Downloading a photo from another phone must not put it in the client's texture cache.
        send(new PhotoDownloadPayload(id, foreign.id().toString()), 100);

        assertTrue(dev().getInventory().items.stream().noneMatch(stack -> stack.is(Items.FILLED_MAP)));
        assertEquals(1, dev().getInventory().items.get(8).getCount());
        assertTrue(phones().photo(foreign.id()).isPresent());
        assertEquals("bundled:bg-1", held(dev()).wallpaper());
        assertNull(PhonePhotoTextureCache.get(foreign.id()));
    }

    @Test
    void thePickedPhotoIsHighlightedWhenThePickerReopens() {
        newPhone(5);
        PhonePhoto other = photo(dev());
        PhonePhoto picked = photo(dev());
        openApp("app_text.png");
        click("+ TEXT NUMBER");
        // Starts a message to 123456 and confirms it with key 257 (Enter), so the photo button is
        // available.
        input("type 123456", "key 257");
        click("symb_photo.png");
        waitFor("dynamic/photo/" + other.id(), "dynamic/photo/" + picked.id());
        click("dynamic/photo/" + picked.id());
        click("symb_photo.png");
        // The picked photo's cell gets the highlight fill and the other cell the plain fill. The
        // contacts picker below must behave the same way.
        assertEquals("fill #ff6a9c76", cellOf(picked));
        assertEquals("fill #ff080a10", cellOf(other));

        openApp("app_contacts.png");
        click("+ CONTACT");
        click("PHOTO");
        waitFor("dynamic/photo/" + other.id(), "dynamic/photo/" + picked.id());
        click("dynamic/photo/" + picked.id());
        click("PHOTO");
        assertEquals("fill #ff6a9c76", cellOf(picked));
        assertEquals("fill #ff080a10", cellOf(other));
    }

    /** The fill drawn under a photo's thumbnail. */
    private static String cellOf(PhonePhoto photo) {
        List<String> lines = screen();
        for (int i = 1; i < lines.size(); i++) {
            if (lines.get(i).contains("dynamic/photo/" + photo.id())) {
                return lines.get(i - 1).replaceAll(" at .*", "");
            }
        }
        throw new AssertionError("No thumbnail of " + photo.id() + "\n" + screenText());
    }
}
