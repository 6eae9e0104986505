// Stand-in for Minecraft's DamageType: the message id and exhaustion of a damage type.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {}
