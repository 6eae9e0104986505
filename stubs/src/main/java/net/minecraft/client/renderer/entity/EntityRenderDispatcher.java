// Stand-in for Minecraft's EntityRenderDispatcher: the camera entities are drawn for.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

public class EntityRenderDispatcher {
    /** camera */ public Camera f_114358_;

    public EntityRenderDispatcher(Camera camera) { this.f_114358_ = camera; }
}
