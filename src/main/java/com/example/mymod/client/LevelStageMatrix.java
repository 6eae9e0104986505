package com.example.mymod.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

/**
 * The matrix for drawing in a level render stage. Some stages keep the camera
 * rotation in the model-view matrix and some in the stage's pose, so both are
 * combined; in the late world pass model-view is identity and the pose holds it
 * all (see {@link ShaderCompat#defer}).
 */
public final class LevelStageMatrix {
    private LevelStageMatrix() {
    }

    /** A fresh matrix, model-view times the top of the pose; callers may translate it freely. */
    public static Matrix4f forStage(PoseStack pose) {
        return new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
    }
}
