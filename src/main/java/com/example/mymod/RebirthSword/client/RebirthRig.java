package com.example.mymod.RebirthSword.client;

import com.example.mymod.client.rig.RigLoader;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Rebirth Sword and its sheath, drawn from a rigged model file rather than a
 * built item model.
 */
public final class RebirthRig {
    public static final float GUARD = 2f;
    public static final float BLADE_ROOT = 3.2f;
    public static final float TIP = 27.2f;
    public static final float POMMEL = 6.3f;
    public static final float SHEATH = 26.6f;

    static final ResourceLocation TEXTURE =
            new ResourceLocation("fantasyweapons", "textures/entity/rebirth/sword.png");
    static final ResourceLocation GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/rebirth/sword_glow.png");

    private static ModelPart sword;
    private static ModelPart sheath;

    private RebirthRig() {
    }

    /** Loads the model parts on first use. */
    private static void ensure() {
        // The model is loaded on the first draw call and then reused.
        if (sword != null) {
            return;
        }
        ModelPart root = RigLoader.load("/assets/fantasyweapons/models/entity/rebirth_sword.json")
                .layer().m_171564_();
        sword = root.m_171324_("sword");
        sheath = root.m_171324_("sheath");
    }

    /** Draws the blade, plus its full-bright glow layer when {@code glow} is above zero. */
    public static void drawSword(PoseStack pose, MultiBufferSource buffers, int light, float glow) {
        ensure();
        // The pose is reset before drawing so transforms left on the part by earlier use do not
        // carry over.
        sword.m_233569_();
        sword.m_104301_(pose, buffers.m_6299_(
                RenderType.m_110458_(TEXTURE)), light, OverlayTexture.f_118083_);
        // Glow values of 0.01 or less skip the layer. Otherwise glow tints all three colour
        // channels, so 0.5 draws the glow at half strength.
        if (glow > 0.01f) {
            sword.m_104306_(pose, buffers.m_6299_(RenderType.m_110488_(GLOW)),
                    15728880, OverlayTexture.f_118083_, glow, glow, glow, 1f);
        }
    }

    public static void drawSheath(PoseStack pose, MultiBufferSource buffers, int light) {
        ensure();
        sheath.m_233569_();
        sheath.m_104301_(pose, buffers.m_6299_(
                RenderType.m_110458_(TEXTURE)), light, OverlayTexture.f_118083_);
    }

    /**
     * Moves to {@code at} (in pixels), turns local +Y to point along {@code -along}
     * with {@code flat} fixing the face, and scales.
     */
    public static void place(PoseStack pose, Vector3f at, Vector3f along, Vector3f flat, float scale) {
        // Positions are in pixels, 16 to a block. For example, x = 8 moves half a block.
        pose.m_252880_(at.x / 16f, at.y / 16f, at.z / 16f);
        pose.m_252931_(new Matrix4f(basis(along, flat)));
        // The scale is applied after the rotation, so it scales along the rotated axes.
        pose.m_85841_(scale, scale, scale);
    }

    static Matrix3f basis(Vector3f along, Vector3f flat) {
        Vector3f y = new Vector3f(along).negate().normalize();
        // Removes the part of flat that lies along y. For example, along (0, -1, 0) gives y = (0,
        // 1, 0), and flat (1, 1, 0) then becomes z = (1, 0, 0).
        Vector3f z = new Vector3f(flat).sub(new Vector3f(y).mul(y.dot(flat)));
        // Fall back to a world axis when flat is parallel to the blade.
        if (z.lengthSquared() < 1e-6f) {
            // A nearly vertical y uses the X axis instead of up, so the cross product cannot
            // shrink to zero.
            z = Math.abs(y.y) < 0.9f
                    ? new Vector3f(0, 1, 0).cross(y)
                    : new Vector3f(1, 0, 0).cross(y);
        }
        z.normalize();
        // y cross z completes a right-handed basis. The three vectors become the matrix columns,
        // mapping local x, y and z.
        Vector3f x = new Vector3f(y).cross(z).normalize();
        return new Matrix3f(x, y, z);
    }
}
