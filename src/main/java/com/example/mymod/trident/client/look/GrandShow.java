package com.example.mymod.trident.client.look;

import com.example.mymod.trident.GrandJudgmentClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * One Grand visual identity ("the sky stage"): draws a cast's frame,
 * plays its audio cues and supplies its palette.
 */
public interface GrandShow {

    /**
     * A palette holds its float arrays by reference, so changing an element changes that show's
     * colours everywhere.
     */
    Palette palette();

    void draw(GrandFrame f, SkyPen pen);

    void audio(Minecraft mc, GrandJudgmentClientState.VisualCast cast, Vec3 at);

    /** Colour identity of a show. */
    record Palette(float[] low, float[] mid, float[] high, float[] lit,
            int grade, int flash, int seal, int sealCore,
            boolean ownSeal) {}
}
