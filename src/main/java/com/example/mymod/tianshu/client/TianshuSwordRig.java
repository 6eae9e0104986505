package com.example.mymod.tianshu.client;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Geometry constants and pose helpers for drawing the Tianshu sword model.
 *
 * <p>Coordinates are item-model pixels (divide by 16 for pose-stack units).
 */
public final class TianshuSwordRig {
    public static final float TIP = 17.6f;
    public static final float BLADE_ROOT = 3.8f;
    public static final float POMMEL = 3.0f;
    private static final float GRIP_ON_AXIS = -0.44F;

    /**
     * Empty means not built yet; the stack is made on first use and then reused.
     */
    private static ItemStack model = ItemStack.EMPTY;

    private TianshuSwordRig() {}

    private static ItemStack model() {
        if (model.isEmpty()) {
            model = new ItemStack(MyMod.TIANSHU_EDICT_SWORD.get());
        }
        return model;
    }

    /**
     * Draw the sword item model: flipped half a turn, shifted along the axis
     * and rolled by -45 degrees, at full block light.
     */
    public static void draw(PoseStack poseStack, MultiBufferSource bufferSource,
                            int sourceLight, int seed) {
        Minecraft mc = Minecraft.getInstance();
        // Full block light with the source's sky light kept.
        int light = LightTexture.pack(15, LightTexture.sky(sourceLight));

        poseStack.pushPose();
        poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
        // Applied after the half-turn flip, so this 0.44 moves the model 0.44 down in the caller's
        // frame.
        poseStack.translate(0.0F, 0.44F, 0.0F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-45.0F));
        mc.getItemRenderer().renderStatic(model(), ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, poseStack, bufferSource, mc.level, seed);
        poseStack.popPose();
    }

    /**
     * Moves to {@code gripOnScreen} (in pixels), orients the rig so the blade
     * runs along {@code bladeScreenDir} with its flat (+Z) nearest
     * {@code flatRestDir}, and applies a uniform scale. The orientation is
     * composed onto the current transform.
     */
    public static void place(PoseStack poseStack, Vector3f gripOnScreen,
                             Vector3f bladeScreenDir, Vector3f flatRestDir,
                             float widthPx) {
        poseStack.translate(gripOnScreen.x / 16.0F, gripOnScreen.y / 16.0F, gripOnScreen.z / 16.0F);
        poseStack.mulPoseMatrix(new org.joml.Matrix4f(basis(bladeScreenDir, flatRestDir)));
        // Uniform scale keeps the basis axes orthogonal to each other.
        poseStack.scale(widthPx, widthPx, widthPx);
    }

    /**
     * Orientation whose +Y axis points against {@code bladeScreenDir} and whose
     * +Z stays nearest {@code flatRestDir}.
     */
    static org.joml.Matrix3f basis(Vector3f bladeScreenDir, Vector3f flatRestDir) {
        // bladeScreenDir must be non-zero; normalizing a zero vector yields NaN.
        Vector3f screenUp = new Vector3f(bladeScreenDir).negate().normalize();
        // Component of the requested flat direction orthogonal to the up axis.
        Vector3f flat = new Vector3f(flatRestDir)
                .sub(new Vector3f(screenUp).mul(screenUp.dot(flatRestDir)));
        // A squared length under 1e-6 means a remaining length under 0.001.
        if (flat.lengthSquared() < 1.0e-6f) {
            // Up is parallel to the requested flat: pick any stable roll.
            flat = Math.abs(screenUp.y) < 0.9f
                ? new Vector3f(0.0f, 1.0f, 0.0f).cross(screenUp)
                : new Vector3f(1.0f, 0.0f, 0.0f).cross(screenUp);
        }
        flat.normalize();
        // up × flat keeps the basis right-handed; both inputs are unit and orthogonal, so right is
        // unit too.
        Vector3f right = new Vector3f(screenUp).cross(flat).normalize();
        // Columns: rig +X -> screen right, +Y -> screen up, +Z -> front/flat.
        return new org.joml.Matrix3f(right, screenUp, flat);
    }
}
