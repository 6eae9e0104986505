// Stand-in for Minecraft's HierarchicalModel: only what this mod calls.
package net.minecraft.client.model;

public abstract class HierarchicalModel<E extends net.minecraft.world.entity.Entity> extends net.minecraft.client.model.EntityModel<E> {
}
