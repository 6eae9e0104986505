// Stand-in for Minecraft's MobType: only what this mod calls.
package net.minecraft.world.entity;

public final class MobType {
    /** UNDEFINED */ public static final MobType f_21640_ = new MobType();
    /** UNDEAD */ public static final MobType f_21641_ = new MobType();
    /** ARTHROPOD */ public static final MobType f_21642_ = new MobType();
}
