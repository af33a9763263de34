/*
 * Runs a viewfinder screen that turns the player with the mouse, shows an optional filtered
 * preview and uploads a square PNG taken from the main render target once the server grants a
 * reservation token. A right click sends the reservation request, receiveReservation arms the
 * capture, captureFinalFrame fires it once the view is still or 500 ms have passed, and
 * receiveUploadResult ends the cycle. Three flags block a new request while any step is in
 * progress. captureWorldFrame and captureFinalFrame are not called by this class, so the
 * still-frame count, the preview and the capture only advance when a caller invokes them.
 */
package com.dalrovio.voxelphone.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.dalrovio.voxelphone.network.PhotoReservationPayload;
import com.dalrovio.voxelphone.network.PhotoReservationResultPayload;
import com.dalrovio.voxelphone.network.PhotoUploadPayload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Camera viewfinder screen that captures a square, optionally filtered photo
 * from the main render target and uploads it to the server.
 */
public final class CameraCaptureScreen extends Screen {
    /**
     * Edge in pixels of both the uploaded photo and the preview texture; the centered square of
     * the screen is scaled to it.
     */
    private static final int PHOTO_SIZE = 128;
    /**
     * Zoom runs from 1 to 4 in quarter steps, so it takes one of 13 values, 1.00, 1.25 up to 4.00.
     */
    private static final float MAX_ZOOM = 4.0F;
    private static final float ZOOM_STEP = 0.25F;
    /**
     * Number of consecutive unmoved frames captureFinalFrame waits for before uploading, unless
     * the deadline passes first.
     */
    private static final long SETTLED_FRAMES = 2L;

    private final String phoneId;
    /**
     * Camera perspective at construction, restored by removed so the selfie toggle does not carry
     * over into normal play.
     */
    private final CameraType previousCameraType;
    private Filter filter = Filter.NORMAL;
    private boolean selfie;
    /**
     * Capture cycle: waitingForReservation until the server answers, capturePending until the
     * frame is grabbed, uploadPending until the upload result arrives; mouseClicked refuses a new
     * request while any of them is set.
     */
    private boolean waitingForReservation;
    private boolean capturePending;
    private boolean uploadPending;
    /**
     * Token granted by receiveReservation; empty means none is held, and uploadCapture clears it
     * before sending so a token is sent at most once.
     */
    private String reservationToken = "";
    private String status = "Right click to capture";
    /**
     * Wall-clock millisecond at which render puts back the default prompt; 0 means no reset is
     * scheduled.
     */
    private long statusResetAt;
    /**
     * Registered location of the filtered preview, null while the NORMAL filter is active or
     * before the first refresh.
     */
    private ResourceLocation previewTexture;
    /**
     * System.nanoTime value before which updatePreview skips work; 0 forces the next call to
     * refresh.
     */
    private long nextPreviewAt;
    private float zoom = 1F;

    /**
     * Offscreen 128x128 framebuffer the main target is scaled into for the preview, created lazily
     * and destroyed in removed.
     */
    private TextureTarget previewTarget;
    // Last seen view rotation, used to count frames without camera movement.
    private double lastYaw = Double.NaN;
    private double lastPitch = Double.NaN;
    /**
     * Consecutive captureWorldFrame calls with unchanged yaw and pitch; captureFinalFrame compares
     * it with SETTLED_FRAMES.
     */
    private long stillFrames;
    /**
     * Millisecond time after which a pending capture uploads even if the view keeps moving.
     */
    private long captureDeadlineAt;

    public CameraCaptureScreen(String phoneId) {
        super(Component.literal("Voxel Phone Camera"));
        this.phoneId = phoneId;
        // Read here, before init switches perspective, so the player's own setting is what removed
        // restores.
        previousCameraType = Minecraft.getInstance().options.getCameraType();
    }

    @Override
    protected void init() {
        setCameraType();
        final var minecraft = Minecraft.getInstance();
        final var window = minecraft.getWindow().getWindow();
        // Hides and locks the cursor so mouse motion arrives as velocity for mouseMoved to turn
        // the player; setIgnoreFirstMove drops the jump caused by the grab.
        InputConstants.grabOrReleaseMouse(
            window,
            InputConstants.CURSOR_DISABLED,
            minecraft.mouseHandler.xpos(),
            minecraft.mouseHandler.ypos()
        );
        minecraft.mouseHandler.setIgnoreFirstMove();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game from pausing in single player while the camera is open.
        return false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderViewfinderMask(graphics);
        // A preview exists only for MONO and SEPIA; with NORMAL the live world shows through the
        // unmasked square.
        if (previewTexture != null) {
            final var previewSize = Math.min(width, height);
            // Stretches the whole 128x128 texture over the centered square, for example 270x270
            // GUI units on a 480x270 screen.
            graphics.blit(
                previewTexture,
                (width - previewSize) / 2,
                (height - previewSize) / 2,
                previewSize,
                previewSize,
                0F,
                0F,
                PHOTO_SIZE,
                PHOTO_SIZE,
                PHOTO_SIZE,
                PHOTO_SIZE
            );
        }

        graphics.drawCenteredString(font, Component.literal(selfie ? "SELFIE" : "REAR"), width / 2, 12, 0xFFFFFFFF);
        graphics.drawCenteredString(font, Component.literal(filter.label), width / 2, 26, 0xFFFFFFFF);
        // The zoom line appears only above 1x, formatted to two decimals, such as 1.75x.
        if (zoom > 1F) {
            graphics.drawCenteredString(font, Component.literal("%.2fx".formatted(zoom)), width / 2, 40, 0xFFFFFFFF);
        }

        graphics.drawCenteredString(
            font,
            Component.literal("Q/E filter   R camera   Right click capture"),
            width / 2,
            height - 24,
            0xFFFFFFFF
        );

        // The default prompt comes back here, on the first frame drawn after the deadline, rather
        // than from a timer.
        if (statusResetAt != 0L && System.currentTimeMillis() >= statusResetAt) {
            statusResetAt = 0L;
            status = "Right click to capture";
        }
        graphics.drawCenteredString(font, Component.literal(status), width / 2, height - 12, 0xFFFFFFFF);
    }

    /** Counts frames in which the view stayed still, then refreshes the filter preview. */
    public void captureWorldFrame() {
        final var player = Minecraft.getInstance().player;
        if (player != null) {
            // NaN on the first call makes this test false, so that call counts as still; any later
            // yaw or pitch change restarts the count.
            if (!Double.isNaN(lastYaw) && (player.getYRot() != lastYaw || player.getXRot() != lastPitch)) {
                stillFrames = 0L;
            } else {
                stillFrames++;
            }
            lastYaw = player.getYRot();
            lastPitch = player.getXRot();
        }
        // Runs even without a player, so the preview keeps refreshing.
        updatePreview();
    }

    /** Uploads a pending capture once the view has settled or the deadline has passed. */
    public void captureFinalFrame() {
        if (!capturePending) {
            return;
        }
        // Waits while fewer than two still frames have been seen and the deadline is not reached;
        // stillFrames is not reset by a reservation, so if the view was already still the first
        // call afterwards uploads.
        if (stillFrames < SETTLED_FRAMES && System.currentTimeMillis() < captureDeadlineAt) {
            return;
        }
        // Cleared before uploading so a failed upload is not retried on the next frame.
        capturePending = false;
        uploadCapture();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_Q) {
            filter = filter.previous();
            // Zeroing the throttle makes the next updatePreview redraw with the new filter at once
            // instead of up to 33 ms later.
            nextPreviewAt = 0L;
            status = filter.label;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_E) {
            filter = filter.next();
            nextPreviewAt = 0L;
            status = filter.label;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_R) {
            selfie = !selfie;
            setCameraType();
            status = selfie ? "Selfie camera" : "Rear camera";
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public void mouseMoved(double mouseX, double mouseY) {
        final var minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }

        // Maps the sensitivity option onto a cubic curve: a setting of 0.5 gives 0.5*0.6+0.2 =
        // 0.5, cubed 0.125, times 8 = 1.0, so mouse velocity turns the player one to one.
        final var sensitivity = minecraft.options.sensitivity().get() * 0.6D + 0.2D;
        final var mouseSpeed = sensitivity * sensitivity * sensitivity * 8D;
        final var deltaX = minecraft.mouseHandler.getXVelocity() * mouseSpeed;
        final var deltaY = minecraft.mouseHandler.getYVelocity() * mouseSpeed;
        // Honours the invert-mouse option by negating only the vertical delta.
        final var invertY = minecraft.options.invertYMouse().get() ? -deltaY : deltaY;
        minecraft.player.turn(deltaX, invertY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A purely horizontal scroll changes nothing but is still reported as handled.
        if (scrollY == 0D) {
            return true;
        }
        // Steps by 0.25 and clamps, so scrolling up at 4.00 stays at 4.00 and scrolling down at
        // 1.00 stays at 1.00.
        zoom = Math.clamp(zoom + (scrollY > 0D ? ZOOM_STEP : -ZOOM_STEP), 1F, MAX_ZOOM);
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Button 1 is the right mouse button; the click is consumed even while a capture is in
        // progress, so it never reaches the default handling.
        if (button == 1) {
            if (!waitingForReservation && !capturePending && !uploadPending) {
                waitingForReservation = true;
                status = "Reserving photo slot...";
                PacketDistributor.sendToServer(new PhotoReservationPayload(phoneId));
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    public void receiveReservation(String token, int reason) {
        waitingForReservation = false;
        // An empty token signals a refusal; the reason code picks the message, and any unknown
        // code falls back to the generic one.
        if (token.isEmpty()) {
            status = switch (reason) {
                case PhotoReservationResultPayload.QUOTA_FULL -> "Photo storage is full";
                case PhotoReservationResultPayload.RESERVATION_ACTIVE -> "Reservation already active";
                case PhotoReservationResultPayload.COOLDOWN -> "Too fast, please wait";
                default -> "Camera unavailable on this phone";
            };
            return;
        }

        reservationToken = token;
        capturePending = true;
        // Gives the view 500 ms to settle; captureFinalFrame uploads after that even if
        // stillFrames never reaches two.
        captureDeadlineAt = System.currentTimeMillis() + 500L;
        status = "Capturing...";
    }

    public void receiveUploadResult(boolean success, String message) {
        uploadPending = false;
        if (success) {
            status = "Photo saved";
            // Only success schedules a reset; a rejection message stays until another status
            // replaces it.
            statusResetAt = System.currentTimeMillis() + 2000L;
        } else {
            status = "Upload rejected: " + message;
        }
    }

    public boolean matchesPhone(String phoneId) {
        return this.phoneId.equals(phoneId);
    }

    public float getZoom() {
        return zoom;
    }

    /** Runs whenever another screen, or none, takes this one's place; init sets the camera up again. */
    @Override
    public void removed() {
        final var minecraft = Minecraft.getInstance();
        // Undoes what init set up: original perspective, free cursor, and the GPU resources of the
        // preview.
        minecraft.options.setCameraType(previousCameraType);
        InputConstants.grabOrReleaseMouse(
            minecraft.getWindow().getWindow(),
            InputConstants.CURSOR_NORMAL,
            0D,
            0D
        );
        minecraft.mouseHandler.setIgnoreFirstMove();
        if (previewTexture != null) {
            minecraft.getTextureManager().release(previewTexture);
        }
        if (previewTarget != null) {
            previewTarget.destroyBuffers();
            previewTarget = null;
        }
        super.removed();
    }

    private void setCameraType() {
        // Selfie shows the player from the front in third person; the rear camera is plain first
        // person.
        Minecraft.getInstance().options.setCameraType(selfie
            ? CameraType.THIRD_PERSON_FRONT
            : CameraType.FIRST_PERSON);
    }

    private void renderViewfinderMask(GuiGraphics graphics) {
        // Blacks out four bars around the centered square; on a 480x270 screen size is 270, x is
        // 105 and y is 0, so the top and bottom bars are empty and each side bar is 105 wide.
        final var size = Math.min(width, height);
        final var x = (width - size) / 2;
        final var y = (height - size) / 2;
        graphics.fill(0, 0, width, y, 0xFF000000);
        graphics.fill(0, y + size, width, height, 0xFF000000);
        graphics.fill(0, y, x, y + size, 0xFF000000);
        graphics.fill(x + size, y, width, y + size, 0xFF000000);
    }

    private void updatePreview() {
        // With no filter there is nothing to preview, so any old texture is released and the call
        // ends here.
        if (filter == Filter.NORMAL) {
            if (previewTexture != null) {
                Minecraft.getInstance().getTextureManager().release(previewTexture);
                previewTexture = null;
            }
            return;
        }
        if (System.nanoTime() < nextPreviewAt) {
            return;
        }
        // Allows at most one refresh per 33 ms, about 30 per second.
        nextPreviewAt = System.nanoTime() + 33_000_000L;

        final var main = Minecraft.getInstance().getMainRenderTarget();
        if (previewTarget == null) {
            previewTarget = new TextureTarget(PHOTO_SIZE, PHOTO_SIZE, false, true);
        }
        // Picks the centered square of the framebuffer in GL pixels; at 1920x1080 that is a 1080
        // square starting at left 420, bottom 0.
        final var size = Math.min(main.width, main.height);
        final var left = (main.width - size) / 2;
        final var bottom = (main.height - size) / 2;
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previewTarget.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        // Destination Y runs from PHOTO_SIZE down to 0, so the copy is flipped vertically while
        // GL_LINEAR scales the square down to 128 pixels; this does the job of the flipY call in
        // capturePng.
        GlStateManager._glBlitFrameBuffer(
            left,
            bottom,
            left + size,
            bottom + size,
            0,
            PHOTO_SIZE,
            PHOTO_SIZE,
            0,
            GL11.GL_COLOR_BUFFER_BIT,
            GL11.GL_LINEAR
        );

        try (final var image = new NativeImage(PHOTO_SIZE, PHOTO_SIZE, false)) {
            previewTarget.bindRead();
            // Reads the small framebuffer back to the CPU so the filter can be applied per pixel.
            image.downloadTexture(0, false);
            for (int y = 0; y < PHOTO_SIZE; y++) {
                for (int x = 0; x < PHOTO_SIZE; x++) {
                    // Alpha is forced opaque so no part of the preview turns see-through where the
                    // framebuffer alpha is below 255.
                    image.setPixelRGBA(x, y, 0xFF000000 | filter.apply(image.getPixelRGBA(x, y)));
                }
            }
            previewTarget.unbindRead();
            final var location = ResourceLocation.fromNamespaceAndPath("voxelphone", "dynamic/camera_preview");
            // One fixed location is reused; the previous texture is released before the new one is
            // registered, so a refresh frees the texture it replaces.
            Minecraft.getInstance().getTextureManager().release(location);
            Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(image));
            previewTexture = location;
        } finally {
            // Rebinds the main target for writing on every path, since the blit left other
            // framebuffers bound.
            Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
        }
    }

    private void uploadCapture() {
        try {
            // The token is taken and cleared up front, so even a failed capture spends it and a
            // new right click is needed for another reservation.
            final var token = reservationToken;
            reservationToken = "";
            if (token.isEmpty()) {
                // Caught below, giving the same Capture failed status as an encoding error.
                throw new IllegalStateException("No photo reservation");
            }
            uploadPending = true;
            PacketDistributor.sendToServer(new PhotoUploadPayload(phoneId, token, capturePng()));
            status = "Uploading...";
        } catch (final IOException | RuntimeException exception) {
            // Any failure leaves all three flags false, so the next right click can start a new
            // request.
            uploadPending = false;
            status = "Capture failed";
        }
    }

    private byte[] capturePng() throws IOException {
        final var main = Minecraft.getInstance().getMainRenderTarget();
        try (final var full = new NativeImage(main.width, main.height, false);
            final var cropped = new NativeImage(PHOTO_SIZE, PHOTO_SIZE, false);
            final var output = new ByteArrayOutputStream()) {
            main.bindRead();
            // Reads the whole main framebuffer; OpenGL stores rows bottom-up, so flipY puts the
            // top row first.
            full.downloadTexture(0, false);
            full.flipY();

            // Nearest-neighbour crop of the centered square: at 1920x1080 sourceSize is 1080 and
            // offsetX 420, so x = 127 samples column 420 + 127*1080/128 = 420 + 1071 = 1491.
            final var sourceSize = Math.min(full.getWidth(), full.getHeight());
            final var offsetX = (full.getWidth() - sourceSize) / 2;
            final var offsetY = (full.getHeight() - sourceSize) / 2;
            for (int y = 0; y < PHOTO_SIZE; y++) {
                for (int x = 0; x < PHOTO_SIZE; x++) {
                    final var sourceX = offsetX + (x * sourceSize / PHOTO_SIZE);
                    final var sourceY = offsetY + (y * sourceSize / PHOTO_SIZE);
                    cropped.setPixelRGBA(x, y, filter.apply(full.getPixelRGBA(sourceX, sourceY)));
                }
            }

            // NativeImage is ABGR while ImageIO expects packed ARGB.
            final var image = new BufferedImage(PHOTO_SIZE, PHOTO_SIZE, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < PHOTO_SIZE; y++) {
                for (int x = 0; x < PHOTO_SIZE; x++) {
                    final var abgr = cropped.getPixelRGBA(x, y);
                    // Swaps the red and blue bytes and forces full alpha, so 0xFF3264C8 becomes
                    // 0xFFC86432.
                    final var argb = 0xFF000000
                        | ((abgr & 0xFF) << 16)
                        | (((abgr >>> 8) & 0xFF) << 8)
                        | ((abgr >>> 16) & 0xFF);
                    image.setRGB(x, y, argb);
                }
            }
            // ImageIO.write returns false when no writer handles the format; that becomes an
            // IOException so uploadCapture reports a failure.
            if (!ImageIO.write(image, "png", output)) {
                throw new IOException("PNG encoder unavailable");
            }
            return output.toByteArray();
        } finally {
            // Runs even when encoding fails, so the main target is not left bound for reading.
            main.unbindRead();
        }
    }

    /**
     * Photo filters, cycled by Q and E, that recolor packed pixels with red in the lowest byte and
     * alpha in the highest, as NativeImage stores them.
     */
    private enum Filter {
        NORMAL("NORMAL"),
        MONOCHROME("MONO"),
        SEPIA("SEPIA");

        private final String label;

        Filter(String label) {
            this.label = label;
        }

        /**
         * Cycles NORMAL, MONO, SEPIA and back to NORMAL; previous walks the same ring the other
         * way.
         */
        private Filter next() {
            return switch (this) {
                case NORMAL -> MONOCHROME;
                case MONOCHROME -> SEPIA;
                case SEPIA -> NORMAL;
            };
        }

        private Filter previous() {
            return switch (this) {
                case NORMAL -> SEPIA;
                case MONOCHROME -> NORMAL;
                case SEPIA -> MONOCHROME;
            };
        }

        private int apply(int abgr) {
            final var red = abgr & 0xFF;
            final var green = (abgr >>> 8) & 0xFF;
            final var blue = (abgr >>> 16) & 0xFF;
            // Alpha is kept from the input in every filter; only the colour bytes change.
            final var alpha = abgr & 0xFF_00_00_00;
            return switch (this) {
                case MONOCHROME -> {
                    // Weighted luminance: red 200, green 100, blue 50 gives (6000 + 5900 + 550) /
                    // 100 = 124 in all three channels.
                    final var gray = (red * 30 + green * 59 + blue * 11) / 100;
                    yield alpha | gray << 16 | gray << 8 | gray;
                }
                case SEPIA -> {
                    // Each channel is a weighted sum clamped to 255; red 200, green 100, blue 50
                    // gives red 164, green 146, blue 114, while white would reach 344 for red
                    // before the clamp.
                    final var sepiaRed = Math.min(255, (red * 393 + green * 769 + blue * 189) / 1000);
                    final var sepiaGreen = Math.min(255, (red * 349 + green * 686 + blue * 168) / 1000);
                    final var sepiaBlue = Math.min(255, (red * 272 + green * 534 + blue * 131) / 1000);
                    // Blue goes in the high colour byte and red in the low one, keeping the input
                    // byte order.
                    yield alpha | sepiaBlue << 16 | sepiaGreen << 8 | sepiaRed;
                }
                case NORMAL -> abgr;
            };
        }
    }
}
