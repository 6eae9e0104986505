package com.example.mymod.client.party;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.party.PartyInsignia;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * How one insignia source dresses a nameplate, rank by rank: the frame's shape,
 * body, rim and light, the sigil, the name's colour and glint, and the hover lines.
 * {@code path} is the frame outline from {@link PartyNameplate#framePath} as {xs, ys}.
 */
public interface InsigniaStyle {
    /** The corner cut for a plate of height h. */
    float chamfer(int rank, float h);

    /** How far the side points stick out for a plate of height h; 0 for none. */
    float point(int rank, float h);

    /** The sigil's width over its radius. */
    float sigilAspect(int rank);

    void body(HudPainter p, int rank, float[][] path, float x0, float y0, float x1, float y1, float hover);

    void frame(HudPainter p, int rank, float[][] path, float x0, float y0, float x1, float y1,
               float chamfer, float point, float now, int seed);

    /** The additive light over the frame. */
    void light(HudPainter glow, int rank, float[][] path, float x0, float y0, float x1, float y1, float now, int seed);

    /** Draws the sigil's shape on {@code p} and its light on {@code glow}; either may be null. */
    void sigil(@Nullable HudPainter p, @Nullable HudPainter glow, int rank, float cx, float cy, float r,
               float now, int seed, float alpha);

    int accent(int rank);

    int nameColor(int rank);

    /** Seconds between glints across the name; 0 for none. */
    float nameGlintPeriod(int rank);

    int nameGlintColor(int rank);

    boolean boldName(int rank);

    List<Component> describe(PartyInsignia insignia);
}
