package com.example.mymod.baoshi;

import net.minecraft.world.entity.LivingEntity;

/**
 * The Baoshi life bridge: until the game time under BRIDGE_UNTIL the gem carries the entity's life,
 * and other last-stand effects stand aside.
 */
public final class BaoshiLifeBridge {

    public static final String BRIDGE_UNTIL = "mymod:baoshi_life_bridge_until";

    private BaoshiLifeBridge() {}

    public static boolean active(LivingEntity entity) {
        var data = entity.getPersistentData();
        return data.m_128441_(BRIDGE_UNTIL) && entity.m_9236_().m_46467_() < data.m_128454_(BRIDGE_UNTIL);
    }
}
