package com.example.mymod.kingarmor.legion;

import net.minecraft.world.entity.LivingEntity;

/** A legion's ranks: leaders of high rank (3 and up) lend their army's blessing and cast great arts. */
public final class LegionManager {
    public static final String RANK = "fantasyweapons:legion_rank";
    public static final int HIGH_RANK = 3;

    private LegionManager() {}

    public static boolean isHighRank(LivingEntity leader) {
        return leader.getPersistentData().m_128451_(RANK) >= HIGH_RANK;
    }
}
