package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Draws a live {@link LivingEntity} into the GUI. The entity's rotations are temporarily
 *  overridden and restored afterwards, and its pose is unstaged via {@link ArenaPoses}. */
final class ArenaFigure {
    private ArenaFigure() {}

    /** Drawn height: the entity's height, enlarged more for the king and for champions. */
    static float height(LivingEntity entity) {
        // Scale factors are 1.3 for the king, 1.55 for champions and 1.2 for everyone else.
        float h = entity.m_20206_();
        if (entity instanceof NewKingBossEntity) return h * 1.3f;
        if (entity instanceof OldKingdomLegionEntity lg && lg.isChampion()) return h * 1.55f;
        return h * 1.2f;
    }

    /** Pose role for the entity: king, the champion's legion kind, or soldier. */
    static ArenaPoses.Role role(LivingEntity entity) {
        if (entity instanceof NewKingBossEntity) return ArenaPoses.Role.KING;
        if (entity instanceof OldKingdomLegionEntity lg && lg.isChampion()) {
            // Exhaustive over the legion kinds.
            return switch (lg.getLegionKind()) {
                case YUESHEN -> ArenaPoses.Role.YUESHEN;
                case HUGUAN  -> ArenaPoses.Role.HUGUAN;
                case JINJUN  -> ArenaPoses.Role.JINJUN;
            };
        }
        return ArenaPoses.Role.SOLDIER;
    }

    /** Draws the entity with its feet at (x, footY), turned by yaw (°) and tilted by pitch (°),
     *  tinted by a uniform shade and faded by alpha. */
    static void draw(GuiGraphics graphics, LivingEntity entity, float x, float footY,
                     float scale, float yaw, float pitch, float shade, float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        float yRot = entity.m_146908_();
        // Every field overwritten below is saved first, so the finally block can put it back even
        // if rendering throws.
        float yRotO = entity.f_19859_;
        float body = entity.f_20883_;
        float bodyO = entity.f_20884_;
        float head = entity.f_20885_;
        float headO = entity.f_20886_;
        float xRot = entity.m_146909_();
        float xRotO = entity.f_19860_;
        int hurt = entity.f_20916_;
        // 180 plus the yaw turns the model to face the viewer.
        float turn = 180f + yaw;
        // Turn the entity toward the viewer; the saved rotations are restored afterwards.
        entity.m_146922_(turn);
        entity.f_19859_ = turn;
        entity.f_20884_ = turn;
        entity.f_20883_ = turn;
        entity.f_20886_ = turn;
        entity.f_20885_ = turn;
        entity.m_146926_(0f);
        entity.f_19860_ = 0f;
        entity.f_20916_ = 0; // no hurt flash in the drawn figure

        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x, footY, 250);
        // The negative z scale flips depth, so the model isn't drawn inside out.
        pose.m_252931_(new Matrix4f().scaling(scale, scale, -scale));
        Quaternionf flip = Axis.f_252403_.m_252977_(180f);
        Quaternionf tilt = Axis.f_252529_.m_252977_(pitch);
        // flip.mul(tilt) reads tilt before the conjugate below changes it; swapping these steps
        // would tilt the model the wrong way.
        flip.mul(tilt);
        pose.m_252781_(flip);
        Lighting.m_166384_();
        // Inventory-style camera state: the model and its name tag face the viewer.
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        tilt.conjugate();
        // The inverse tilt is handed over as the camera orientation, so the name tag faces the
        // viewer.
        dispatcher.m_252923_(tilt);
        dispatcher.m_114468_(false);
        // Shade and alpha ride the shader colour.
        RenderSystem.setShaderColor(shade, shade, shade, alpha);
        try {
            RenderSystem.runAsFancy(() -> dispatcher.m_114384_(entity, 0.0, 0.0, 0.0, 0f, mc.m_91296_(),
                    pose, graphics.m_280091_(), 0xF000F0));
            graphics.m_280262_();
        } catch (RuntimeException ignored) {
            // One bad renderer can't take the whole scoreboard with it.
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            dispatcher.m_114468_(true);
            pose.m_85849_();
            Lighting.m_84931_();
            // The pose is unstaged before the saved rotations are written back.
            ArenaPoses.unstage(entity);
            entity.m_146922_(yRot);
            entity.f_19859_ = yRotO;
            entity.f_20883_ = body;
            entity.f_20884_ = bodyO;
            entity.f_20885_ = head;
            entity.f_20886_ = headO;
            entity.m_146926_(xRot);
            entity.f_19860_ = xRotO;
            entity.f_20916_ = hurt;
        }
    }
}
