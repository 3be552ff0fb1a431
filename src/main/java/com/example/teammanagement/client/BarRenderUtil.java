/*
 * Draws horizontal HUD bars whose right end is beveled into a GuiGraphics: plain fills, framed
 * bars, bars with a trailing damage segment, and segmented shield bars with slanted dividers.
 * Float geometry helpers (slant clamping, quad builders, fill widths, divider positions) produce
 * corner coordinates, and nearly every draw ends in renderSlantedQuadFill, which emits one colored
 * four-vertex quad. The damage trail depends on a caller-owned DamageFeedbackState that
 * updateDamageFeedback mutates on each call, so the same instance must be passed every frame along
 * with a tick counter that advances. Inside each render method the call order sets the stacking:
 * frame container, empty track, trail, fill, then border stroke.
 */
package com.example.teammanagement.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class BarRenderUtil {
    /**
     * Colors are packed ARGB ints, with alpha in the top byte, as renderSlantedQuadFill unpacks
     * them.
     */
    public static final int DEFAULT_FRAME_COLOR = 0xA0000000;
    public static final int DEFAULT_BORDER_COLOR = 0x805A6470;
    public static final int DEFAULT_EMPTY_COLOR = 0x60000000;
    public static final int DEFAULT_DAMAGE_FEEDBACK_COLOR = 0xFFFF2020;
    /**
     * Shield points per segment. For example, a max shield of 60 gives ceil(60 / 25) = 3 segments.
     */
    public static final float DEFAULT_SHIELD_SEGMENT_SIZE = 25.0F;

    private BarRenderUtil() {}

    public enum BarLayer {
        FRAME,
        BACKGROUND,
        DAMAGE_FEEDBACK,
        FOREGROUND,
        DIVIDER
    }

    /**
     * frameEnabled gates both the container fill and the border stroke; emptyColor paints the
     * unfilled track under the fill.
     */
    public record BarStyle(boolean frameEnabled, int frameColor, int borderColor, int emptyColor) {}

    /**
     * Corners in screen coordinates, listed clockwise from top-left; renderSlantedQuadFill emits
     * them as TL, BL, BR, TR.
     */
    public record SlantedQuad(
            float topLeftX,
            float topLeftY,
            float topRightX,
            float topRightY,
            float bottomRightX,
            float bottomRightY,
            float bottomLeftX,
            float bottomLeftY
    ) {}

    /**
     * Mutable per-bar trail state. A tick of Long.MIN_VALUE means "none": no pending hit for
     * lastDamageTick, no catch-up in progress for catchupStartTick. catchupStartPct is the trail
     * value at the moment catch-up began.
     */
    public static final class DamageFeedbackState {
        private boolean initialized;
        private float currentPct;
        private float delayedPct;
        private long lastDamageTick = Long.MIN_VALUE;
        private long catchupStartTick = Long.MIN_VALUE;
        private float catchupStartPct;
    }

    /**
     * As returned by updateDamageFeedback, both values lie in [0, 1] and delayedPct is never below
     * currentPct.
     */
    public record DamageFeedbackFrame(float currentPct, float delayedPct) {}

    /**
     * xOffset is measured from the bar's left edge.
     */
    public record FillSpan(float xOffset, float width) {}

    public static BarStyle style(boolean frameEnabled, int frameColor, int borderColor) {
        return new BarStyle(frameEnabled, frameColor, borderColor, DEFAULT_EMPTY_COLOR);
    }

    public static BarStyle defaultStyle() {
        return style(true, DEFAULT_FRAME_COLOR, DEFAULT_BORDER_COLOR);
    }

    /**
     * The negated comparisons also reject NaN. ceil counts a partial segment as a whole one, so 60
     * / 25 = 2.4 gives 3.
     */
    public static int segmentCount(float maxValue, float segmentSize) {
        if (!(maxValue > 0.0F) || !(segmentSize > 0.0F)) {
            return 0;
        }
        return Math.max(1, (int) Math.ceil(maxValue / segmentSize));
    }

    /**
     * NaN and non-positive inputs give 0; a fraction of 1 or more returns exactly width. For
     * example, width 80 at 0.35 gives 28.
     */
    public static float fillWidth(float width, float fillPct) {
        if (!(width > 0.0F)) {
            return 0.0F;
        }
        if (Float.isNaN(fillPct) || fillPct <= 0.0F) {
            return 0.0F;
        }
        if (fillPct >= 1.0F) {
            return width;
        }
        return width * fillPct;
    }

    /**
     * The slant equals the height (at least 1), capped at half the width. Width 80 and height 6
     * give 6; width 10 and height 8 give 5.
     */
    public static float defaultSlant(float width, float height) {
        if (!(width > 0.0F) || !(height > 0.0F)) {
            return 0.0F;
        }
        return clampSlant(width, Math.max(1.0F, height));
    }

    /**
     * The half-width cap keeps the top and bottom edges of a bevel from crossing; NaN or
     * non-positive slants give 0.
     */
    public static float clampSlant(float width, float slant) {
        if (!(width > 0.0F) || Float.isNaN(slant) || slant <= 0.0F) {
            return 0.0F;
        }
        return Math.min(slant, width * 0.5F);
    }

    /**
     * The left edge leans from (x, y) down to (x + slant, y + height); the right edge stays
     * vertical.
     */
    public static SlantedQuad slantedQuad(float x, float y, float width, float height, float slant) {
        float resolvedSlant = clampSlant(width, slant);
        return new SlantedQuad(
                x,
                y,
                x + width,
                y,
                x + width,
                y + height,
                x + resolvedSlant,
                y + height
        );
    }

    /**
     * Both side edges lean right by the same slant, so the top spans x to x+width−slant and the
     * bottom spans x+slant to x+width.
     */
    public static SlantedQuad parallelogramQuad(float x, float y, float width, float height, float slant) {
        float resolvedSlant = clampSlant(width, slant);
        return new SlantedQuad(
                x,
                y,
                x + width - resolvedSlant,
                y,
                x + width,
                y + height,
                x + resolvedSlant,
                y + height
        );
    }

    /**
     * The left edge is vertical and only the top-right corner is pulled in. With x=0, width 80 and
     * slant 6, the top runs 0–74 and the bottom 0–80.
     */
    public static SlantedQuad rightBeveledQuad(float x, float y, float width, float height, float slant) {
        float resolvedSlant = clampSlant(width, slant);
        return new SlantedQuad(
                x,
                y,
                x + width - resolvedSlant,
                y,
                x + width,
                y + height,
                x,
                y + height
        );
    }

    /**
     * Widening by the slant keeps both horizontal edges at the requested width. Because slant is
     * at most width/2, the second clamp inside parallelogramQuad leaves it unchanged. Width 40 and
     * slant 6 give a top of x..x+40 and a bottom of x+6..x+46.
     */
    public static SlantedQuad overheadHealthStackQuad(float x, float y, float width, float height, float slant) {
        float resolvedSlant = clampSlant(width, slant);
        return parallelogramQuad(x, y, width + resolvedSlant, height, resolvedSlant);
    }

    /**
     * Builds a band that follows the beveled right edge from (x+width−slant, y) to (x+width,
     * y+height), shifted right by the thickness. A NaN or non-positive thickness falls back to 1.
     */
    public static SlantedQuad rightBevelStrokeQuad(float x, float y, float width, float height, float slant, float thickness) {
        float resolvedSlant = clampSlant(width, slant);
        float resolvedThickness = Float.isNaN(thickness) || thickness <= 0.0F ? 1.0F : thickness;
        float topX = x + width - resolvedSlant;
        float bottomX = x + width;
        return new SlantedQuad(
                topX,
                y,
                topX + resolvedThickness,
                y,
                bottomX + resolvedThickness,
                y + height,
                bottomX,
                y + height
        );
    }

    /**
     * Empty sizes collapse to a zero-area quad at (x, y). Unlike the other builders, the slant is
     * not capped to width, so a 1-pixel-wide divider can lean several pixels.
     */
    public static SlantedQuad slantedDividerQuad(float x, float y, float width, float height, float slant) {
        if (!(width > 0.0F) || !(height > 0.0F)) {
            return new SlantedQuad(x, y, x, y, x, y, x, y);
        }

        float resolvedSlant = Float.isNaN(slant) || slant <= 0.0F ? 0.0F : slant;
        return new SlantedQuad(
                x,
                y,
                x + width,
                y,
                x + resolvedSlant + width,
                y + height,
                x + resolvedSlant,
                y + height
        );
    }

    /**
     * Returns the divider's top x relative to the bar, placing the slanted divider's midpoint on
     * the boundary fraction, clamped to [0, width−1]. Width 80, height 6, 3 segments, index 1: the
     * divider slant is defaultSlant(12, 6) = 6, the boundary is 26.67, and the top x is 23.67.
     */
    public static float shieldDividerTopX(float width, float height, int segmentIndex, int segments) {
        if (!(width > 0.0F) || segments <= 0 || segmentIndex <= 0) {
            return 0.0F;
        }
        if (segmentIndex >= segments) {
            return Math.max(0.0F, width - 1.0F);
        }

        float dividerSlant = defaultSlant(Math.max(2.0F, height * 2.0F), height);
        float boundaryCenter = width * ((float) segmentIndex / (float) segments);
        float topX = boundaryCenter - dividerSlant * 0.5F;
        return Math.max(0.0F, Math.min(width - 1.0F, topX));
    }

    /**
     * Progress is clamped to [0, 1], and NaN counts as 0, which returns previous.
     */
    public static double interpolate(double previous, double current, float progress) {
        float t = Float.isNaN(progress) ? 0.0F : Math.max(0.0F, Math.min(1.0F, progress));
        return previous + (current - previous) * t;
    }

    /**
     * Distances below 1 count as 1. The result is relative to a 0.025 baseline: distance 20 gives
     * a raw 0.05, which with min 0.025 and max 0.1 returns 2.0. A max that is NaN or non-positive
     * collapses the range to the min.
     */
    public static float overheadPixelScale(double distance, float minScale, float maxScale) {
        float rawScale = (float) (0.0025D * Math.max(1.0D, distance));
        float low = Float.isNaN(minScale) || minScale <= 0.0F ? 0.025F : minScale;
        float high = Float.isNaN(maxScale) || maxScale <= 0.0F ? low : Math.max(low, maxScale);
        float clamped = Math.max(low, Math.min(high, rawScale));
        return clamped / 0.025F;
    }

    public static float layerDepth(BarLayer layer) {
        return 0.0F;
    }

    /**
     * With zero hold and catch-up, the trail appears only on a call that registers a drop; the
     * next steady call snaps it to the current value.
     */
    public static DamageFeedbackFrame updateDamageFeedback(DamageFeedbackState state, float currentPct, long nowTick, int intervalTicks) {
        return updateDamageFeedback(state, currentPct, nowTick, intervalTicks, 0, 0);
    }

    /**
     * Runs once per frame as a small state machine: a rise resets the trail, a drop sets or
     * extends it, and a steady value holds, then shrinks the trail linearly toward the current
     * value.
     */
    public static DamageFeedbackFrame updateDamageFeedback(
            DamageFeedbackState state,
            float currentPct,
            long nowTick,
            int intervalTicks,
            int holdTicks,
            int catchupTicks
    ) {
        // All comparisons below use this clamped value.
        float current = clampPct(currentPct);
        // Without state there is no trail, only the current value.
        if (state == null) {
            return new DamageFeedbackFrame(current, current);
        }

        int interval = Math.max(0, intervalTicks);
        int hold = Math.max(0, holdTicks);
        int catchup = Math.max(0, catchupTicks);
        // The first call seeds both values, so no trail appears from zero or from a default.
        if (!state.initialized) {
            state.initialized = true;
            state.currentPct = current;
            state.delayedPct = current;
            state.catchupStartTick = Long.MIN_VALUE;
            return new DamageFeedbackFrame(current, current);
        }

        float previous = state.currentPct;
        // A rise larger than the 0.0001 epsilon clears everything, so the trail never sits above a
        // growing fill.
        if (current > previous + 0.0001F) {
            state.currentPct = current;
            state.delayedPct = current;
            state.lastDamageTick = Long.MIN_VALUE;
            state.catchupStartTick = Long.MIN_VALUE;
            return new DamageFeedbackFrame(current, current);
        }

        // A drop restarts the hold from this tick and cancels any running catch-up. Interval 10, a
        // hit at tick 100 from 0.8 to 0.6, then a hit at 105 down to 0.5: the trail stays at 0.8
        // and lastDamageTick becomes 105.
        if (current < previous - 0.0001F) {
            long ticksSinceDamage = state.lastDamageTick == Long.MIN_VALUE
                    ? Long.MAX_VALUE
                    : nowTick - state.lastDamageTick;
            // Hits within the interval extend the existing trail instead of restarting it
            if (ticksSinceDamage > interval) {
                state.delayedPct = previous;
            }
            state.currentPct = current;
            state.lastDamageTick = nowTick;
            state.catchupStartTick = Long.MIN_VALUE;
            return new DamageFeedbackFrame(current, Math.max(current, state.delayedPct));
        }

        // For a steady value, the trail waits hold ticks after the last hit, then moves over
        // catch-up ticks. With hold 20, catch-up 10 and a last hit at 105, catch-up starts at 125;
        // at tick 130 progress is 0.5, so the trail is 0.8 + (0.5 − 0.8) × 0.5 = 0.65.
        if (state.lastDamageTick != Long.MIN_VALUE && state.delayedPct > current) {
            long catchupStart = state.lastDamageTick + hold;
            if (nowTick >= catchupStart) {
                if (catchup <= 0) {
                    state.delayedPct = current;
                } else {
                    // Anchoring at the scheduled start rather than nowTick means a late first call
                    // jumps straight to the progress it should have.
                    if (state.catchupStartTick == Long.MIN_VALUE) {
                        state.catchupStartTick = catchupStart;
                        state.catchupStartPct = state.delayedPct;
                    }
                    float progress = Math.min(1.0F, Math.max(0.0F, (nowTick - state.catchupStartTick) / (float) catchup));
                    state.delayedPct = state.catchupStartPct + (current - state.catchupStartPct) * progress;
                    // Snapping at full progress leaves no float residue between the trail and the
                    // fill.
                    if (progress >= 1.0F) {
                        state.delayedPct = current;
                    }
                }
            }
        }
        // Changes within the epsilon still update the stored value.
        state.currentPct = current;
        return new DamageFeedbackFrame(current, Math.max(current, state.delayedPct));
    }

    /**
     * A fill with non-zero alpha, red at least 180, and green and blue at most 100 becomes opaque
     * white; any other color is returned as is. For example, 0xFFC83232 (200, 50, 50) turns white.
     */
    public static int damageFeedbackForegroundColor(int fillColor) {
        int alpha = (fillColor >>> 24) & 0xFF;
        int red = (fillColor >>> 16) & 0xFF;
        int green = (fillColor >>> 8) & 0xFF;
        int blue = fillColor & 0xFF;
        boolean redLike = alpha > 0 && red >= 180 && green <= 100 && blue <= 100;
        return redLike ? 0xFFFFFFFF : fillColor;
    }

    /**
     * The trail starts where the current fill ends. Width 80 with a frame of 0.5/0.8 gives offset
     * 40 and width 24; the max guards against a negative span.
     */
    public static FillSpan damageFeedbackSpan(float width, DamageFeedbackFrame frame) {
        if (width <= 0.0F || frame == null) {
            return new FillSpan(0.0F, 0.0F);
        }
        float currentWidth = fillWidth(width, frame.currentPct());
        float delayedWidth = fillWidth(width, frame.delayedPct());
        return new FillSpan(currentWidth, Math.max(0.0F, delayedWidth - currentWidth));
    }

    public static int damageFeedbackTrackColor(BarStyle style, int fallbackColor) {
        return style != null ? style.emptyColor() : fallbackColor;
    }

    /**
     * Maps NaN and non-positive values to 0 and caps at 1.
     */
    private static float clampPct(float pct) {
        if (Float.isNaN(pct) || pct <= 0.0F) {
            return 0.0F;
        }
        return pct >= 1.0F ? 1.0F : pct;
    }

    /**
     * Scales the health bar width by shield segments over health segments, capped at the health
     * count. Width 80, max shield 60 (3 segments) and 5 health segments give 48.
     */
    public static float shieldVisualWidth(
            float healthBarWidth,
            float maxShield,
            float segmentSize,
            int healthSegmentCount
    ) {
        if (!(healthBarWidth > 0.0F) || !(maxShield > 0.0F) || !(segmentSize > 0.0F) || healthSegmentCount <= 0) {
            return 0.0F;
        }
        int visibleSegments = Math.min(healthSegmentCount, segmentCount(maxShield, segmentSize));
        return healthBarWidth * ((float) visibleSegments / (float) healthSegmentCount);
    }

    /**
     * Returns the full health width whenever both inputs are positive, regardless of the shield
     * size.
     */
    public static float alignedShieldWidth(float healthBarWidth, float maxShield) {
        if (!(healthBarWidth > 0.0F) || !(maxShield > 0.0F)) {
            return 0.0F;
        }
        return healthBarWidth;
    }

    /**
     * The border is drawn one pixel larger on each side first, then the frame on top of it,
     * leaving a 1-pixel beveled ring of border color. A null style falls back to defaultStyle.
     */
    public static void renderFrameContainer(GuiGraphics guiGraphics, int x, int y, int width, int height, BarStyle style) {
        if (guiGraphics == null || width <= 0 || height <= 0) {
            return;
        }

        BarStyle resolved = style != null ? style : defaultStyle();
        if (!resolved.frameEnabled()) {
            return;
        }

        renderRightBeveledFill(guiGraphics, x - 1, y - 1, width + 2, height + 2, resolved.borderColor());
        renderRightBeveledFill(guiGraphics, x, y, width, height, resolved.frameColor());
    }

    /**
     * Draws the track, then the fill rounded to whole pixels (80 × 0.33 = 26.4 becomes 26), with
     * no frame or stroke.
     */
    public static void renderPlainBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float fillPct, int fillColor, BarStyle style) {
        if (guiGraphics == null || width <= 0 || height <= 0) {
            return;
        }

        BarStyle resolved = style != null ? style : defaultStyle();
        renderRightBeveledFill(guiGraphics, x, y, width, height, resolved.emptyColor());

        int fill = Math.round(fillWidth(width, fillPct));
        if (fill > 0) {
            renderRightBeveledFill(guiGraphics, x, y, fill, height, fillColor);
        }
    }

    public static void renderDamageFeedbackBar(
            GuiGraphics guiGraphics,
            int x,
            int y,
            int width,
            int height,
            float currentPct,
            int fillColor,
            DamageFeedbackState state,
            long nowTick,
            int intervalTicks,
            int holdTicks,
            int catchupTicks,
            BarStyle style
    ) {
        if (guiGraphics == null || width <= 0 || height <= 0) {
            return;
        }

        BarStyle resolved = style != null ? style : defaultStyle();
        // The state advances only after the size guard above, so a skipped draw also skips the
        // update.
        DamageFeedbackFrame frame = updateDamageFeedback(
                state,
                currentPct,
                nowTick,
                intervalTicks,
                holdTicks,
                catchupTicks
        );

        renderFrameContainer(guiGraphics, x, y, width, height, resolved);
        renderRightBeveledFill(guiGraphics, x, y, width, height, resolved.emptyColor());

        // The trail sits between the empty track and the fill, so the fill covers everything left
        // of the trail.
        FillSpan damageSpan = damageFeedbackSpan(width, frame);
        int damageStart = Math.round(damageSpan.xOffset());
        int damageWidth = Math.round(damageSpan.width());
        if (damageWidth > 0) {
            renderRightBeveledFill(guiGraphics, x + damageStart, y, damageWidth, height, DEFAULT_DAMAGE_FEEDBACK_COLOR);
        }

        int currentFill = Math.round(fillWidth(width, frame.currentPct()));
        if (currentFill > 0) {
            renderRightBeveledFill(guiGraphics, x, y, currentFill, height, damageFeedbackForegroundColor(fillColor));
        }

        // The stroke traces only the beveled right edge of the enlarged border rect.
        if (resolved.frameEnabled()) {
            renderRightBevelStroke(guiGraphics, x - 1, y - 1, width + 2, height + 2, resolved.borderColor());
        }
    }

    public static void renderFramedBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float fillPct, int fillColor) {
        renderFramedBar(guiGraphics, x, y, width, height, fillPct, fillColor, defaultStyle());
    }

    /**
     * The style is passed on as is; each callee resolves null to defaultStyle on its own.
     */
    public static void renderFramedBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float fillPct, int fillColor, BarStyle style) {
        if (guiGraphics == null || width <= 0 || height <= 0) {
            return;
        }

        renderFrameContainer(guiGraphics, x, y, width, height, style);
        renderPlainBar(guiGraphics, x, y, width, height, fillPct, fillColor, style);

        BarStyle resolved = style != null ? style : defaultStyle();
        if (resolved.frameEnabled()) {
            renderRightBevelStroke(guiGraphics, x - 1, y - 1, width + 2, height + 2, resolved.borderColor());
        }
    }

    public static void renderSegmentedShieldBar(
            GuiGraphics guiGraphics,
            int x,
            int y,
            int width,
            int height,
            float shield,
            float maxShield,
            int fillColor
    ) {
        renderSegmentedShieldBar(guiGraphics, x, y, width, height, shield, maxShield, fillColor, defaultStyle());
    }

    public static void renderSegmentedShieldBar(
            GuiGraphics guiGraphics,
            int x,
            int y,
            int width,
            int height,
            float shield,
            float maxShield,
            int fillColor,
            BarStyle style
    ) {
        // The raw ratio can exceed 1 or be negative; fillWidth clamps it. A non-positive max draws
        // an empty bar.
        renderFramedBar(guiGraphics, x, y, width, height, maxShield > 0.0F ? shield / maxShield : 0.0F, fillColor, style);

        // The segment count comes from the max shield rather than the bar width; one segment draws
        // no dividers.
        int segments = segmentCount(maxShield, DEFAULT_SHIELD_SEGMENT_SIZE);
        if (segments <= 1) {
            return;
        }

        // Dividers go only on the internal boundaries, indices 1 through segments−1.
        for (int i = 1; i < segments; i++) {
            int sx = x + Math.round(shieldDividerTopX(width, height, i, segments));
            renderSlantedDivider(guiGraphics, sx, y, height, 0xB0000000, 0x40FFFFFF);
        }
    }

    /**
     * Same dividers as the framed variant, but over a plain bar with no container or stroke.
     */
    public static void renderPlainSegmentedShieldBar(
            GuiGraphics guiGraphics,
            int x,
            int y,
            int width,
            int height,
            float shield,
            float maxShield,
            int fillColor,
            BarStyle style
    ) {
        renderPlainBar(guiGraphics, x, y, width, height, maxShield > 0.0F ? shield / maxShield : 0.0F, fillColor, style);

        int segments = segmentCount(maxShield, DEFAULT_SHIELD_SEGMENT_SIZE);
        if (segments <= 1) {
            return;
        }

        for (int i = 1; i < segments; i++) {
            int sx = x + Math.round(shieldDividerTopX(width, height, i, segments));
            renderSlantedDivider(guiGraphics, sx, y, height, 0xB0000000, 0x40FFFFFF);
        }
    }

    /**
     * Widths of 1 pixel or less skip the bevel, since defaultSlant would cap the slant at half a
     * pixel; they use the direct guiGraphics call instead.
     */
    private static void renderRightBeveledFill(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        if (guiGraphics == null || width <= 0 || height <= 0) {
            return;
        }
        if (width <= 1) {
            guiGraphics.m_280509_(x, y, x + width, y + height, color);
            return;
        }

        renderSlantedQuadFill(
                guiGraphics,
                rightBeveledQuad(x, y, width, height, defaultSlant(width, height)),
                color
        );
    }

    /**
     * Draws a 1-pixel slanted strip in the shadow color, then a second strip inset by one pixel in
     * the highlight color. At height 6 the shadow leans 6 pixels, and the highlight, 4 tall, leans
     * 4.
     */
    private static void renderSlantedDivider(
            GuiGraphics guiGraphics,
            int x,
            int y,
            int height,
            int shadowColor,
            int highlightColor
    ) {
        float slant = defaultSlant(Math.max(2, height * 2), height);
        renderSlantedQuadFill(guiGraphics, slantedDividerQuad(x, y, 1.0F, height, slant), shadowColor);

        // The inset strip needs a height above 2 to stay positive after losing a pixel at the top
        // and bottom.
        if (height > 2) {
            renderSlantedQuadFill(
                    guiGraphics,
                    slantedDividerQuad(x + 1.0F, y + 1.0F, 1.0F, height - 2.0F, Math.max(1.0F, slant - 2.0F)),
                    highlightColor
            );
        }
    }

    /**
     * This uses the same defaultSlant as renderRightBeveledFill for the same rect, so the stroke
     * lies on the border fill's beveled edge.
     */
    private static void renderRightBevelStroke(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        if (guiGraphics == null || width <= 0 || height <= 0) {
            return;
        }
        renderSlantedQuadFill(
                guiGraphics,
                rightBevelStrokeQuad(x, y, width, height, defaultSlant(width, height), 1.0F),
                color
        );
    }

    /**
     * Fully transparent colors draw nothing. Each call builds and uploads its own buffer, so every
     * quad costs one upload.
     */
    public static void renderSlantedQuadFill(GuiGraphics guiGraphics, SlantedQuad quad, int color) {
        if (guiGraphics == null || quad == null || ((color >>> 24) & 0xFF) == 0) {
            return;
        }

        Matrix4f matrix = guiGraphics.m_280168_().m_85850_().m_252922_();

        // The channels are scaled to 0–1 floats for the vertex color.
        float a = ((color >>> 24) & 0xFF) / 255.0F;
        float r = ((color >>> 16) & 0xFF) / 255.0F;
        float g = ((color >>> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;

        // Blending is enabled so the alpha channel takes effect.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::m_172811_);

        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Every vertex is passed with the matrix taken from guiGraphics, and z is fixed at 0.
        buffer.m_252986_(matrix, quad.topLeftX(), quad.topLeftY(), 0.0F).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, quad.bottomLeftX(), quad.bottomLeftY(), 0.0F).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, quad.bottomRightX(), quad.bottomRightY(), 0.0F).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, quad.topRightX(), quad.topRightY(), 0.0F).m_85950_(r, g, b, a).m_5752_();

        BufferUploader.m_231202_(buffer.m_231175_());
    }
}
