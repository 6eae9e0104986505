// Stand-in for Minecraft's RenderLayerParent: only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

public interface RenderLayerParent<T extends LivingEntity, M extends HumanoidModel<T>> {
    /** getModel */ M m_7200_();
}
