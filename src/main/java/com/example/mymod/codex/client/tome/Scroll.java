package com.example.mymod.codex.client.tome;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * A scrolling viewport on a page. Between {@link #begin} and {@link #end}
 * drawing is clipped to the viewport; contents are drawn shifted up by
 * {@link #offset}, which eases toward {@link #target}.
 */
final class Scroll {
    /** Units scrolled per wheel notch. */
    private static final float STEP = 24.0f;

    /** Where the view is now and where it is heading, in content units from the top. */
    float offset;
    float target;
    private float x0, y0, x1, y1;
    private float max;

    /** Opens the viewport for this frame; the target is clamped to the content. */
    void begin(GuiGraphics graphics, float x0, float y0, float x1, float y1, float contentHeight) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        max = Math.max(0.0f, contentHeight - (y1 - y0));
        target = Mth.m_14036_(target, 0.0f, max);
        offset += (target - offset) * 0.35f;
        if (Math.abs(target - offset) < 0.05f) offset = target;
        // The scissor takes GUI pixels, so the corners go through the current pose.
        Vector3f a = graphics.m_280168_().m_85850_().m_252922_().transformPosition(new Vector3f(x0, y0, 0));
        Vector3f b = graphics.m_280168_().m_85850_().m_252922_().transformPosition(new Vector3f(x1, y1, 0));
        graphics.m_280588_((int) Math.floor(a.x), (int) Math.floor(a.y), (int) Math.ceil(b.x), (int) Math.ceil(b.y));
    }

    void end(GuiGraphics graphics) {
        graphics.m_280618_();
    }

    /** Scrolls when the pointer is over the viewport and there is something to scroll. */
    boolean scrolled(float mouseX, float mouseY, double delta) {
        if (max <= 0.0f || mouseX < x0 || mouseX > x1 || mouseY < y0 || mouseY > y1) {
            return false;
        }
        target = Mth.m_14036_(target - (float) delta * STEP, 0.0f, max);
        return true;
    }

    /** Back to the top at once. */
    void reset() {
        offset = 0.0f;
        target = 0.0f;
    }
}
