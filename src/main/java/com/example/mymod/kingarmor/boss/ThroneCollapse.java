/*
 * Plays a throne collapse on a tick counter supplied by the caller. From tick 24 to 43 it rumbles,
 * with particles every third tick and sounds at 24 and 34. From 44 to 82 it breaks the throne's
 * blocks one by one in the order given by blocks. At 84 it sends a final dust and sound burst, and
 * at 94 clear wipes the whole area. Outside ticks 24 to 94 tick does nothing.
 */
package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class ThroneCollapse {

    static final int RUMBLE = 24;
    /**
     * FALL_FROM is 44 and FALL_TO is 82, so the fall lasts 38 ticks.
     */
    static final int FALL_FROM = RUMBLE + 20;
    static final int FALL_TO = FALL_FROM + 38;

    private ThroneCollapse() {}

    static void tick(ServerLevel level, BlockPos center, int tick) {
        if (tick < RUMBLE || tick > FALL_TO + 12) return;
        List<BlockPos> blocks = blocks(center);
        double cx = center.m_123341_() + 0.5;
        double cy = center.m_123342_() + 1.0;
        double cz = center.m_123343_() + 0.5;
        if (tick < FALL_FROM) {
            if (tick % 3 == 0) {
                level.m_8767_(
                        new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50735_.m_49966_()),
                        cx, cy + 0.6, cz, 10, 1.6, 0.9, 1.6, 0.05);
                level.m_8767_(ParticleTypes.f_123762_, cx, cy + 1.6, cz, 3, 1.0, 0.4, 1.0, 0.01);
            }
            if (tick == RUMBLE || tick == RUMBLE + 10) {
                level.m_5594_(null, center, SoundEvents.f_144103_, SoundSource.HOSTILE, 1.6F, 0.5F);
                level.m_5594_(null, center, SoundEvents.f_11998_, SoundSource.HOSTILE, 1.2F, 0.45F);
            }
            return;
        }
        int n = blocks.size();
        for (int i = 0; i < n; i++) {
            // Spreads the blocks evenly over the fall window. With the 34 positions, i=0 breaks at
            // tick 44, i=33 at 82 and i=16 at 44 + round(38·16/33) = 62. Some ticks therefore
            // break two blocks and others none. Math.max keeps a single-block list from dividing
            // by zero.
            int at = FALL_FROM + (int) Math.round((FALL_TO - FALL_FROM) * ((double) i / Math.max(1, n - 1)));
            if (at != tick) continue;
            BlockPos pos = blocks.get(i);
            BlockState state = level.m_8055_(pos);
            // Air is skipped, so positions already broken or never built are ignored.
            if (state.m_60795_()) continue;
            // The false argument breaks the block without drops. The old state is kept so its
            // particles match the block.
            level.m_46961_(pos, false);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    18, 0.35, 0.35, 0.35, 0.12);
            level.m_8767_(ParticleTypes.f_123777_, pos.m_123341_() + 0.5, pos.m_123342_() + 0.3,
                    pos.m_123343_() + 0.5, 1, 0.2, 0.1, 0.2, 0.01);
            if (state.m_60713_(Blocks.f_50074_)) {
                level.m_5594_(null, pos, SoundEvents.f_11668_, SoundSource.HOSTILE, 0.7F, 0.6F);
            }
        }
        if (tick == FALL_TO + 2) {
            level.m_8767_(ParticleTypes.f_123777_, cx, cy - 0.6, cz, 26, 2.2, 0.2, 2.2, 0.02);
            level.m_8767_(ParticleTypes.f_123759_, cx, cy - 0.5, cz, 40, 2.6, 0.3, 2.6, 0.08);
            level.m_8767_(ParticleTypes.f_123756_, cx, cy - 0.6, cz, 8, 1.5, 0.1, 1.5, 0.0);
            level.m_5594_(null, center, SoundEvents.f_11913_, SoundSource.HOSTILE, 1.2F, 0.5F);
            level.m_5594_(null, center, SoundEvents.f_144108_, SoundSource.HOSTILE, 2.0F, 0.5F);
        }
        // The last tick sweeps away anything the staged fall left standing.
        if (tick == FALL_TO + 12) clear(level, center);
    }

    /**
     * Sets every non-air block in the 5×3×5 box above and around the centre to Blocks.f_50016_
     * with update flags 34.
     */
    static void clear(ServerLevel level, BlockPos center) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-2, 0, -2), center.m_7918_(2, 2, 2))) {
            if (level.m_8055_(pos).m_60795_()) continue;
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 34);
        }
    }

    /**
     * Lists 34 positions: 9 on the two upper layers and the full 5×5 floor. Within each floor
     * ring, the last sort key orders blocks by a fixed hash of X and Z modulo 7. The order is
     * scrambled but the same on every run, so tick assigns each index the same tick every time.
     */
    static List<BlockPos> blocks(BlockPos center) {
        List<BlockPos> out = new ArrayList<>();
        out.add(center.m_7918_(-2, 2, 0));
        out.add(center.m_7918_(2, 2, 0));
        out.add(center.m_7918_(0, 2, 0));
        out.add(center.m_7918_(-2, 1, 0));
        out.add(center.m_7918_(2, 1, 0));
        for (int x = -1; x <= 1; x++) out.add(center.m_7918_(x, 1, -1));
        out.add(center.m_7918_(0, 1, 0));
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) out.add(center.m_7918_(x, 0, z));
        }
        // Top layers fall first; the floor breaks from the centre outward
        out.sort(Comparator
                .comparingInt((BlockPos p) -> -p.m_123342_())
                .thenComparingInt(p -> p.m_123342_() == center.m_123342_()
                        ? Math.max(Math.abs(p.m_123341_() - center.m_123341_()),
                                Math.abs(p.m_123343_() - center.m_123343_()))
                        : 0)
                .thenComparingInt(p -> Math.floorMod(p.m_123341_() * 31 + p.m_123343_() * 17, 7)));
        return out;
    }
}
