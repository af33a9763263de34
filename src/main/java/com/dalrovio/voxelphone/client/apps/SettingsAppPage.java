/*
 * Drives the phone's settings app across four pages (main, backgrounds, details, about), chosen by
 * the suffix of the page path. The main page lists silent mode, wallpaper, three tones and links
 * to the other pages, and its clicks either send actions through the screen or navigate. Tone rows
 * cycle through the fixed list of tones, updating the screen locally, playing a preview and then
 * sending the choice as a media action. The backgrounds page shows 12 bundled wallpapers as a
 * paged 3×3 grid whose page is the only state this class keeps.
 */
package com.dalrovio.voxelphone.client.apps;

import com.dalrovio.voxelphone.client.PhoneAppPages;
import com.dalrovio.voxelphone.client.PhoneScreen;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.phone.PhoneService;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public final class SettingsAppPage implements IPhoneAppPage {
    public static final String MAIN_PATH = "settings/main";
    public static final String BACKGROUNDS_PATH = "settings/backgrounds";
    public static final String DETAILS_PATH = "settings/details";
    public static final String ABOUT_PATH = "settings/about";
    /**
     * Index of the wallpaper page shown, 0 or 1, as set by maxBackgroundScrollRow.
     */
    private int backgroundScrollRow;

    @Override
    public void renderAppPage(final PhoneScreen screen, final GuiGraphics graphics, final ResourceLocation pageLocation) {
        final String path = pageLocation.getPath();
        if (path.endsWith("backgrounds")) {
            this.renderBackgrounds(screen, graphics);
        } else if (path.endsWith("details")) {
            this.renderDetails(screen, graphics);
        } else if (path.endsWith("about")) {
            this.renderAbout(screen, graphics);
        } else {
            this.renderMain(screen, graphics);
        }
    }

    private boolean isBackgrounds(final ResourceLocation pageLocation) {
        return pageLocation.getPath().endsWith("backgrounds");
    }

    private void renderMain(final PhoneScreen screen, final GuiGraphics graphics) {
        screen.drawTitle(graphics, "SETTINGS");
        // Rows sit 11 pixels apart starting at y 27; mouseClicked checks the same 9-pixel bands,
        // so moving a row here needs the same change there.
        screen.drawRow(graphics, 27, "Silent mode", screen.silent() ? "ON" : "OFF", 0xFF5B8FA6);
        screen.drawRow(graphics, 38, "Wallpaper", screen.wallpaperLabel(), 0xFF8A5E8A);
        screen.drawRow(graphics, 49, "Ring tone", toneLabel(screen.ringTone()), 0xFFB77B52);
        screen.drawRow(graphics, 60, "Text tone", toneLabel(screen.textTone()), 0xFF5B8FA6);
        screen.drawRow(graphics, 71, "Push tone", toneLabel(screen.pushTone()), 0xFF8A5E8A);
        screen.drawRow(graphics, 82, "Phone Details", "", 0xFF6A9C76);
        screen.drawRow(graphics, 93, "App Management", "", 0xFFB75A52);
        screen.drawRow(graphics, 104, "About VoxelPhone", "", 0xFF8A5E8A);
        screen.drawBack(graphics);
    }

    private void renderBackgrounds(PhoneScreen screen, GuiGraphics graphics) {
        // Clamped in case the page count has shrunk since the last scroll.
        this.backgroundScrollRow = Math.min(this.backgroundScrollRow, maxBackgroundScrollRow());
        screen.drawTitle(graphics, "BACKGROUNDS");
        // Each page starts nine wallpapers further on; page 1 starts at 9 and draws only 12-9 = 3
        // tiles.
        final int first = this.backgroundScrollRow * 9;
        for (int index = 0; index < Math.min(9, 12 - first); index++) {
            final int number = first + index + 1;
            final int x = 6 + index % 3 * 24;
            final int y = 28 + index / 3 * 27;
            // The tile border is highlighted when the current wallpaper id matches this tile's
            // "bundled:bg-N" id.
            graphics.fill(x, y, x + 22, y + 22, screen.wallpaper().equals("bundled:bg-" + number) ? 0xFF8A5E8A : 0xFF080A10);
            screen.blitThemed(graphics, "bgs/bg-" + number + ".png", screen.themed("bgs/bg-" + number + ".png", ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/bgs/bg-" + number + ".png")), x + 1, y + 1, 20, 20, 128, 192);
            screen.drawSmallCentered(graphics, Integer.toString(number), x + 11, y + 22, 0xFFFFFFFF);
        }
        screen.drawPageIndicator(graphics, 41.0F, 109.0F, false, maxBackgroundScrollRow() + 1, this.backgroundScrollRow, 0xFF8D9AB0);
        screen.drawBack(graphics);
    }

    private void renderDetails(PhoneScreen screen, GuiGraphics graphics) {
        screen.drawTitle(graphics, "PHONE DETAILS");
        screen.drawRow(graphics, 30, "Owner", screen.ownerName(), 0xFF6A9C76);
        screen.drawRow(graphics, 41, "Phone number", screen.phoneNumber(), 0xFF5B8FA6);
        screen.drawSmallCentered(graphics, "Activation Date", 41.0F, 56.0F, 0xFF8D9AB0);
        screen.drawSmallCentered(graphics, screen.activationDateLabel(), 41.0F, 65.0F, 0xFFC7D5EE);
        // Drops the alpha byte and prints six hex digits, so 0xFF3A7BD5 reads "#3A7BD5".
        screen.drawRow(graphics, 75, "Body Color", String.format("#%06X", screen.bodyColor() & 0xFFFFFF), 0xFF8A5E8A);
        screen.drawBack(graphics);
    }

    private void renderAbout(PhoneScreen screen, GuiGraphics graphics) {
        screen.drawTitle(graphics, "ABOUT VOXELPHONE");
        screen.drawSmallCentered(graphics, "VoxelPhone", 41.0F, 38.0F, 0xFFFFFFFF);
        screen.drawSmallCentered(graphics, "Created by PixelOtter", 41.0F, 48.0F, 0xFFC7D5EE);
        screen.drawRow(graphics, 62, "Discord", "OPEN", 0xFF7289DA);
        screen.drawRow(graphics, 73, "Twitch", "OPEN", 0xFF9146FF);
        screen.drawBack(graphics);
    }

    @Override
    public boolean mouseScrolled(final PhoneScreen screen, final double mouseX, final double mouseY, final double scrollAmount, final ResourceLocation pageLocation) {
        if (!this.isBackgrounds(pageLocation)) {
            return false;
        }
        // Only the sign of the wheel amount is used, so each notch moves exactly one page, up for
        // positive amounts.
        this.backgroundScrollRow = Math.max(0, Math.min(maxBackgroundScrollRow(), this.backgroundScrollRow - (int) Math.signum(scrollAmount)));
        return true;
    }

    @Override
    public boolean mouseClicked(final PhoneScreen screen, final double mouseX, final double mouseY, final int button, final ResourceLocation pageLocation) {
        if (button != 0) {
            return false;
        }
        final int x = screen.logicalX(mouseX);
        final int y = screen.logicalY(mouseY);
        final String path = pageLocation.getPath();
        // The back strip goes home from every settings page, so it is tested before the per-page
        // checks.
        if (y >= 114 && y <= 123) {
            screen.navigateHome();
            return true;
        }
        if (!path.endsWith("main") && !path.endsWith(MAIN_PATH)) {
            if (path.endsWith("backgrounds")) {
                // The x >= 6 and y >= 28 checks below are needed because integer division rounds
                // toward zero, giving column or row 0 for the few pixels just before the grid.
                final int column = (x - 6) / 24;
                final int row = (y - 28) / 27;
                // Page 1, row 0, column 2 gives 9 + 0 + 2 = 11, which sends "bundled:bg-12"; the
                // index < 12 check rejects empty cells on page 1.
                final int index = this.backgroundScrollRow * 9 + row * 3 + column;
                if (x >= 6 && column >= 0 && column < 3 && y >= 28 && row >= 0 && row < 3 && index < 12) {
                    screen.sendMediaAction("wallpaper", "bundled:bg-" + (index + 1));
                    return true;
                } else {
                    return false;
                }
            } else if (path.endsWith("about")) {
                // These bands match the two "OPEN" rows drawn by renderAbout at y 62 and 73.
                if (y >= 62 && y < 71) {
                    Util.getPlatform().openUri("https://discord.gg/EXAMPLE");
                    return true;
                } else if (y >= 73 && y < 82) {
                    Util.getPlatform().openUri("https://twitch.tv/examplechannel");
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (y >= 27 && y < 36) {
            screen.sendAction("toggle_silent", "");
            return true;
        } else if (y >= 38 && y < 47) {
            screen.navigateTo(location(BACKGROUNDS_PATH));
            return true;
        } else if (y >= 49 && y < 58) {
            // The tone is set locally before the action is sent, so the label and preview change
            // at once.
            final String next = nextTone(screen.ringTone());
            screen.setRingTone(next);
            previewTone(next);
            screen.sendMediaAction("ring_tone", next);
            return true;
        } else if (y >= 60 && y < 69) {
            final String next = nextTone(screen.textTone());
            screen.setTextTone(next);
            previewTone(next);
            screen.sendMediaAction("text_tone", next);
            return true;
        } else if (y >= 71 && y < 80) {
            final String next = nextTone(screen.pushTone());
            screen.setPushTone(next);
            previewTone(next);
            screen.sendMediaAction("push_tone", next);
            return true;
        } else if (y >= 82 && y < 91) {
            screen.navigateTo(location(DETAILS_PATH));
            return true;
        } else if (y >= 93 && y < 102) {
            return this.openAppManagement(screen);
        } else if (y >= 104 && y < 113) {
            screen.navigateTo(location(ABOUT_PATH));
            return true;
        } else {
            return false;
        }
    }

    private boolean openAppManagement(final PhoneScreen screen) {
        screen.navigateTo(AppStoreAppPage.manageLocation());
        return true;
    }

    private static int maxBackgroundScrollRow() {
        // Two pages cover the 12 wallpapers at nine per page.
        return 1;
    }

    private static String toneLabel(final String tone) {
        // The label is the text after the last dot, upper-cased: "a.b.chime" becomes "CHIME". A
        // tone with no dot shows whole.
        return tone.substring(tone.lastIndexOf('.') + 1).toUpperCase();
    }

    private static void previewTone(final String toneId) {
        // Returns without sound when no sound event is found for the tone id.
        final SoundEvent soundEvent = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(toneId));
        if (soundEvent == null) {
            return;
        }
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(soundEvent, 0.8F));
    }

    private static String nextTone(final String tone) {
        final List<String> tones = PhoneService.TONES;
        // An unknown tone gives index -1 and so wraps to the first tone; the last tone wraps back
        // to the first as well.
        return tones.get((tones.indexOf(tone) + 1) % tones.size());
    }

    public static ResourceLocation location(final String pagePath) {
        return PhoneAppPages.pageLocationId("voxelphone", pagePath);
    }

    public static ResourceLocation mainLocation() {
        return location(MAIN_PATH);
    }
}
