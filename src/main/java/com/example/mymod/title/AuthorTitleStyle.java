package com.example.mymod.title;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds the author title's components: the nib glyph, a space and the
 * coloured name, each tagged with {@link #MARK}.
 */
public final class AuthorTitleStyle {

    private AuthorTitleStyle() {}

    public static final int NAME = 0xF1D59A;

    /** Font holding the nib glyph. */
    public static final ResourceLocation FONT = new ResourceLocation("fantasyweapons", "author");
    /** The nib glyph in {@link #FONT}. */
    public static final String NIB = "\ue000";
    /** Insertion tag marking the title's components. */
    public static final String MARK = "fantasyweapons:author_title";

    /** End colours of the name gradient. */
    private static final int GRADIENT_FROM = 0xE2B45C;
    private static final int GRADIENT_TO = 0xFFF3D6;

    /** The nib, a space and the given name in the title colour, all tagged with {@link #MARK}. */
    public static MutableComponent decorate(Component name) {
        // The space and the name are tagged too, so AuthorTitleText.strip removes all three parts.
        return Component.m_237119_()
                .m_7220_(nib())
                .m_7220_(Component.m_237113_(" ")
                        .m_130948_(Style.f_131099_.m_131138_(MARK)))
                .m_7220_(name.m_6881_()
                        .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(NAME))
                                .m_131136_(true)
                                .m_131138_(MARK)));
    }

    /** The nib, a space and the given text drawn with the gradient. */
    public static MutableComponent decorateResolved(String resolved) {
        // Only the nib is tagged here. strip drops the nib and the plain space after it but keeps
        // the gradient text.
        return Component.m_237119_()
                .m_7220_(nib())
                .m_7220_(Component.m_237113_(" "))
                .m_7220_(gradient(resolved));
    }

    /** The nib glyph in white, tagged with {@link #MARK}. */
    public static MutableComponent nib() {
        return Component.m_237113_(NIB)
                .m_130948_(Style.f_131099_.m_131150_(FONT)
                        .m_131148_(TextColor.m_131266_(0xFFFFFF))
                        .m_131138_(MARK));
    }

    /** Bold text with each code point coloured along the gradient. */
    public static MutableComponent gradient(String resolved) {
        MutableComponent out = Component.m_237119_();
        // Code points rather than chars, so a surrogate pair stays in one component with one
        // colour instead of being split.
        int[] cps = resolved.codePoints().toArray();
        for (int i = 0; i < cps.length; i++) {
            out.m_7220_(Component.m_237113_(new String(cps, i, 1))
                    .m_130948_(Style.f_131099_
                            .m_131148_(TextColor.m_131266_(inkAt(i, cps.length)))
                            .m_131136_(true)));
        }
        return out;
    }

    public static int inkAt(int index, int length) {
        // Length 0 or 1 gives t = 0, which avoids dividing by zero; a single glyph gets
        // GRADIENT_FROM. For length 5, index 2 gives t = 0.5.
        float t = length <= 1 ? 0f : (float) index / (float) (length - 1);
        return lerp(GRADIENT_FROM, GRADIENT_TO, t);
    }

    private static int lerp(int a, int b, float t) {
        // Each channel is interpolated and rounded on its own; t in [0, 1] keeps it within 0 to
        // 255. Red at t = 0.5: 226 + (255 - 226) * 0.5 = 240.5, rounded to 241.
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

}
