// Stand-in for Minecraft's GuiGraphics: draws no pixels; one frame's list of the text, textures and fills it was asked to draw.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> lines = new ArrayList<>();
    /** Scissor rectangles in screen pixels {x0, y0, x1, y1}; the top one is the intersection of all. */
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public PoseStack pose() {
        return pose;
    }

    /** Plain colour rectangles are kept as {@code fill #aarrggbb at x,y wxh}. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        int[] box = screenBox(x0, y0, x1, y1);
        if (visible(box)) {
            lines.add("fill #%08x at %d,%d %dx%d".formatted(argb, box[0], box[1], box[2] - box[0], box[3] - box[1]));
        }
    }

    /** Draws the region (u, v, regionWidth x regionHeight) of a texture into (x, y, width x height). */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        int[] box = screenBox(x, y, x + width, y + height);
        if (visible(box)) {
            lines.add("blit " + texture + " at " + box[0] + "," + box[1] + " " + (box[2] - box[0]) + "x" + (box[3] - box[1]));
        }
    }

    /** Returns the x just past the text (and its one-pixel shadow). */
    public int drawString(Font font, String text, int x, int y, int argb) {
        if (text == null) {
            return 0;
        }
        int[] box = screenBox(x, y, x + font.width(text), y + font.lineHeight);
        if (visible(box)) {
            lines.add("text \"" + text + "\" at " + box[0] + "," + box[1]);
        }
        return x + font.width(text) + 1;
    }

    public int drawString(Font font, Component text, int x, int y, int argb) {
        return drawString(font, text.getString(), x, y, argb);
    }

    /** Draws the text with its middle at x. */
    public void drawCenteredString(Font font, Component text, int x, int y, int argb) {
        String string = text.getString();
        drawString(font, string, x - font.width(string) / 2, y, argb);
    }

    /** Only what falls inside this rectangle of screen pixels is drawn until disableScissor; nested ones intersect. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] area = {x0, y0, x1, y1};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            area = new int[] {Math.max(x0, outer[0]), Math.max(y0, outer[1]), Math.min(x1, outer[2]), Math.min(y1, outer[3])};
        }
        scissors.addLast(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.removeLast();
    }

    /**
     * Buffers for drawing in 3D with the current frame (the held item): every finished quad is kept as
     * {@code item overlay <texture>}.
     */
    public MultiBufferSource bufferSource() {
        return type -> new QuadRecorder(type);
    }

    /** Keeps a line that is no text or blit, e.g. {@code item model <model>}. */
    public void record(String line) {
        lines.add(line);
    }

    /** What this frame drew, in drawing order: {@code text "<s>" at x,y}, {@code blit <texture> at x,y wxh} and fills. */
    public List<String> dump() {
        return List.copyOf(lines);
    }

    /** The rectangle (x0, y0)-(x1, y1) through the current pose, rounded to screen pixels. */
    private int[] screenBox(float x0, float y0, float x1, float y1) {
        float[] from = pose.last().transform(x0, y0, 0);
        float[] to = pose.last().transform(x1, y1, 0);
        return new int[] {
            Math.round(Math.min(from[0], to[0])), Math.round(Math.min(from[1], to[1])),
            Math.round(Math.max(from[0], to[0])), Math.round(Math.max(from[1], to[1]))
        };
    }

    /** Anything overlapping the scissor area is drawn (clipped); what lies wholly outside is not. */
    private boolean visible(int[] box) {
        int[] area = scissors.peekLast();
        return area == null || box[0] < area[2] && box[2] > area[0] && box[1] < area[3] && box[3] > area[1];
    }

    /** Counts vertices; each four make a quad of the render type's texture. */
    private final class QuadRecorder implements VertexConsumer {
        private final RenderType type;
        private int vertices;

        private QuadRecorder(RenderType type) {
            this.type = type;
        }

        @Override
        public VertexConsumer addVertex(PoseStack.Pose vertexPose, float x, float y, float z) {
            if (++vertices % 4 == 0) {
                lines.add("item overlay " + type.texture());
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            return this;
        }
    }
}
