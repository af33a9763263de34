/*
 * Draws a small phone in the lower-right corner of the game screen and routes input to one of
 * three layers: a pull-down notification drawer, the home app grid, or an app page object. Each
 * render computes the phone's scale and position and stores them in phoneX, phoneY and phoneScale.
 * Every mouse handler then converts screen coordinates into the 82x136 logical space with those
 * stored values, so input lines up only after a frame has been drawn. applySnapshot replaces the
 * server-provided lists and feeds the texture and theme caches, while user actions leave as
 * network payloads that all carry this phone's id. App pages get this screen passed in and use its
 * public drawing helpers, accessors, navigation and send methods.
 */
package com.dalrovio.voxelphone.client;

import com.dalrovio.voxelphone.VoxelPhone;
import com.dalrovio.voxelphone.client.api.IPhoneAppPage;
import com.dalrovio.voxelphone.client.apps.AppStoreAppPage;
import com.dalrovio.voxelphone.client.apps.AttachmentPickerPage;
import com.dalrovio.voxelphone.client.apps.ContactsAppPage;
import com.dalrovio.voxelphone.client.apps.GalleryAppPage;
import com.dalrovio.voxelphone.client.apps.GroupAppPage;
import com.dalrovio.voxelphone.client.apps.NotesAppPage;
import com.dalrovio.voxelphone.client.apps.SettingsAppPage;
import com.dalrovio.voxelphone.client.apps.TextsAppPage;
import com.dalrovio.voxelphone.client.cache.CustomAppIconCache;
import com.dalrovio.voxelphone.client.cache.PhonePhotoTextureCache;
import com.dalrovio.voxelphone.client.cache.PhoneThemeCache;
import com.dalrovio.voxelphone.client.cache.PushNotificationClientCache;
import com.dalrovio.voxelphone.item.ModDataComponents;
import com.dalrovio.voxelphone.network.PhoneAppActionPayload;
import com.dalrovio.voxelphone.network.PhoneContactActionPayload;
import com.dalrovio.voxelphone.network.PhoneGroupActionPayload;
import com.dalrovio.voxelphone.network.PhoneMediaActionPayload;
import com.dalrovio.voxelphone.network.PhoneModAppSnapshot;
import com.dalrovio.voxelphone.network.PhoneNoteActionPayload;
import com.dalrovio.voxelphone.network.PhoneSnapshotPayload;
import com.dalrovio.voxelphone.network.PhoneTextActionPayload;
import com.dalrovio.voxelphone.network.PhotoActionPayload;
import com.dalrovio.voxelphone.network.QsTileSnapshot;
import com.dalrovio.voxelphone.network.RefreshPhoneScreenPayload;
import com.dalrovio.voxelphone.network.UpdatePhoneLayoutPayload;
import com.dalrovio.voxelphone.phone.PhoneAppMetadata;
import com.dalrovio.voxelphone.phone.PhoneContact;
import com.dalrovio.voxelphone.phone.PhoneGroup;
import com.dalrovio.voxelphone.phone.PhoneMessage;
import com.dalrovio.voxelphone.phone.PhoneNote;
import com.dalrovio.voxelphone.phone.PhoneNumberEntry;
import com.dalrovio.voxelphone.phone.PhonePhoto;
import com.dalrovio.voxelphone.phone.PhoneService;
import com.dalrovio.voxelphone.theme.PhoneThemePalette;
import com.dalrovio.voxelphone.theme.PhoneThemeSnapshot;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Screen for one phone item, keeping a copy of the stack plus whatever the last matching snapshot
 * supplied. page, activeAppPage and activeAppLocation together decide what renderPage draws and
 * which app page receives input. The gesture fields decide whether the drawer or the page
 * underneath gets a press.
 */
public final class PhoneScreen extends Screen {
    /**
     * All drawing after the pose scale in render happens in this 82x136 logical space, and all hit
     * tests compare against logical pixels.
     */
    private static final int LOGICAL_WIDTH = 82;
    private static final int LOGICAL_HEIGHT = 136;
    private static final int HOME_COLUMNS = 4;
    private static final int HOME_ROWS = 4;
    /**
     * Sixteen slots per home page, so a slot index is homePage * 16 + row * 4 + column. For
     * example, page 1, row 2, column 3 gives 16 + 8 + 3 = 27.
     */
    private static final int HOME_SLOTS_PER_PAGE = HOME_COLUMNS * HOME_ROWS;
    private static final int HOME_ICON_SIZE = 14;
    /**
     * Each cell is 18 px but an icon is only 14 px, leaving a 4 px gap. appSlotAt maps presses in
     * that gap to no slot. The grid starts at x = 7 and y = 28.
     */
    private static final int HOME_CELL_SIZE = 18;
    private static final int HOME_GRID_X = 7;
    private final ItemStack phone;
    /**
     * App ids in home-slot order, where a blank string marks an empty slot. applySnapshot refills
     * the list in place, a drag-and-drop swaps entries and pads with blanks, and the whole list is
     * sent back in UpdatePhoneLayoutPayload.
     */
    private final List<String> appOrder = new ArrayList<>();
    private List<String> installedApps = List.of();
    private List<PhoneModAppSnapshot> modApps = List.of();
    private List<PhoneThemeSnapshot> themes = List.of();
    private List<QsTileSnapshot> qsTiles = List.of();
    private int qsPage = 0;
    private List<PhoneNote> notes = List.of();
    private List<PhoneContact> contacts = List.of();
    private List<UUID> blockedPlayers = List.of();
    private List<PhoneContact> onlinePlayers = List.of();
    private List<PhoneMessage> messages = List.of();
    private List<PhoneNumberEntry> contactNumbers = List.of();
    private List<PhoneGroup> groups = List.of();
    private List<PhonePhoto> photos = List.of();
    /**
     * String key passed in every payload and cache call. phoneUuid is parsed from it and stays
     * null when it is not a UUID, in which case the unread counters return 0.
     */
    private String phoneId;
    private UUID phoneUuid;
    private String phoneNumber;
    private String ownerName = "Unknown";
    private long activationDate;
    private int bodyColor;
    private boolean silent;
    private String wallpaper = "bundled:bg-1";
    private String ringTone = "minecraft:block.note_block.pling";
    private String textTone = "minecraft:entity.experience_orb.pickup";
    private String pushTone = "minecraft:block.note_block.pling";
    private String activeThemeId = "";
    private String activeThemeHash = "";
    private int homePage;
    /**
     * -1 while no app is being dragged. A left press on a filled home slot sets it, and
     * mouseReleased always clears it after acting on the drop.
     */
    private int draggingIndex = -1;
    // Notification drawer: swipe down from the header opens the shade, swipe up / tap outside closes.
    // All coordinates are logical phone-screen pixels (0..82, 0..136).
    private static final float DRAWER_RESERVED_Y = 20f; // below header
    private static final float DRAWER_RESERVED_HEIGHT = 22f;
    private static final float DRAWER_SCREEN_BOTTOM = 128f; // phone content bottom edge used by the shade
    private static final float DRAWER_LIST_TOP = 42f; // below quick settings
    private static final float DRAWER_LIST_BOTTOM = 120f; // top of the close handle
    private static final float DRAWER_BUFFER_Y = 120f;
    private static final float DRAWER_BUFFER_HEIGHT = 8f;
    private static final float DRAWER_OPEN_PULL_THRESHOLD = 10f; // header drags shorter than this do not move the drawer
    private static final float DRAG_THRESHOLD_PX = 3f; // movement past this turns a tap into a drag
    private static final float DRAWER_CLOSE_MID_Y = 68f; // above: close on release; below: snap fully open
    /**
     * Records which gesture the current left press owns. mouseClicked sets it, mouseDragged reads
     * it, and mouseReleased reads it and resets it to CLAIM_NONE before anything else.
     */
    private static final int CLAIM_NONE = 0;
    private static final int CLAIM_HEADER_PULL = 1;
    private static final int CLAIM_CLOSE_SWIPE = 2;
    private static final int CLAIM_LIST_DRAG = 3;
    /**
     * renderDrawer moves this toward drawerOpen by 0.15 per frame, except while a header pull or
     * close swipe sets it directly from the pointer.
     */
    private float drawerPull = 0f; // 0 = closed, 1 = fully open
    private boolean drawerOpen = false;
    /**
     * Scroll offset in bubble rows of 14 logical px, not pixels. renderDrawer clamps it to the
     * longest scroll the current list allows.
     */
    private float drawerScrollRow = 0f;
    private int gestureClaim = CLAIM_NONE;
    private float pressLogicalX = 0f;
    private float pressLogicalY = 0f;
    private float dragAccumY = 0f;
    private boolean gestureMoved = false;
    /**
     * Written at the start of every render. phoneScale stays 0 until the first frame, and most
     * handlers check it before dividing by it.
     */
    private int phoneX;
    private int phoneY;
    private float phoneScale;
    private Page page = Page.HOME;
    private ResourceLocation activeAppLocation;
    private IPhoneAppPage activeAppPage;
    /**
     * navigateTo(location) reuses this value, so sub-pages opened inside one app keep that app's
     * id. navigateHome clears it.
     */
    private String activeModAppId = "";
    private String selectedAttachmentPhotoId = "";
    /**
     * Contact-editor drafts. saveEditedContact sends them as an update when editingContactId is
     * set, or as an add otherwise, and clearContactEditor resets all of them.
     */
    private String contactNumberDraft = "";
    private String contactNameDraft = "";
    private String contactPhotoDraft = "";
    private String editingContactId = "";
    private boolean editingContactName = true;
    private boolean pickingContactPhoto;
    private String storeCategory = "All";
    // Page indicator: held at full alpha after activity, then fades out; new activity fades it
    // back in from its current alpha before settling into the hold again.
    private long indicatorActivityAt = Util.getMillis();
    private long indicatorShownAt = Util.getMillis();
    private float indicatorAlphaAtActivity = 1f;
    private Page indicatorPage = Page.HOME;
    private static final float DRAWER_ANIM_SPEED = 3.0f;
    private static final int QS_COLUMNS = 4;
    private static final int QS_TILE = 16;
    private static final int QS_TILE_TOP = 22;
    private static final int QS_ICON = 16;
    private static final float NOTIFICATION_ICON_SIZE = 4f;
    private static final int NOTIFICATION_SUMMARY_LENGTH = 28;

    // Page indicators: current page is a diamond/square, pages past the visible window collapse
    // into a "more" chevron pointing toward them.
    private static final String PAGE_CURRENT_VERTICAL = "■";
    private static final String PAGE_OTHER_VERTICAL = "□";
    private static final String PAGE_CURRENT = "◆";
    private static final String PAGE_OTHER = "◇";
    private static final String PAGE_MORE_BEFORE_H = "◀";
    private static final String PAGE_MORE_AFTER_H = "▶";
    private static final String PAGE_MORE_BEFORE_V = "▲";
    private static final String PAGE_MORE_AFTER_V = "▼";
    /**
     * Three seconds at full alpha, then two seconds fading out, so an untouched indicator is gone
     * five seconds after it appears. Fade-in after new activity takes 200 ms.
     */
    private static final long INDICATOR_HOLD_MS = 3000L;
    private static final long INDICATOR_FADE_OUT_MS = 2000L;
    private static final long INDICATOR_FADE_IN_MS = 200L;

    /**
     * Reads id, number and body colour from the stack's data components, each with a default. A
     * stack without an id yields an empty phoneId and a null phoneUuid. Other fields keep their
     * defaults until applySnapshot supplies real values.
     */
    public PhoneScreen(ItemStack phone) {
        super(Component.literal("Voxel Phone"));
        this.phone = phone.copy();
        this.phoneId = phone.getOrDefault(ModDataComponents.PHONE_ID.get(), "");
        this.phoneNumber = phone.getOrDefault(ModDataComponents.PHONE_NUMBER.get(), "UNPAIRED");
        this.bodyColor = phone.getOrDefault(ModDataComponents.BODY_COLOR.get(), 0x3E415B);
        this.phoneUuid = parsePhoneId(phoneId);
    }

    /**
     * Builds the screen and lets ContactsAppPage seed the new-contact drafts before the caller
     * shows it, so the contact editor opens pre-filled.
     */
    public static PhoneScreen forNewContact(ItemStack phone, String name, String number) {
        PhoneScreen screen = new PhoneScreen(phone);
        ContactsAppPage.seedNewContact(screen, name, number);
        return screen;
    }

    @Override
    public void onClose() {
        PacketDistributor.sendToServer(new RefreshPhoneScreenPayload(phoneId));
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        PhonePhotoTextureCache.tick();
        float scale = Math.min(2f, Math.min(
            this.width * 0.2f / LOGICAL_WIDTH,
            this.height * 0.60f / LOGICAL_HEIGHT
        ));
        int displayWidth = Math.round(LOGICAL_WIDTH * scale);
        int displayHeight = Math.round(LOGICAL_HEIGHT * scale);
        int x = this.width - displayWidth - 8;
        int y = this.height - displayHeight - 8;
        this.phoneX = x;
        this.phoneY = y;
        this.phoneScale = scale;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0);
        graphics.pose().scale(scale, scale, 1);
        PhoneThemePalette palette = palette();
        // Three nested fills: the outer frame, then the body, then the screen panel. The body uses
        // the theme colour when the active theme sets one, otherwise bodyColor with its alpha
        // forced opaque.
        graphics.fill(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT, palette.outerFrameArgb());
        graphics.fill(2, 2, 80, 134, hasBodyOverride() ? palette.bodyArgb() : 0xFF000000 | this.bodyColor);
        graphics.fill(5, 7, 77, 128, palette.panelArgb());
        graphics.pose().pushPose();
        renderHeaderArea(graphics, palette, mouseX, mouseY, partialTick);
        renderPage(graphics);
        graphics.pose().popPose();
        // Drawer sits above the whole page.
        graphics.pose().pushPose();
        // Moving the drawer 10 units forward in depth keeps it drawn over page content and app
        // icons.
        graphics.pose().translate(0, 0, 10);
        renderDrawer(graphics, palette);
        graphics.pose().popPose();
        graphics.pose().popPose();
    }

    /**
     * Advances the open/close animation first, then draws. While drawerPull is between 0 and 1
     * only the panel background is drawn, and it grows downward. Quick settings, bubbles and the
     * close handle appear only once the pull reaches exactly 1.
     */
    private void renderDrawer(GuiGraphics graphics, PhoneThemePalette palette) {
        // While the finger drives the drawer (header pull or close swipe), skip the snap animation.
        if (gestureClaim != CLAIM_CLOSE_SWIPE && gestureClaim != CLAIM_HEADER_PULL) {
            float target = drawerOpen ? 1f : 0f;
            if (drawerPull != target) {
                float step = 0.15f;
                // Snaps when within one step, so opening from 0 takes seven frames: six steps
                // reach 0.9 and the remaining 0.1 snaps to 1.
                if (Math.abs(target - drawerPull) <= step) {
                    drawerPull = target;
                } else {
                    drawerPull += Math.signum(target - drawerPull) * step;
                }
            }
        }
        // The drawer is skipped only when it is both fully retracted and not meant to be open.
        // With drawerOpen set and a pull of 0, the first animation step still draws.
        if (drawerPull <= 0f && !drawerOpen) {
            // fully closed
            return;
        }
        float pull = drawerPull;
        // The panel's bottom edge moves from y 20 to 128 as pull goes from 0 to 1. A pull of 0.5
        // gives 20 + 108 * 0.5 = 74.
        int panelBottom = (int) (DRAWER_RESERVED_Y + (DRAWER_SCREEN_BOTTOM - DRAWER_RESERVED_Y) * pull);
        graphics.fill(5, (int) DRAWER_RESERVED_Y, 77, panelBottom, palette.panelArgb());
        if (pull < 1f) {
            return;
        }

        graphics.pose().pushPose();
        graphics.fill(7, QS_TILE_TOP, 75, 42, palette.headerArgb());
        renderQuickSettings(graphics, palette);
        graphics.pose().popPose();

        List<PushNotificationClientCache.DisplayEntry> entries = drawerEntries();
        if (entries.isEmpty()) {
            drawMicroCentered(graphics, "No notifications", 41, 81, palette.mutedTextArgb());
        } else {
            float bubbleH = 14f;
            // The list area is 120 - 42 = 78 px tall. Eight bubbles need 112 px, so maxScroll is
            // 34 px, about 2.43 rows, and drawerScrollRow is capped there.
            float maxScroll = Math.max(0f, entries.size() * bubbleH - (DRAWER_LIST_BOTTOM - DRAWER_LIST_TOP));
            drawerScrollRow = Math.min(drawerScrollRow, maxScroll / bubbleH);
            float y = DRAWER_LIST_TOP + 2f - drawerScrollRow * bubbleH;
            for (PushNotificationClientCache.DisplayEntry entry : entries) {
                // Only bubbles that overlap the list band are drawn. Each is filled 12 px tall,
                // leaving a 2 px gap before the next 14 px row.
                if (y + bubbleH >= DRAWER_LIST_TOP && y <= DRAWER_LIST_BOTTOM) {
                    graphics.fill(8, Math.round(y), 74, Math.round(y + bubbleH - 2f), 0xFF2A2A2A);
                    graphics.blit(entry.icon(), 10, Math.round(y + 4f), (int) NOTIFICATION_ICON_SIZE, (int) NOTIFICATION_ICON_SIZE, 0, 0, 32, 32, 32, 32);
                    drawSmallString(graphics, truncateNotificationString(entry.text()), 16f, Math.round(y + 4f), palette.primaryTextArgb());
                }
                y += bubbleH;
            }
        }
        // The close handle strip runs from y 120 to the bottom at 128, with a small bar in the
        // middle. mouseClicked treats presses here as a close swipe.
        graphics.fill(5, (int) DRAWER_LIST_BOTTOM, 77, (int) DRAWER_SCREEN_BOTTOM, palette.headerArgb());
        graphics.fill(31, 123, 51, 125, palette.mutedTextArgb());
    }

    private void renderQuickSettings(GuiGraphics graphics, PhoneThemePalette palette) {
        // One row of four tiles per page, labels beneath.
        graphics.pose().translate(0, 0, 1);
        // Number of quick-settings pages, rounded up: six tiles make two pages. qsPage is clamped
        // to it because a snapshot can remove tiles.
        int count = (qsTiles.size() + QS_COLUMNS - 1) / QS_COLUMNS;
        qsPage = Math.min(qsPage, Math.max(0, count - 1));
        for (int i = 0; i < QS_COLUMNS; i++) {
            int index = qsPage * QS_COLUMNS + i;
            if (index >= qsTiles.size()) {
                break;
            }
            QsTileSnapshot tile = qsTiles.get(index);
            // Tiles sit 17 px apart starting at x 7, so tile i spans from 7 + 17i to 23 + 17i.
            // mouseClicked uses the same formula for hit testing.
            int icoX = HOME_GRID_X + i * (QS_TILE + 1);
            graphics.blit(
                ResourceLocation.fromNamespaceAndPath(tile.onNamespace(), tile.stateOn() ? tile.onPath() : tile.offPath()),
                icoX, QS_TILE_TOP, QS_ICON, QS_ICON, 0, 0, 32, 32, 32, 32
            );
            drawMicroCentered(graphics, tile.label(), icoX + QS_ICON / 2f, 38.5f, palette.mutedTextArgb());
        }
        if (count > 1) {
            // A vertical indicator at the right edge shows which tile page is current, but only
            // when there is more than one page.
            drawPageIndicator(graphics, 78.5f, 30f, true, count, qsPage, 0xFF8D9AB0);
        }
    }

    /**
     * Drawn at one-third scale with the coordinates tripled, so callers still pass logical
     * positions. The colour goes through themedTextColor, so default text colours follow the
     * theme.
     */
    public void drawMicroCentered(GuiGraphics graphics, String text, float centerX, float y, int color) {
        graphics.pose().pushPose();
        graphics.pose().scale(0.3333f, 0.3333f, 1);
        graphics.drawCenteredString(font, Component.literal(text), Math.round(centerX * 3f), Math.round(y * 3f), themedTextColor(color));
        graphics.pose().popPose();
    }

    private List<PushNotificationClientCache.DisplayEntry> drawerEntries() {
        return PushNotificationClientCache.entries(phoneId);
    }

    private void renderHeaderArea(GuiGraphics graphics, PhoneThemePalette palette, int mouseX, int mouseY, float partialTick) {
        graphics.fill(7, 10, 75, 20, palette.headerArgb());
        // The clock uses a 12-hour format without a leading zero. Its right edge is fixed at 8
        // plus the width of "99:99", so the bar icons that follow start at the same x whatever the
        // time shows.
        String clock = DateTimeFormatter.ofPattern("h:mm").format(LocalTime.now());
        float clockAndIconsRight = 8f + microWidth("99:99");
        drawRightAlignedMicroString(graphics, clock, clockAndIconsRight, 11, palette.mutedTextArgb());
        drawNotificationIcons(graphics, clockAndIconsRight);
        drawRightAlignedMicroString(graphics, "VOXEL PHONE", 74, 11, palette.mutedTextArgb());
        // Runs each frame so the push cache can advance. The active push banner is hidden whenever
        // the drawer is open or partly pulled, and the title text shows instead.
        PushNotificationClientCache.tick(phoneId);
        PushNotificationClientCache.DisplayEntry activePush = drawerOpen || drawerPull > 0f ? null : PushNotificationClientCache.active(phoneId);
        if (activePush != null) {
            graphics.blit(activePush.icon(), 8, 15, (int) NOTIFICATION_ICON_SIZE, (int) NOTIFICATION_ICON_SIZE, 0, 0, 32, 32, 32, 32);
            drawNotificationString(graphics, truncateNotificationString(activePush.text()), 12, 15, palette.primaryTextArgb());
        } else {
            drawSmallCentered(graphics, "VOXEL PHONE", LOGICAL_WIDTH / 2f, 15, palette.primaryTextArgb());
        }
    }

    private void drawNotificationIcons(GuiGraphics graphics, float x) {
        // Nudged a quarter logical pixel down so they sit centered in the header strip.
        List<ResourceLocation> icons = PushNotificationClientCache.barIcons(phoneId);
        // Translating by a quarter pixel keeps the icon positions themselves whole-numbered. Each
        // following icon starts 4 px to the right.
        float lift = 0.25f;
        graphics.pose().pushPose();
        graphics.pose().translate(0, lift, 0);
        for (var icon : icons) {
            graphics.blit(icon, Math.round(x), 10, (int) NOTIFICATION_ICON_SIZE, (int) NOTIFICATION_ICON_SIZE, 0, 0, 32, 32, 32, 32);
            x += NOTIFICATION_ICON_SIZE;
        }
        graphics.pose().popPose();
    }

    private void drawNotificationIcon(GuiGraphics graphics, String icon, float x, float y) {
        graphics.blit(ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/notification/" + icon), Math.round(x), Math.round(y), (int) NOTIFICATION_ICON_SIZE, (int) NOTIFICATION_ICON_SIZE, 0, 0, 32, 32, 32, 32);
    }

    private String truncateNotificationString(String text) {
        // Ellipsize to NOTIFICATION_SUMMARY_LENGTH.
        if (text.length() <= NOTIFICATION_SUMMARY_LENGTH) {
            return text;
        }
        return text.substring(0, NOTIFICATION_SUMMARY_LENGTH) + "...";
    }

    public void drawNotificationString(GuiGraphics graphics, String text, float x, float y, int color) {
        // Slightly below half scale, shifted a little to sit inside the header strip.
        graphics.pose().pushPose();
        // The scale is 0.45 while the coordinates are doubled, so the logical position is 0.45 *
        // (3.5 + 2x). For x = 12 and y = 15 the text lands near 12.4, 15.1.
        graphics.pose().scale(0.45f, 0.45f, 1);
        graphics.pose().translate(3.5f, 3.5f, 0);
        graphics.drawString(font, Component.literal(text), (int) (x * 2f), (int) (y * 2f), themedTextColor(color));
        graphics.pose().popPose();
    }

    /**
     * Removes one character at a time until the text plus "…" fits the width, but always keeps at
     * least one character, so the result may still overflow for very narrow limits.
     */
    private String truncateMicro(String text, float maxWidth) {
        if (microWidth(text) <= maxWidth) {
            return text;
        }
        String cut = text;
        while (cut.length() > 1 && microWidth(cut + "…") > maxWidth) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut + "…";
    }

    private void drawMicroString(GuiGraphics graphics, String text, float x, float y, int color) {
        // Third-scale text for the status bar.
        graphics.pose().pushPose();
        graphics.pose().scale(0.3333f, 0.3333f, 1);
        graphics.drawString(font, Component.literal(text), (int) (x * 3f), (int) (y * 3f), themedTextColor(color));
        graphics.pose().popPose();
    }

    /** Draws micro text ending exactly at rightX (right-aligned). */
    private void drawRightAlignedMicroString(GuiGraphics graphics, String text, float rightX, float y, int color) {
        // The width is measured at full scale and divided by three to match the micro scale, then
        // the text is started that far left of rightX.
        float width = font.width(Component.literal(text)) / 3f;
        drawMicroString(graphics, text, rightX - width, y, color);
    }

    private float microWidth(String text) {
        return font.width(Component.literal(text)) / 3f;
    }

    /**
     * Apps without an icon get a placeholder tile: an outline in the row colour, a fill in the app
     * colour and the short label. Apps with an icon get only the icon, with no label.
     */
    private void drawApp(GuiGraphics graphics, int x, int y, String app, int color, String label) {
        ResourceLocation icon = iconFor(app);
        if (icon == null) {
            graphics.fill(x, y, x + HOME_ICON_SIZE, y + HOME_ICON_SIZE, palette().rowArgb());
            graphics.fill(x + 1, y + 1, x + HOME_ICON_SIZE - 1, y + HOME_ICON_SIZE - 1, color);
        } else {
            blitAppIcon(graphics, app, x, y, HOME_ICON_SIZE, HOME_ICON_SIZE);
        }
        if (icon == null) {
            drawSmallCentered(graphics, label, x + HOME_ICON_SIZE / 2, y + 5, 0xFFFFFFFF);
        }
    }

    /**
     * Snapshots for a different phone id are ignored. Themes are stored before the theme cache is
     * told which hash to load and which hashes to keep. Mod app icons are requested only for
     * installed apps that have both an icon URL and a hash.
     */
    public void applySnapshot(PhoneSnapshotPayload snapshot) {
        if (!snapshot.phoneId().equals(this.phoneId)) {
            return;
        }
        this.phoneNumber = snapshot.number();
        this.ownerName = snapshot.ownerName();
        this.activationDate = snapshot.activationDate();
        this.bodyColor = snapshot.bodyColor();
        this.silent = snapshot.silent();
        this.wallpaper = snapshot.wallpaper();
        this.ringTone = snapshot.ringTone();
        this.textTone = snapshot.textTone();
        this.pushTone = snapshot.pushTone();
        this.activeThemeId = snapshot.activeThemeId();
        this.activeThemeHash = snapshot.activeThemeHash();
        this.themes = snapshot.themes();
        PhoneThemeCache.ensure(this.phoneId, this.activeThemeId, this.activeThemeHash);
        PhoneThemeCache.prune(this.themes.stream().map(PhoneThemeSnapshot::hash).filter(hash -> !hash.isBlank()).collect(Collectors.toSet()));
        this.installedApps = snapshot.installedApps();
        this.modApps = snapshot.modApps();
        this.modApps.stream()
            .filter(app -> this.installedApps.contains(app.appId()) && !app.iconUrl().isBlank() && !app.iconHash().isBlank())
            .forEach(app -> CustomAppIconCache.ensure(this.phoneId, app));
        this.notes = snapshot.notes();
        this.contacts = snapshot.contacts();
        this.blockedPlayers = snapshot.blockedPlayers();
        this.onlinePlayers = snapshot.onlinePlayers();
        // An empty message list in a snapshot keeps the messages already held. A non-empty list,
        // or any list while none are held, replaces them.
        if (!snapshot.messages().isEmpty() || this.messages.isEmpty()) {
            this.messages = snapshot.messages();
        }
        this.contactNumbers = snapshot.contactNumbers();
        this.groups = snapshot.groups();
        this.photos = snapshot.photos();
        // Photo ids used as contact pictures are added to the gallery's photo ids, so both kinds
        // are in the set handed to the texture cache.
        Set<UUID> retainedPhotos = this.photos.stream().map(PhonePhoto::id).collect(Collectors.toSet());
        this.contacts.stream().map(PhoneContact::photoId).filter(Objects::nonNull).forEach(retainedPhotos::add);
        PhonePhotoTextureCache.retain(retainedPhotos);
        this.appOrder.clear();
        this.appOrder.addAll(snapshot.appOrder());
        this.qsTiles = snapshot.qsTiles();
        // Clamps the quick-settings page to the new tile count. Five tiles give a highest page of
        // 4 / 4 = 1. Zero tiles give -1 / 4, which integer division truncates to 0.
        qsPage = Math.min(qsPage, Math.max(0, (qsTiles.size() - 1) / QS_COLUMNS));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Drawer and header gestures are resolved first and need a prior render for the coordinate
        // conversion. The press position is stored for mouseDragged and mouseReleased, and the
        // per-gesture state is reset.
        if (button == 0 && phoneScale > 0f) {
            pressLogicalX = (float) ((mouseX - phoneX) / phoneScale);
            pressLogicalY = (float) ((mouseY - phoneY) / phoneScale);
            dragAccumY = 0f;
            gestureMoved = false;
            gestureClaim = CLAIM_NONE;
            // While the drawer is open every press is consumed. The y position picks the zone: y
            // 120 and below the handle is a close swipe, 42 to 120 is the list, and 22 to 38 is
            // the quick-settings row. Anything else reaches nothing underneath.
            if (drawerOpen) {
                if (pressLogicalY >= DRAWER_LIST_BOTTOM) {
                    gestureClaim = CLAIM_CLOSE_SWIPE;
                    return true;
                } else if (pressLogicalY >= DRAWER_SCREEN_BOTTOM) {
                    return true;
                } else if (pressLogicalY >= DRAWER_LIST_TOP && pressLogicalY < DRAWER_LIST_BOTTOM) {
                    gestureClaim = CLAIM_LIST_DRAG;
                    return true;
                } else if (pressLogicalY >= QS_TILE_TOP && pressLogicalY < QS_TILE_TOP + QS_TILE) {
                    // The cast applies to the offset before dividing. x = 30 gives 23 / 17 =
                    // column 1, and tile 1 spans 24 to 40, so it is a hit. x = 23.5 gives column
                    // 0, but tile 0 ends before 23, so the press falls in the gap and sends
                    // nothing.
                    int col = (int) (pressLogicalX - HOME_GRID_X) / (QS_TILE + 1);
                    if (col >= 0 && col < QS_COLUMNS && pressLogicalX >= HOME_GRID_X + col * (QS_TILE + 1) && pressLogicalX < HOME_GRID_X + col * (QS_TILE + 1) + QS_TILE) {
                        int index = qsPage * QS_COLUMNS + col;
                        if (index >= 0 && index < qsTiles.size()) {
                            sendAction("qs_tile", qsTiles.get(index).id());
                        }
                    }
                    return true;
                } else {
                    return true;
                }
            } else if (pressLogicalY >= 10f && pressLogicalY < DRAWER_RESERVED_Y) {
                gestureClaim = CLAIM_HEADER_PULL;
                return true;
            }
        }
        if (button == 0) {
            // An open app page sees the press before any home or back handling.
            if (page == Page.CUSTOM_APPLICATION && activeAppPage != null && activeAppPage.mouseClicked(this, mouseX, mouseY, button, activeAppLocation)) {
                return true;
            }
            if (page == Page.HOME) {
                int mouseXLogical = (int) ((mouseX - phoneX) / phoneScale);
                int mouseYLogical = (int) ((mouseY - phoneY) / phoneScale);
                // A press on the phone-number strip under the home grid opens chat pre-filled with
                // "[name:number]". Brackets and colons are removed from the owner name first, so
                // "a:b" becomes "ab".
                if (phoneScale > 0f && mouseYLogical >= 114 && mouseYLogical < 123 && mouseXLogical >= 8 && mouseXLogical < 74) {
                    String linkName = ownerName.replaceAll("[\\[\\]:]", "");
                    openChatWithText("[" + linkName + ":" + phoneNumber + "]");
                    return true;
                }
                // A press on a filled slot starts a drag, and the drop or tap is settled in
                // mouseReleased. A press on an empty slot is consumed so nothing else reacts.
                int slot = appSlotAt(mouseX, mouseY);
                if (slot >= 0 && slot < appOrder.size() && !appOrder.get(slot).isBlank()) {
                    draggingIndex = slot;
                } else if (slot >= 0) {
                    return true;
                }
            }
            if (draggingIndex >= 0 || handlePageClick(mouseX, mouseY)) {
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the drawer shows at all, only Escape reaches the base screen, and app pages see no
        // keys.
        if (drawerOpen || drawerPull > 0f) {
            // Escape still reaches the screen while the drawer is showing; every other key is
            // swallowed.
            return keyCode == GLFW.GLFW_KEY_ESCAPE ? super.keyPressed(keyCode, scanCode, modifiers) : true;
        }
        if (page == Page.CUSTOM_APPLICATION && activeAppPage != null && activeAppPage.keyPressed(this, keyCode, scanCode, modifiers, activeAppLocation)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters are dropped while the drawer shows, so app text fields cannot change
        // behind it.
        if (drawerOpen || drawerPull > 0f) {
            return true;
        }
        if (page == Page.CUSTOM_APPLICATION && activeAppPage != null && activeAppPage.charTyped(this, codePoint, modifiers, activeAppLocation)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With the drawer open the wheel is always consumed. Over the tile band, y 22 to 42, it
        // changes the quick-settings page when there is more than one. Elsewhere it scrolls the
        // list by a third of a row per wheel unit, never below 0.
        if (drawerOpen) {
            // The mouse wheel covers both panels: over quick settings it pages, anywhere else it scrolls the list.
            int qsPages = (qsTiles.size() + QS_COLUMNS - 1) / QS_COLUMNS;
            float logicalY = (float) ((mouseY - phoneY) / phoneScale);
            boolean overQs = phoneScale > 0f && logicalY >= QS_TILE_TOP && logicalY < QS_TILE_TOP + QS_TILE + 4;
            if (qsPages > 1 && overQs) {
                qsPage = Math.max(0, Math.min(qsPages - 1, qsPage - (int) Math.signum(scrollY)));
            } else {
                drawerScrollRow = Math.max(0f, drawerScrollRow - (float) scrollY / 3f);
            }
            return true;
        }
        // Pure horizontal scrolling goes to the base screen and does not wake the page indicator.
        if (scrollY == 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        pokeIndicator();
        if (page == Page.CUSTOM_APPLICATION && activeAppPage != null && activeAppPage.mouseScrolled(this, mouseX, mouseY, scrollY, activeAppLocation)) {
            return true;
        }
        if (page == Page.HOME) {
            // Scrolling down gives a negative scrollY, so the page number goes up. The result is
            // clamped to 0 through maxHomePage.
            homePage = Math.max(0, Math.min(maxHomePage(), homePage - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (phoneScale <= 0f) {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        // Drag deltas are converted to logical pixels. Once a press is claimed, every drag event
        // is consumed, even before it passes the 3 px movement threshold.
        float logicalDeltaY = (float) (dragY / phoneScale);
        if (gestureClaim != CLAIM_NONE) {
            dragAccumY += logicalDeltaY;
            if (Math.abs(dragAccumY) > DRAG_THRESHOLD_PX) {
                gestureMoved = true;
            }
            if (gestureClaim == CLAIM_HEADER_PULL) {
                // Upward movement cannot push the accumulated drag below zero. Past 10 px, the
                // pull becomes (press y + drag - 10) / 100, capped at 1. A press at 15 dragged 40
                // px gives 45 / 100 = 0.45. drawerOpen stays false so release alone decides the
                // outcome.
                dragAccumY = Math.max(0f, dragAccumY);
                if (dragAccumY > DRAWER_OPEN_PULL_THRESHOLD) {
                    float pullDepth = pressLogicalY + dragAccumY - DRAWER_OPEN_PULL_THRESHOLD;
                    drawerPull = Math.min(1f, pullDepth / 100f);
                    drawerOpen = false;
                } else {
                    drawerPull = 0f;
                }
                return true;
            }
            if (gestureClaim == CLAIM_CLOSE_SWIPE && gestureMoved) {
                float logicalY = (float) ((mouseY - phoneY) / phoneScale);
                float rise = pressLogicalY - logicalY;
                // Lifting the pointer 52 px above the press point takes the pull from 1 to 0. A 26
                // px rise gives 0.5, and moving below the press point keeps it at 1.
                drawerPull = Math.max(0f, Math.min(1f, 1f - rise / 52f));
                return true;
            }
            if (gestureClaim == CLAIM_LIST_DRAG && gestureMoved) {
                // Dragging down, a positive delta, moves toward the list top. Eleven logical px of
                // drag equal one row of scroll.
                drawerScrollRow = Math.max(0f, drawerScrollRow - logicalDeltaY / 11f);
                return true;
            }
            return true;
        }
        if (page == Page.CUSTOM_APPLICATION && activeAppPage != null && activeAppPage.mouseDragged(this, mouseX, mouseY, button, dragX, dragY, activeAppLocation)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The claim is cleared before any branch runs, so a later press never sees an old gesture
        // even when this method returns early.
        int claim = gestureClaim;
        gestureClaim = CLAIM_NONE;
        if (button == 0 && claim == CLAIM_CLOSE_SWIPE && drawerOpen) {
            // A tap on the close handle closes the drawer. After a swipe, releasing above y 68
            // lets the animation retract it, while releasing lower snaps it fully open again.
            if (!gestureMoved) {
                // a tap on the close handle closes the drawer
                drawerOpen = false;
                return true;
            }
            float releaseLogicalY = (float) ((mouseY - phoneY) / phoneScale);
            if (releaseLogicalY < DRAWER_CLOSE_MID_Y) {
                drawerOpen = false;
            } else {
                drawerPull = 1f;
            }
            return true;
        }
        // After a real header pull, the drawer opens when the pull reached 0.3, which is a pull
        // depth of 30 px, and the list starts at its top.
        if (button == 0 && claim == CLAIM_HEADER_PULL && drawerPull > 0f) {
            drawerScrollRow = 0f;
            drawerOpen = drawerPull >= 0.3f;
            return true;
        }
        // A header press that never pulled the drawer counts as a tap. If it started on the banner
        // line, y 13 to 22, while a push is showing, that push is dismissed and its click action
        // runs. The press position is used, not the release position.
        if (button == 0 && claim == CLAIM_HEADER_PULL) {
            drawerPull = 0f;
            if (pressLogicalY >= 13 && pressLogicalY < 22) {
                PushNotificationClientCache.DisplayEntry entry = PushNotificationClientCache.active(phoneId);
                if (entry != null && pressLogicalX >= 6 && pressLogicalX <= 76) {
                    PushNotificationClientCache.dismissById(phoneId, entry.id());
                    runNotificationClick(entry);
                    return true;
                }
            }
            return true;
        }
        if (button == 0 && claim == CLAIM_LIST_DRAG && !gestureMoved) {
            float releaseLogicalY = (float) ((mouseY - phoneY) / phoneScale);
            return handleDrawerBubbleTap(releaseLogicalY);
        }
        if (page == Page.CUSTOM_APPLICATION && activeAppPage != null && activeAppPage.mouseReleased(this, mouseX, mouseY, button, activeAppLocation)) {
            return true;
        }
        // A drop on another slot swaps the two entries, padding the list with blanks if needed,
        // and sends the new layout. Releasing on the starting slot opens that app. A drop outside
        // the grid just ends the drag.
        if (button == 0 && draggingIndex >= 0) {
            int targetIndex = appSlotAt(mouseX, mouseY);
            if (targetIndex >= 0 && targetIndex != draggingIndex) {
                ensureAppSlot(targetIndex);
                Collections.swap(appOrder, draggingIndex, targetIndex);
                PacketDistributor.sendToServer(new UpdatePhoneLayoutPayload(phoneId, appOrder));
            } else if (targetIndex == draggingIndex) {
                openApp(appOrder.get(targetIndex));
            }
            draggingIndex = -1;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private String appIdForOpen(String pushAppId) {
        // Push app ids carry a "voxelphone_" prefix that app ids on the phone do not.
        if (pushAppId != null && pushAppId.startsWith("voxelphone_")) {
            return pushAppId.substring("voxelphone_".length());
        }
        return pushAppId;
    }

    /**
     * Uses the same bubble geometry as renderDrawer to find which bubble is under the release
     * point. It returns true even when no bubble matched, so a list tap never reaches the page.
     */
    private boolean handleDrawerBubbleTap(float releaseLogicalY) {
        List<PushNotificationClientCache.DisplayEntry> entries = drawerEntries();
        float bubbleH = 14f;
        float y = DRAWER_LIST_TOP + 2f - drawerScrollRow * bubbleH;
        for (PushNotificationClientCache.DisplayEntry entry : entries) {
            if (releaseLogicalY >= y && releaseLogicalY < y + bubbleH - 2f) {
                // Close the drawer before running the notification's click action.
                PushNotificationClientCache.dismissById(phoneId, entry.id());
                drawerOpen = false;
                runNotificationClick(entry);
                return true;
            }
            y += bubbleH;
        }
        return true;
    }

    private void runNotificationClick(PushNotificationClientCache.DisplayEntry entry) {
        // A missing click action counts as OpenApp. For OpenChat, the action data goes to
        // TextsAppPage.openChat. Otherwise non-blank action data is used as the app id, and
        // failing that the push's own app id without its prefix.
        String clickAction = entry.clickAction() == null ? "OpenApp" : entry.clickAction();
        if ("OpenChat".equals(clickAction)) {
            TextsAppPage.openChat(this, entry.actionData());
            return;
        }
        String target = entry.actionData() != null && !entry.actionData().isBlank()
            ? entry.actionData()
            : appIdForOpen(entry.appId());
        openApp(target);
    }

    /**
     * Maps a pointer to a slot on the current home page, or -1. The explicit x < 7 and y < 28
     * checks matter because integer division truncates toward zero, so x = 0 would otherwise give
     * column 0. Logical (30, 50) is column 1, row 1 and inside that icon, giving slot homePage *
     * 16 + 5.
     */
    private int appSlotAt(double mouseX, double mouseY) {
        if (phoneScale <= 0f) {
            return -1;
        }
        int x = (int) ((mouseX - phoneX) / phoneScale);
        int y = (int) ((mouseY - phoneY) / phoneScale);
        int column = (x - HOME_GRID_X) / HOME_CELL_SIZE;
        int row = (y - 28) / HOME_CELL_SIZE;
        if (x < HOME_GRID_X || y < 28 || column < 0 || column >= HOME_COLUMNS
            || row < 0 || row >= HOME_ROWS || x >= HOME_GRID_X + column * HOME_CELL_SIZE + HOME_ICON_SIZE
            || y >= 28 + row * HOME_CELL_SIZE + HOME_ICON_SIZE) {
            return -1;
        }
        return homePage * HOME_SLOTS_PER_PAGE + row * HOME_COLUMNS + column;
    }

    private void ensureAppSlot(int index) {
        // Pads with blank slots up to the requested index but stops at 64 entries, which is four
        // home pages.
        while (appOrder.size() <= index && appOrder.size() < HOME_SLOTS_PER_PAGE * 4) {
            appOrder.add("");
        }
    }

    /**
     * Built-in apps have fixed colours. Mod apps take the colour from the snapshot, and unknown
     * ids get a default grey.
     */
    public int colorFor(String app) {
        return switch (app) {
            case "camera" -> 0xFF5770A8;
            case "gallery" -> 0xFF8A5E8A;
            case "notepad" -> 0xFF6A9C76;
            case "contacts" -> 0xFFB77B52;
            case "texts" -> 0xFF5B8FA6;
            case "settings" -> 0xFF8A8A8A;
            case "app_store" -> 0xFF4B91A8;
            default -> modApps.stream().filter(candidate -> candidate.appId().equals(app)).findFirst().map(PhoneModAppSnapshot::color).orElse(0xFF555555);
        };
    }

    /**
     * Built-in icons go through the theme cache keyed by their bundled path. For a mod app the jar
     * icon is the fallback; when it also has an icon URL, the downloaded texture is preferred once
     * the cache holds one. Both are offered to the theme under "apps/app_<id>.png" so a theme can
     * replace them. Ids that match nothing give null.
     */
    public ResourceLocation iconFor(String app) {
        String iconName = switch (app) {
            case "camera" -> "app_camera.png";
            case "gallery" -> "app_gallery.png";
            case "notepad" -> "app_notes.png";
            case "contacts" -> "app_contacts.png";
            case "texts" -> "app_text.png";
            case "settings" -> "app_settings.png";
            case "app_store" -> "app_appstore.png";
            default -> null;
        };
        if (iconName != null) {
            return themed("apps/" + iconName, ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/apps/" + iconName));
        }
        return modApps.stream()
            .filter(candidate -> candidate.appId().equals(app))
            .findFirst()
            .map(mod -> {
                ResourceLocation jar = (mod.iconPath() == null || mod.iconPath().isBlank())
                    ? null
                    : ResourceLocation.fromNamespaceAndPath(mod.modId(), mod.iconPath());
                if (mod.iconUrl() == null || mod.iconUrl().isBlank()) {
                    return themed("apps/app_" + app + ".png", jar);
                }
                ResourceLocation remote = CustomAppIconCache.texture(phoneId, mod.appId(), mod.version());
                return themed("apps/app_" + app + ".png", remote != null ? remote : jar);
            })
            .orElse(null);
    }

    public void blitAppIcon(GuiGraphics graphics, String app, int x, int y, int width, int height) {
        ResourceLocation icon = iconFor(app);
        if (icon == null) {
            return;
        }
        // The theme keys here match those in iconFor, so the size lookup refers to the same
        // texture the icon came from. The whole source image, 24x24 unless the theme reports
        // otherwise, is scaled into the target box.
        String iconName = switch (app) {
            case "camera" -> "apps/app_camera.png";
            case "gallery" -> "apps/app_gallery.png";
            case "notepad" -> "apps/app_notes.png";
            case "contacts" -> "apps/app_contacts.png";
            case "texts" -> "apps/app_text.png";
            case "settings" -> "apps/app_settings.png";
            case "app_store" -> "apps/app_appstore.png";
            default -> "apps/app_" + app + ".png";
        };
        int sourceWidth = PhoneThemeCache.width(phoneId, iconName, 24);
        int sourceHeight = PhoneThemeCache.height(phoneId, iconName, 24);
        graphics.blit(icon, x, y, width, height, 0, 0, sourceWidth, sourceHeight, sourceWidth, sourceHeight);
    }

    /**
     * Looks up the theme by id and asks the cache for its preview using the snapshot hash. Unknown
     * ids give null.
     */
    public ResourceLocation themePreviewIcon(String id) {
        return themes.stream()
            .filter(theme -> theme.id().equals(id))
            .findFirst()
            .map(theme -> PhoneThemeCache.preview(phoneId, theme.id(), theme.hash(), theme.previewIcon()))
            .orElse(null);
    }

    public void blitThemePreview(GuiGraphics graphics, String id, ResourceLocation icon, int x, int y, int width, int height) {
        // Draws nothing for unknown theme ids. Otherwise the whole preview texture, at the size
        // the cache reports for that id and hash, is scaled into the box.
        PhoneThemeSnapshot theme = themes.stream().filter(value -> value.id().equals(id)).findFirst().orElse(null);
        if (theme == null) {
            return;
        }
        int sourceWidth = PhoneThemeCache.previewWidth(theme.id(), theme.hash());
        int sourceHeight = PhoneThemeCache.previewHeight(theme.id(), theme.hash());
        graphics.blit(icon, x, y, width, height, 0, 0, sourceWidth, sourceHeight, sourceWidth, sourceHeight);
    }

    /**
     * Short tile labels. Mod app labels are cut to four characters, so "Weather" becomes "Wea.",
     * and unknown ids show "?".
     */
    private String labelFor(String app) {
        return switch (app) {
            case "camera" -> "CAM";
            case "gallery" -> "GAL";
            case "notepad" -> "NOTE";
            case "contacts" -> "PEEP";
            case "texts" -> "TXT";
            case "settings" -> "SET";
            case "app_store" -> "STORE";
            default -> modApps.stream().filter(candidate -> candidate.appId().equals(app)).findFirst().map(mod -> shorten(mod.label(), 4)).orElse("?");
        };
    }

    private void renderPage(GuiGraphics graphics) {
        // An open app page takes over the whole content area. Otherwise only HOME and PLACEHOLDER
        // draw anything beyond the phone frame.
        if (page == Page.CUSTOM_APPLICATION && activeAppPage != null) {
            activeAppPage.renderAppPage(this, graphics, activeAppLocation);
            return;
        }
        switch (page) {
            case HOME -> renderHome(graphics);
            case PLACEHOLDER -> renderPlaceholder(graphics);
            default -> {
            }
        }
    }

    private void renderHome(GuiGraphics graphics) {
        // Until the list of slots is filled, only a loading panel and the phone number are shown.
        if (appOrder.isEmpty()) {
            graphics.fill(5, 22, 77, 114, palette().rowArgb());
            drawSmallCentered(graphics, "Loading apps...", LOGICAL_WIDTH / 2f, 57, palette().primaryTextArgb());
            drawSmallCentered(graphics, this.phoneNumber, LOGICAL_WIDTH / 2f, 118, 0xFFC7D5EE);
            return;
        }
        ResourceLocation photoWallpaper = photoWallpaperTexture();
        if (photoWallpaper == null) {
            // A bundled wallpaper keeps only what follows the last '-', so "bundled:bg-7" becomes
            // "bg-7.png". It is drawn into a 72x92 box from a 128x192 default source. A photo
            // wallpaper is drawn from a 128x128 source instead.
            String fileName = "bg-" + this.wallpaper.substring(this.wallpaper.lastIndexOf('-') + 1) + ".png";
            blitThemed(graphics, "bgs/" + fileName, backgroundTexture(), 5, 22, 72, 92, 128, 192);
        } else {
            graphics.blit(photoWallpaper, 5, 22, 72, 92, 0, 0, 128, 128, 128, 128);
        }
        // Shows a loading note while a photo wallpaper's texture has not arrived, with the bundled
        // background drawn underneath.
        if (this.wallpaper.startsWith("photo:") && photoWallpaper == null) {
            drawSmallCentered(graphics, "LOADING PHOTO", LOGICAL_WIDTH / 2f, 104, 0xFFC7D5EE);
        }
        // the home area is flexible: a mouse wheel flips between pages of four rows
        homePage = Math.min(homePage, maxHomePage());
        int firstSlot = homePage * HOME_SLOTS_PER_PAGE;
        // Stops at the end of the page or the end of the list, whichever comes first, and leaves
        // blank slots empty.
        for (int slot = 0; slot < HOME_SLOTS_PER_PAGE && firstSlot + slot < appOrder.size(); slot++) {
            String app = appOrder.get(firstSlot + slot);
            if (app.isBlank()) {
                continue;
            }
            int x = HOME_GRID_X + (slot % HOME_COLUMNS) * HOME_CELL_SIZE;
            int y = 28 + (slot / HOME_COLUMNS) * HOME_CELL_SIZE;
            drawApp(graphics, x, y, app, colorFor(app), labelFor(app));
        }
        // Page indicator below the grid.
        drawPageIndicator(graphics, LOGICAL_WIDTH / 2f, 107, false, maxHomePage() + 1, homePage, 0xFFC7D5EE);
        drawSmallCentered(graphics, this.phoneNumber, LOGICAL_WIDTH / 2f, 118, 0xFFC7D5EE);
    }

    private void renderPlaceholder(GuiGraphics graphics) {
        drawTitle(graphics, "COMING SOON");
        drawSmallCentered(graphics, "This app is installed.", LOGICAL_WIDTH / 2f, 52, 0xFFC7D5EE);
        drawSmallCentered(graphics, "Its phone service is next.", LOGICAL_WIDTH / 2f, 61, 0xFFC7D5EE);
        drawBack(graphics);
    }

    public void drawTitle(GuiGraphics graphics, String title) {
        drawSmallCentered(graphics, title, LOGICAL_WIDTH / 2f, 22, palette().primaryTextArgb());
    }
    /**
     * One 9 px row: a small colour square, a label cut to 20 characters and a value cut to 9. The
     * square uses the caller's colour only when no theme is active, otherwise the theme accent.
     */
    public void drawRow(GuiGraphics graphics, int y, String label, String value, int color) {
        PhoneThemePalette palette = palette();
        graphics.fill(6, y, 76, y + 9, palette.rowArgb());
        graphics.fill(7, y + 1, 10, y + 8, activeThemeId.isBlank() ? color : palette.accentArgb());
        drawSmallString(graphics, shorten(label, 20), 12, y + 2.5f, palette.primaryTextArgb());
        drawSmallString(graphics, shorten(value, 9), 51, y + 2.5f, palette.mutedTextArgb());
    }

    /**
     * Half scale with doubled coordinates, so callers pass logical positions. The doubling
     * truncates toward zero.
     */
    public void drawSmallString(GuiGraphics graphics, String text, float x, float y, int color) {
        graphics.pose().pushPose();
        graphics.pose().scale(0.5f, 0.5f, 1);
        graphics.drawString(font, Component.literal(text), (int) (x * 2f), (int) (y * 2f), themedTextColor(color));
        graphics.pose().popPose();
    }

    public void drawSmallCentered(GuiGraphics graphics, String text, float centerX, float y, int color) {
        drawSmallCentered(graphics, text, centerX, y, color, "");
    }

    /**
     * With a nudge text, the center moves left by half that text's width in half-scale font units.
     * drawBack uses this with "< " so the word HOME, not the whole string, sits on the center
     * line.
     */
    public void drawSmallCentered(GuiGraphics graphics, String text, float centerX, float y, int color, String nudgeText) {
        graphics.pose().pushPose();
        graphics.pose().scale(0.5f, 0.5f, 1);
        if (nudgeText.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal(text), (int) (centerX * 2f), (int) (y * 2f), themedTextColor(color));
        } else {
            // shift the center left by half the prefix width
            graphics.drawCenteredString(font, Component.literal(text), (int) (centerX * 2f - font.width(nudgeText) / 2f), (int) (y * 2f), themedTextColor(color));
        }
        graphics.pose().popPose();
    }

    /**
     * The prefix moves the center left and the suffix moves it right, each by half its width. The
     * horizontal page indicator passes its first and last glyphs here.
     */
    private void drawSmallCentered(GuiGraphics graphics, String text, float centerX, float y, int color, String nudgePrefix, String nudgeSuffix) {
        graphics.pose().pushPose();
        graphics.pose().scale(0.5f, 0.5f, 1);
        if (nudgePrefix.isEmpty() && nudgeSuffix.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal(text), (int) (centerX * 2f), (int) (y * 2f), themedTextColor(color));
        } else {
            float centered = centerX * 2f;
            if (!nudgePrefix.isEmpty()) {
                centered -= font.width(nudgePrefix) / 2f;
            }
            if (!nudgeSuffix.isEmpty()) {
                centered += font.width(nudgeSuffix) / 2f;
            }
            graphics.drawCenteredString(font, Component.literal(text), (int) centered, (int) (y * 2f), themedTextColor(color));
        }
        graphics.pose().popPose();
    }

    /**
     * Splits on newlines and draws each line centered at half scale, stepping one font line height
     * per line from a start point computed from centerY.
     */
    private void drawSmallMultilineStringCentered(GuiGraphics graphics, String text, float centerX, float centerY, int color) {
        graphics.pose().pushPose();
        graphics.pose().scale(0.5f, 0.5f, 1);
        String[] lines = text.split("\n");
        float blockHeight = lines.length * font.lineHeight;
        float y = centerY - blockHeight / 2f;
        for (int i = 0; i < lines.length; i++) {
            float lineY = y + i * font.lineHeight;
            graphics.drawCenteredString(font, Component.literal(lines[i]), (int) (centerX * 2f - font.width(lines[i]) / 2f), (int) (lineY * 2f), themedTextColor(color));
        }
        graphics.pose().popPose();
    }

    /**
     * First row index of the last page. Ten items at four rows per page give three pages, 3 * 4 -
     * 4 = 8. Zero items give 0.
     */
    private static int maxPageFirstRow(int itemCount, int rowsPerPage) {
        return Math.max(0, (itemCount + rowsPerPage - 1) / rowsPerPage * rowsPerPage - rowsPerPage);
    }

    // Filled glyph for the current page, hollow for the others; chevrons mark pages outside the window.
    private String getPageIndicator(boolean current, boolean vertical) {
        return current ? (vertical ? PAGE_CURRENT_VERTICAL : PAGE_CURRENT) : (vertical ? PAGE_OTHER_VERTICAL : PAGE_OTHER);
    }

    /**
     * Never more than five glyphs. With up to five pages, each page gets a glyph. Otherwise the
     * first four or the last four pages are shown with a chevron toward the rest, or a window of
     * three with chevrons on both sides.
     */
    private List<String> pageIndicatorGlyphs(int pageCount, int currentPage, boolean vertical) {
        int current = currentPage + 1;
        List<String> glyphs = new ArrayList<>();
        if (pageCount <= 5) {
            for (int page = 1; page <= pageCount; page++) {
                glyphs.add(getPageIndicator(page == current, vertical));
            }
        } else if (current <= 4) {
            for (int page = 1; page <= 4; page++) {
                glyphs.add(getPageIndicator(page == current, vertical));
            }
            glyphs.add(vertical ? PAGE_MORE_AFTER_V : PAGE_MORE_AFTER_H);
        } else if (current >= pageCount - 3) {
            glyphs.add(vertical ? PAGE_MORE_BEFORE_V : PAGE_MORE_BEFORE_H);
            for (int page = pageCount - 3; page <= pageCount; page++) {
                glyphs.add(getPageIndicator(page == current, vertical));
            }
        } else {
            // Middle windows start at pages 5, 8, 11 and so on. With twelve pages and current page
            // 7, the window is 5, 6, 7. With current page 8 it is 8, 9, 10. From page 9 on, the
            // last-four branch applies instead.
            int windowStart = 5 + (current - 5) / 3 * 3;
            glyphs.add(vertical ? PAGE_MORE_BEFORE_V : PAGE_MORE_BEFORE_H);
            for (int page = windowStart; page <= windowStart + 2; page++) {
                glyphs.add(getPageIndicator(page == current, vertical));
            }
            glyphs.add(vertical ? PAGE_MORE_AFTER_V : PAGE_MORE_AFTER_H);
        }
        return glyphs;
    }

    public void drawPageIndicator(GuiGraphics graphics, float centerX, float centerY, boolean vertical, int pageCount, int currentPage, int color) {
        // Nothing is drawn for a single page, or once the fade has taken the alpha to 0.02 or
        // less.
        if (pageCount <= 1) {
            return;
        }
        float alpha = indicatorAlpha();
        if (alpha <= 0.02f) {
            return;
        }
        List<String> glyphs = pageIndicatorGlyphs(pageCount, currentPage, vertical);
        if (vertical) {
            // Half-scale glyphs stacked in a column centered on centerY.
            graphics.pose().pushPose();
            graphics.pose().scale(0.5f, 0.5f, 1);
            float rowHeight = font.lineHeight / 2f;
            // The column of glyphs is centered on centerY, each row half a font line tall in
            // logical units.
            float y = centerY - rowHeight * glyphs.size() / 2f;
            for (int i = 0; i < glyphs.size(); i++) {
                int x = (int) (centerX * 2f);
                int rowY = (int) ((y + rowHeight * i) * 2f + rowHeight / 2f);
                graphics.drawCenteredString(font, Component.literal(glyphs.get(i)), x, rowY, withAlpha(themedTextColor(color), alpha));
            }
            graphics.pose().popPose();
        } else {
            // Glyphs are joined with spaces. With three or more, the centering is nudged by the
            // first and last glyph widths, since chevrons and page glyphs differ in width.
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < glyphs.size(); i++) {
                if (i > 0) {
                    line.append(' ');
                }
                line.append(glyphs.get(i));
            }
            int fadedColor = withAlpha(themedTextColor(color), alpha);
            if (glyphs.size() >= 3) {
                // offset the center by the widths of the first and last glyphs
                drawSmallCentered(graphics, line.toString(), centerX, centerY, fadedColor, glyphs.getFirst(), glyphs.getLast());
            } else {
                drawSmallCentered(graphics, line.toString(), centerX, centerY, fadedColor);
            }
        }
    }

    // Hold at full alpha for HOLD, then fade over OUT. After activity, fade in over IN from the
    // alpha at that moment, then hold/fade again.
    private float indicatorAlpha() {
        long now = Util.getMillis();
        // Switching page restarts a fresh hold at full alpha.
        if (indicatorPage != page) {
            indicatorPage = page;
            indicatorShownAt = now;
            indicatorActivityAt = now;
            indicatorAlphaAtActivity = 1f;
        }
        boolean visible = indicatorActivityAt == indicatorShownAt;
        if (visible) {
            long elapsed = now - indicatorShownAt;
            // During hold and fade, 4000 ms after showing gives 1 - 1000 / 2000 = 0.5, and from
            // 5000 ms on the alpha is 0.
            return elapsed < INDICATOR_HOLD_MS ? 1f : Math.max(0f, 1f - (elapsed - INDICATOR_HOLD_MS) / (float) INDICATOR_FADE_OUT_MS);
        }
        long sinceActivity = now - indicatorActivityAt;
        // After 200 ms of fade-in the state returns to a fresh hold. Before that the alpha rises
        // linearly: poked at 0.5, it is 0.75 after 100 ms.
        if (sinceActivity >= INDICATOR_FADE_IN_MS) {
            indicatorShownAt = now;
            indicatorActivityAt = indicatorShownAt;
            indicatorAlphaAtActivity = 1f;
            return 1f;
        }
        return indicatorAlphaAtActivity + (1f - indicatorAlphaAtActivity) * (sinceActivity / (float) INDICATOR_FADE_IN_MS);
    }

    private void pokeIndicator() {
        long now = Util.getMillis();
        if (indicatorPage != page) {
            indicatorPage = page;
            indicatorAlphaAtActivity = 1f;
        } else {
            // Starts the fade-in from the alpha shown now, so a half-faded indicator brightens
            // smoothly instead of jumping to full. This call can itself reset the hold state
            // before the values below overwrite it.
            float alpha = indicatorAlpha();
            indicatorAlphaAtActivity = Math.min(alpha, 1f);
        }
        indicatorActivityAt = now;
        indicatorShownAt = Long.MIN_VALUE;
    }

    /**
     * Scales only the alpha byte. An opaque colour at 0.5 gets alpha 127, and the RGB bits are
     * kept.
     */
    private static int withAlpha(int color, float alpha) {
        int base = color & 0x00FFFFFF;
        int a = (int) ((color >>> 24) * alpha);
        return a << 24 | base;
    }

    public void drawBack(GuiGraphics graphics) {
        drawSmallCentered(graphics, "< HOME", LOGICAL_WIDTH / 2f, 118, 0xFFC7D5EE, "< ");
    }

    /**
     * Only non-home pages that are not app pages handle their own back row. A press on logical
     * rows 114 to 123 returns home.
     */
    private boolean handlePageClick(double mouseX, double mouseY) {
        if (page == Page.HOME || phoneScale <= 0f) {
            return false;
        }
        int mouseXLogical = (int) ((mouseX - phoneX) / phoneScale);
        int mouseYLogical = (int) ((mouseY - phoneY) / phoneScale);
        if (page == Page.CUSTOM_APPLICATION) {
            return false;
        }
        if (mouseYLogical >= 114 && mouseYLogical <= 123) {
            page = Page.HOME;
            return true;
        }
        return false;
    }

    private void openApp(String app) {
        // The store first requests icons for every snapshot mod app that has a URL and a hash,
        // installed or not, so its listings can show them. Opening texts clears text pushes. The
        // camera replaces this screen with its own. Any other id is tried as a mod app.
        switch (app) {
            case "settings" -> navigateTo(SettingsAppPage.mainLocation());
            case "app_store" -> {
                modApps.stream()
                    .filter(candidate -> !candidate.iconUrl().isBlank() && !candidate.iconHash().isBlank())
                    .forEach(candidate -> CustomAppIconCache.ensure(phoneId, candidate));
                navigateTo(AppStoreAppPage.mainLocation());
            }
            case "notepad" -> {
                navigateTo(NotesAppPage.listLocation());
            }
            case "contacts" -> navigateTo(ContactsAppPage.mainLocation());
            case "texts" -> {
                PushNotificationClientCache.dismissByApp(phoneId, "voxelphone_texts");
                navigateTo(TextsAppPage.mainLocation());
            }
            case "gallery" -> navigateTo(GalleryAppPage.mainLocation());
            case "camera" -> Minecraft.getInstance().setScreen(new CameraCaptureScreen(phoneId));
            default -> openModApp(app);
        }
    }

    /**
     * Registry metadata with an entry page comes first. A kubejs app known only from the snapshot
     * is routed to the shared external page. Otherwise it returns false and the current page
     * stays.
     */
    private boolean openModApp(String appId) {
        PhoneAppMetadata metadata = VoxelPhone.phoneApps().app(appId).orElse(null);
        if (metadata != null && metadata.entryPage() != null) {
            ResourceLocation entry = PhoneAppPages.pageLocationId(metadata.modId(), metadata.entryPage().pagePath());
            return navigateTo(entry, appId);
        }
        // KubeJS apps known only from the snapshot have no local entry page; route them to the generic external page.
        boolean snapshotKjs = modApps.stream().anyMatch(candidate -> candidate.appId().equals(appId) && candidate.modId().equals("kubejs"));
        if (snapshotKjs) {
            return navigateTo(PhoneAppPages.pageLocationId("kubejs", "external"), appId);
        }
        return false;
    }

    /**
     * Keeps the current app id, so moving between pages of one app does not lose which app is
     * active.
     */
    public boolean navigateTo(ResourceLocation location) {
        return navigateTo(location, activeModAppId);
    }

    private boolean navigateTo(ResourceLocation location, String appId) {
        // Unknown locations return false without touching the current page. The fields are set
        // before onAppOpened, so the hook already sees this screen on the new page.
        IPhoneAppPage appPage = PhoneAppPages.get(location);
        if (appPage == null) {
            return false;
        }
        this.page = Page.CUSTOM_APPLICATION;
        this.activeAppLocation = location;
        this.activeAppPage = appPage;
        this.activeModAppId = appId;
        appPage.onAppOpened(this, location);
        return true;
    }

    public void navigateHome() {
        this.page = Page.HOME;
        this.activeAppLocation = null;
        this.activeAppPage = null;
        this.activeModAppId = "";
    }

    /**
     * Every send method puts this phone's id first, so the server knows which phone acts. The
     * other arguments are passed through as given.
     */
    public void sendAction(String action, String appId) {
        PacketDistributor.sendToServer(new PhoneAppActionPayload(phoneId, action, appId));
    }

    public String activeModAppId() { return activeModAppId; }

    public List<PhoneModAppSnapshot> modApps() { return modApps; }
    public void sendNoteAction(String action, String noteId, String title, String text, boolean todo, int line) {
        PacketDistributor.sendToServer(new PhoneNoteActionPayload(phoneId, action, noteId, title, text, todo, line));
    }

    private void sendContactAction(String action, UUID contact) {
        sendContactAction(action, contact.toString(), "", "");
    }

    private void sendContactAction(String action, String phoneId) {
        sendContactAction(action, phoneId, "", "");
    }

    /**
     * The phoneId parameter is the contact's target, and this.phoneId is the sending phone.
     */
    public void sendContactAction(String action, String phoneId, String name, String photoId) {
        PacketDistributor.sendToServer(new PhoneContactActionPayload(this.phoneId, action, phoneId, name, photoId));
    }
    private boolean isEditingContact() {
        return !editingContactId.isEmpty();
    }

    private void saveEditedContact() {
        if (isEditingContact()) {
            sendContactAction("update", editingContactId, contactNameDraft, contactPhotoDraft);
        } else {
            sendContactAction("add", contactNumberDraft, contactNameDraft, contactPhotoDraft);
        }
        clearContactEditor();
    }

    private void clearContactEditor() {
        editingContactId = "";
        contactNumberDraft = "";
        contactNameDraft = "";
        contactPhotoDraft = "";
        editingContactName = true;
        pickingContactPhoto = false;
    }

    public void sendGroupAction(String action, String groupId, String targetPhoneId, String name) {
        PacketDistributor.sendToServer(new PhoneGroupActionPayload(phoneId, action, groupId, targetPhoneId, name));
    }

    /**
     * Compares the string form of each group's UUID with the given id. Returns null when there is
     * no match.
     */
    public PhoneGroup groupFor(String id) {
        return groups.stream().filter(group -> group.id().toString().equals(id)).findFirst().orElse(null);
    }

    private void sendTextAction(String action, String recipientPhoneId, String text) {
        sendTextAction(action, recipientPhoneId, text, "");
    }

    /**
     * The shorter overloads fill the photo id and attached note id with empty strings.
     */
    private void sendTextAction(String action, String recipientPhoneId, String text, String photoId) {
        sendTextAction(action, recipientPhoneId, text, photoId, "");
    }

    public void sendTextAction(String action, String recipientPhoneId, String text, String photoId, String attachedNoteId) {
        PacketDistributor.sendToServer(new PhoneTextActionPayload(phoneId, action, recipientPhoneId, text, photoId, attachedNoteId));
    }

    public void sendPhotoAction(String action, String photoId) {
        PacketDistributor.sendToServer(new PhotoActionPayload(phoneId, action, photoId));
    }

    public void sendMediaAction(String action, String value) {
        PacketDistributor.sendToServer(new PhoneMediaActionPayload(phoneId, action, value));
    }

    private ResourceLocation backgroundTexture() {
        // Only "bundled:bg-1" through "bundled:bg-12" are themed. Anything else, such as
        // "bundled:bg-13", falls back to the bundled first background without a theme lookup.
        if (this.wallpaper.matches("bundled:bg-([1-9]|1[0-2])")) {
            String number = this.wallpaper.substring(this.wallpaper.lastIndexOf('-') + 1);
            return themed("bgs/bg-" + number + ".png", ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/bgs/bg-" + number + ".png"));
        }
        return ResourceLocation.fromNamespaceAndPath("voxelphone", "textures/gfx/bgs/bg-1.png");
    }

    public ResourceLocation themed(String bundledPath, ResourceLocation fallback) {
        return PhoneThemeCache.texture(phoneId, bundledPath, fallback);
    }

    public void blitThemed(GuiGraphics graphics, String bundledPath, ResourceLocation fallback, int x, int y, int width, int height, int defaultWidth, int defaultHeight) {
        // The source size comes from the theme cache with the given defaults, and the whole
        // texture is scaled into the target box.
        int textureWidth = PhoneThemeCache.width(phoneId, bundledPath, defaultWidth);
        int textureHeight = PhoneThemeCache.height(phoneId, bundledPath, defaultHeight);
        graphics.blit(fallback, x, y, width, height, 0, 0, textureWidth, textureHeight, textureWidth, textureHeight);
    }

    /**
     * Uses the theme whose id and hash both match the active ones, otherwise the bundled palette.
     * The stream runs on every call, and drawing calls it many times per frame.
     */
    public PhoneThemePalette palette() {
        return themes.stream()
            .filter(theme -> theme.id().equals(activeThemeId) && theme.hash().equals(activeThemeHash))
            .map(PhoneThemeSnapshot::palette)
            .findFirst()
            .orElse(PhoneThemePalette.BUNDLED)
            .resolved();
    }

    public String phoneId() { return phoneId; }

    /**
     * Truncating conversions to logical pixels for app pages. They divide by the stored scale,
     * which is 0 before the first render.
     */
    public int logicalX(double mouseX) { return (int) ((mouseX - phoneX) / phoneScale); }

    public int logicalY(double mouseY) { return (int) ((mouseY - phoneY) / phoneScale); }

    public List<PhoneNote> appNotes() { return notes; }

    public List<PhoneContact> appContacts() { return contacts; }

    public List<PhoneNumberEntry> appContactNumbers() { return contactNumbers; }

    public List<PhoneMessage> appMessages() { return messages; }

    public List<PhoneGroup> appGroups() { return groups; }

    public List<PhonePhoto> appPhotos() { return photos; }

    public List<UUID> appBlockedPlayers() { return blockedPlayers; }

    public String selectedAttachmentPhotoId() { return selectedAttachmentPhotoId; }

    /**
     * Closing first sends the refresh payload, then chat opens with the text already in the input
     * box.
     */
    public void openChatWithText(String text) {
        onClose();
        Minecraft.getInstance().setScreen(new ChatScreen(text));
    }

    public void launchLegacyContactPhotoPicker() {
        AttachmentPickerPage.openContactPhoto(this);
    }

    public Font font() { return font; }

    public int fontWidth(String text) { return font.width(text); }

    public int fontLineHeight() { return font.lineHeight; }

    public int screenX() { return phoneX; }

    public int screenY() { return phoneY; }

    public float screenScale() { return phoneScale; }

    public void openLegacyGroupCreate() {
        GroupAppPage.openCreate(this);
    }

    public void openLegacyGroupManage(String id) {
        GroupAppPage.openManage(this, id);
    }

    public void launchLegacyNoteAttachmentPicker() {
        AttachmentPickerPage.openTextNote(this);
    }

    public void launchLegacyPhotoAttachmentPicker() {
        AttachmentPickerPage.openTextPhoto(this);
    }

    public List<String> appInstalledApps() { return installedApps; }

    public boolean silent() { return silent; }

    public String ringTone() { return ringTone; }

    public String textTone() { return textTone; }

    public String pushTone() { return pushTone; }

    public String wallpaper() { return wallpaper; }

    public String ownerName() { return ownerName; }

    public String phoneNumber() { return phoneNumber; }

    public int bodyColor() { return bodyColor; }

    /**
     * Updates only the local field; the next applySnapshot overwrites it with the server's value.
     */
    public void setRingTone(String tone) { this.ringTone = tone; }

    public void setTextTone(String tone) { this.textTone = tone; }

    public void setPushTone(String tone) { this.pushTone = tone; }

    public String storeCategory() { return storeCategory; }

    public void setStoreCategory(String category) { this.storeCategory = category; }

    public String activeThemeId() { return activeThemeId; }

    /**
     * True when the active theme, matched by id and hash, has a non-blank body value. render then
     * uses the palette body colour instead of bodyColor.
     */
    private boolean hasBodyOverride() {
        return themes.stream()
            .filter(theme -> theme.id().equals(activeThemeId) && theme.hash().equals(activeThemeHash))
            .map(PhoneThemeSnapshot::palette)
            .map(PhoneThemePalette::body)
            .anyMatch(body -> !body.isBlank());
    }

    /**
     * Four fixed default colours are remapped: two to the palette's primary text colour and two to
     * its muted colour. That is how text drawn with the defaults follows the theme. All other
     * colours pass through unchanged.
     */
    private int themedTextColor(int color) {
        if (color == 0xFFFFFFFF || color == 0xFFF4F4F4) {
            return palette().primaryTextArgb();
        }
        if (color == 0xFFC7D5EE || color == 0xFF8D9AB0) {
            return palette().mutedTextArgb();
        }
        return color;
    }

    /**
     * Asks the cache to load the photo on every call and returns null until the texture exists. A
     * "photo:" value whose rest is not a UUID also gives null.
     */
    private ResourceLocation photoWallpaperTexture() {
        if (!this.wallpaper.startsWith("photo:")) {
            return null;
        }
        try {
            UUID photoId = UUID.fromString(this.wallpaper.substring("photo:".length()));
            PhonePhotoTextureCache.ensure(this.phoneId, photoId);
            return PhonePhotoTextureCache.get(photoId);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public String wallpaperLabel() {
        // Shows "PHOTO" for photo wallpapers, otherwise "BG " plus the text after the last '-', so
        // "bundled:bg-7" becomes "BG 7".
        return this.wallpaper.startsWith("photo:") ? "PHOTO" : "BG " + this.wallpaper.substring(this.wallpaper.lastIndexOf('-') + 1);
    }

    /**
     * Keeps what follows the last '.', upper-cased: "minecraft:block.note_block.pling" becomes
     * "PLING".
     */
    private static String toneLabel(String tone) {
        return tone.substring(tone.lastIndexOf('.') + 1).toUpperCase();
    }

    private static String nextTone(String current) {
        List<String> tones = PhoneService.TONES;
        // Cycles through PhoneService.TONES. A tone not in the list has index -1, so the first
        // tone comes next.
        return tones.get((tones.indexOf(current) + 1) % tones.size());
    }

    private static UUID parsePhoneId(String phoneId) {
        try {
            return UUID.fromString(phoneId);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * A null source counts every unread message for this phone. Otherwise only direct messages,
     * those without a group, from that sender phone are counted. Both counters return 0 when the
     * phone id is not a UUID.
     */
    public int unreadFor(UUID source) {
        if (this.phoneUuid == null) {
            return 0;
        }
        return (int) this.messages.stream()
            .filter(message -> message.unreadFor(this.phoneUuid)
                && (source == null || message.groupId() == null && message.senderPhoneId().equals(source)))
            .count();
    }

    public int unreadForGroup(UUID groupId) {
        if (this.phoneUuid == null) {
            return 0;
        }
        return (int) this.messages.stream()
            .filter(message -> message.unreadFor(this.phoneUuid) && message.groupId() != null && message.groupId().equals(groupId))
            .count();
    }

    private String numberFor(String phoneId) {
        // An id already in the number form of three digits, a dash and three digits is returned as
        // is. Otherwise the number comes from contactNumbers, or "?" when unknown.
        if (phoneId.matches("[0-9]{3}-[0-9]{3}")) {
            return phoneId;
        }
        return this.contactNumbers.stream().filter(entry -> entry.phoneId().toString().equals(phoneId)).map(PhoneNumberEntry::number).findFirst().orElse("?");
    }

    /**
     * A saved contact's display name wins, otherwise the recipient's number or "?".
     */
    public String contactLabelFor(String recipient) {
        return contacts.stream()
            .filter(contact -> contact.phoneId().toString().equals(recipient))
            .map(PhoneContact::displayName)
            .findFirst()
            .orElseGet(() -> numberFor(recipient));
    }

    /**
     * Matches contacts by owning player, otherwise falls back to the first eight characters of the
     * player UUID.
     */
    public String nameFor(UUID playerId) {
        return contacts.stream()
            .filter(contact -> contact.ownerId().equals(playerId))
            .map(PhoneContact::displayName)
            .findFirst()
            .orElseGet(() -> playerId.toString().substring(0, 8));
    }

    /**
     * Lists five built-in apps (settings and app_store are not offered), then visible mod apps
     * that have a local entry page, then themes with a non-blank hash marked as themes. The list
     * is filtered by storeCategory, where "All" keeps everything.
     */
    public List<StoreApp> storeApps() {
        List<StoreApp> apps = new ArrayList<>();
        apps.add(new StoreApp("notepad", "Notes", "Sample Studio",
            "Write down ideas, tasks, and everything worth remembering.", "default", colorFor("notepad"), false));
        apps.add(new StoreApp("camera", "Camera", "Sample Studio",
            "Capture your Minecraft world with photos you can keep and share.", "default", colorFor("camera"), false));
        apps.add(new StoreApp("gallery", "Gallery", "Sample Studio",
            "Browse your photos, set a wallpaper, or print a memory to a map.", "default", colorFor("gallery"), false));
        apps.add(new StoreApp("texts", "Text", "Sample Studio",
            "Message other phone owners, make groups, and send photo attachments.", "default", colorFor("texts"), false));
        apps.add(new StoreApp("contacts", "Contacts", "Sample Studio",
            "Save players and phone numbers so the people you need are close by.", "default", colorFor("contacts"), false));
        modApps.stream().filter(candidate -> candidate.appStoreVisible() && PhoneAppPages.hasLocalEntry(candidate))
            .map(candidate -> new StoreApp(candidate.appId(), candidate.label(), candidate.author(), candidate.description(), candidate.category(), candidate.color(), false))
            .forEach(apps::add);
        themes.stream().filter(theme -> !theme.hash().isBlank())
            .map(theme -> new StoreApp(theme.id(), theme.name(), theme.author(), theme.description(), "themes", 0xFF8A5E8A, true))
            .forEach(apps::add);
        return apps.stream().filter(app -> storeCategory.equals("All") || app.category().equals(storeCategory)).toList();
    }

    /**
     * The set keeps insertion order and drops duplicates, so "All", "default" and "themes" always
     * come first, followed by each mod category once.
     */
    public List<String> storeCategories() {
        LinkedHashSet<String> categories = new LinkedHashSet<>();
        categories.add("All");
        categories.add("default");
        categories.add("themes");
        modApps.stream().filter(candidate -> candidate.appStoreVisible()
            && PhoneAppPages.hasLocalEntry(candidate)).map(PhoneModAppSnapshot::category).forEach(categories::add);
        return List.copyOf(categories);
    }

    /**
     * Looks in the current category first. If the id is not there, storeCategory is switched to
     * "All" for one lookup and then restored, so a caller in a filtered view can still resolve any
     * listed id.
     */
    public StoreApp storeApp(String id) {
        return storeApps().stream().filter(app -> app.id().equals(id)).findFirst().orElseGet(() -> {
            String current = storeCategory;
            storeCategory = "All";
            StoreApp found = storeApps().stream().filter(app -> app.id().equals(id)).findFirst().orElse(null);
            storeCategory = current;
            return found;
        });
    }

    /**
     * Settings and the store cannot be managed. The active theme, when set, is added as an extra
     * entry.
     */
    public List<String> manageableApps() {
        List<String> apps = new ArrayList<>(installedApps.stream().filter(app -> !app.equals("settings") && !app.equals("app_store")).toList());
        if (!activeThemeId.isBlank()) {
            apps.add(activeThemeId);
        }
        return List.copyOf(apps);
    }

    /**
     * Store name when the id is listed anywhere in the store, otherwise the short tile label.
     */
    public String appName(String id) {
        return storeApp(id) != null ? storeApp(id).name() : labelFor(id);
    }

    /**
     * Counts characters, not drawn width: ("Weather", 4) gives "Wea.". A limit of 0 or 1 leaves
     * only ".".
     */
    public static String shorten(String text, int maxChars) {
        if (text.length() <= maxChars) {
            return text;
        }
        return text.substring(0, Math.max(0, maxChars - 1)) + ".";
    }

    /**
     * Truncates {@code text} with "..." so it is at most {@code maxLogicalWidth} logical (half-scale) px.
     * Unlike {@link #shorten} this measures drawn, proportional-font width, so it matches what is shown.
     */
    public String shortenToWidth(String text, int maxLogicalWidth) {
        // Text is drawn at half scale, so the logical limit is doubled into font pixels: 30
        // logical px allow 60. If not even one character fits beside the ellipsis, the result is
        // "..." alone.
        int maxWidth = maxLogicalWidth * 2;
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int length = text.length();
        while (length > 0 && font.width(text.substring(0, length) + ellipsis) > maxWidth) {
            length--;
        }
        return text.substring(0, length) + ellipsis;
    }

    public String activationDateLabel() {
        if (activationDate <= 0L) {
            return "Unknown";
        }
        return DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(activationDate));
    }

    private int maxHomePage() {
        // Index of the last home page, one page per HOME_SLOTS_PER_PAGE slots.
        return Math.max(0, (appOrder.size() + HOME_SLOTS_PER_PAGE - 1) / HOME_SLOTS_PER_PAGE - 1);
    }

    /**
     * maxWidth is in logical px, and each prefix is measured at half scale, rounding up. The -1
     * split limit keeps trailing empty lines. Every line takes at least one character so the loop
     * always advances. A break moves back to the last space unless that space is the first
     * character, and the leading spaces of the remainder are dropped.
     */
    public List<String> wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\\n", -1)) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            String remainder = paragraph;
            while (!remainder.isEmpty()) {
                int end = 0;
                while (end < remainder.length() && (font.width(remainder.substring(0, end + 1)) + 1) / 2 <= maxWidth) {
                    end++;
                }
                if (end == 0) {
                    end = 1;
                }
                if (end < remainder.length()) {
                    int breakAt = remainder.lastIndexOf(' ', end - 1);
                    if (breakAt > 0) {
                        end = breakAt;
                    }
                }
                lines.add(remainder.substring(0, end));
                remainder = remainder.substring(end).stripLeading();
            }
        }
        return lines;
    }

    /**
     * CUSTOM_APPLICATION means activeAppPage draws the content and receives input first. HOME and
     * PLACEHOLDER have their own renderers here.
     */
    private enum Page {
        HOME,
        PLACEHOLDER,
        PLACEHOLDER_2,
        PLACEHOLDER_3,
        PLACEHOLDER_4,
        PLACEHOLDER_5,
        PLACEHOLDER_6,
        PLACEHOLDER_7,
        PLACEHOLDER_8,
        PLACEHOLDER_9,
        PLACEHOLDER_10,
        PLACEHOLDER_11,
        PLACEHOLDER_12,
        PLACEHOLDER_13,
        PLACEHOLDER_14,
        PLACEHOLDER_15,
        PLACEHOLDER_16,
        PLACEHOLDER_17,
        PLACEHOLDER_18,
        PLACEHOLDER_19,
        PLACEHOLDER_20,
        PLACEHOLDER_21,
        PLACEHOLDER_22,
        PLACEHOLDER_23,
        PLACEHOLDER_24,
        PLACEHOLDER_25,
        PLACEHOLDER_26,
        PLACEHOLDER_27,
        PLACEHOLDER_28,
        PLACEHOLDER_29,
        PLACEHOLDER_30,
        PLACEHOLDER_31,
        PLACEHOLDER_32,
        PLACEHOLDER_33,
        PLACEHOLDER_34,
        PLACEHOLDER_35,
        PLACEHOLDER_36,
        PLACEHOLDER_37,
        PLACEHOLDER_38,
        PLACEHOLDER_39,
        CUSTOM_APPLICATION
    }

    /**
     * One store listing. theme is true only for entries built from theme snapshots, and category
     * is the value storeApps filters on.
     */
    public record StoreApp(String id, String name, String author, String description, String category, int color, boolean theme) {
    }
}
