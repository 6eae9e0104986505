/*
 * Holds GLOW, the render type the king's duel light is drawn with, and RoyalDuelEffects asks the
 * buffers for it. The class extends RenderType so that the protected shader, blend, cull and depth
 * state fields can be named in the composite state.
 */
package com.example.mymod.kingarmor.boss.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

/** The light the king's duel is drawn in: additive, depth-tested, no depth writes, double-sided. */
final class RoyalLight extends RenderType {

    /**
     * Built once when the class loads and shared by every frame; in quads mode each four vertices
     * make one face.
     */
    static final RenderType GLOW = RenderType.m_173215_("royal_duel_light",
            DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_)
                    .m_110685_(f_110136_)
                    .m_110661_(f_110110_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));

    private RoyalLight(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                       boolean crumbling, boolean sorted, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sorted, setup, clear);
    }
}
