package com.example.mymod.sword.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Positioning helpers for drawing the real sword item in effects, so the blade shown is the stock
 * model and texture rather than anything the effects build themselves.
 */
public final class CelestialRiftSwordRig {
    /** Tip position along the blade, in model pixels. */
    public static final float TIP = 18f;
    /** Where the blade proper begins, in model pixels. */
    public static final float BLADE_ROOT = 3.4f;
    /** Pommel depth, in model pixels. */
    public static final float POMMEL = 3f;

    /** Grip position along the item's axis. */
    private static final float GRIP_ON_AXIS = -0.47f;

    private CelestialRiftSwordRig() {
    }

    /**
     * Draw the real sword in the fixed display context, turned and shifted so its grip sits at the
     * current origin.
     */
    public static void draw(PoseStack stack, MultiBufferSource buffers, int light, ItemStack sword, LivingEntity holder) {
        var mc = Minecraft.m_91087_();
        // Push and pop bracket the turn and shift, so none of it leaks into the caller's pose.
        stack.m_85836_();
        // The shift is applied in the frame left by the 180-degree turn and before the -45-degree
        // tilt; reordering these three steps moves where the grip lands.
        stack.m_252781_(Axis.f_252403_.m_252977_(180f));
        stack.m_252880_(0f, -GRIP_ON_AXIS, 0f);
        stack.m_252781_(Axis.f_252403_.m_252977_(-45f));
        // With no holder, the last argument falls back to 0.
        mc.m_91291_().m_269491_(holder, sword, ItemDisplayContext.FIXED, false,
                stack, buffers, mc.f_91073_, light, OverlayTexture.f_118083_, holder == null ? 0 : holder.m_19879_());
        stack.m_85849_();
    }

    /**
     * Position and orient the prop for an effect.
     *
     * @param grip  the point the grip should occupy, in 1/16-block units
     * @param blade direction toward the blade tip
     * @param flat  the direction the blade's flat should face
     * @param scale uniform scale applied after orienting
     */
    public static void place(PoseStack stack, Vector3f grip, Vector3f blade, Vector3f flat, float scale) {
        // Grip is given in model pixels; dividing by 16 converts it to blocks.
        stack.m_252880_(grip.x / 16f, grip.y / 16f, grip.z / 16f);
        stack.m_252931_(new Matrix4f(basis(blade, flat)));
        // Scaling last keeps the grip pinned at the new origin and only resizes what is drawn from
        // there.
        stack.m_85841_(scale, scale, scale);
    }

    /**
     * Orthonormal frame for prop rendering: y points opposite the blade, z is {@code flat} made
     * perpendicular to y (with a fixed fallback when the two are parallel), and x is y &times; z.
     */
    static Matrix3f basis(Vector3f blade, Vector3f flat) {
        Vector3f y = new Vector3f(blade).negate().normalize();
        // Removing flat's component along y keeps its facing while making it perpendicular to the
        // blade. Example: blade (0,0,1) and flat (0,1,0) give y (0,0,-1), z (0,1,0) and x (1,0,0).
        Vector3f z = new Vector3f(flat).sub(new Vector3f(y).mul(y.dot(flat)));
        // Below 1e-6 squared (length under 0.001), flat is nearly parallel to the blade. The
        // fallback crosses world up with y, or world x when y is near vertical, so that cross
        // product cannot degenerate either.
        if (z.lengthSquared() < 1.0e-6f) {
            z = Math.abs(y.y) < 0.9f ? new Vector3f(0f, 1f, 0f).cross(y) : new Vector3f(1f, 0f, 0f).cross(y);
        }
        z.normalize();
        // x = y cross z keeps the frame right-handed; the matrix takes x, y and z as its columns
        // in that order.
        Vector3f x = new Vector3f(y).cross(z).normalize();
        return new Matrix3f(x, y, z);
    }
}
