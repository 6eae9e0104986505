// Stand-in for Minecraft's BlockPos.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {

    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public BlockPos(Vec3i v) { this(v.m_123341_(), v.m_123342_(), v.m_123343_()); }

    /** containing(Position) */
    public static BlockPos m_274446_(Position p) { return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_()); }
    public static BlockPos containing(Position p) { return m_274446_(p); }
    /** containing(x, y, z) */
    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public static BlockPos containing(double x, double y, double z) { return m_274561_(x, y, z); }
    /** betweenClosed */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        return m_121976_(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()),
                Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }
    /** betweenClosed */
    public static Iterable<BlockPos> m_121976_(int x0, int y0, int z0, int x1, int y1, int z1) {
        List<BlockPos> all = new ArrayList<>();
        // Visits x fastest, then z, then y, and adds a new position for each, unlike Minecraft,
        // which goes x, then y, then z and hands out one mutable position it reuses.
        for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) all.add(new BlockPos(x, y, z));
        return all;
    }

    /** offset */ public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz); }
    public BlockPos offset(int dx, int dy, int dz) { return m_7918_(dx, dy, dz); }
    /** above */ public BlockPos m_7494_() { return m_7918_(0, 1, 0); }
    public BlockPos above() { return m_7494_(); }
    /** above(n) */ public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }
    public BlockPos east() { return east(1); }
    public BlockPos east(int n) { return m_7918_(n, 0, 0); }
    public BlockPos west() { return west(1); }
    public BlockPos west(int n) { return m_7918_(-n, 0, 0); }
    public BlockPos above(int n) { return m_6630_(n); }
    /** below */ public BlockPos m_7495_() { return m_7918_(0, -1, 0); }
    /** relative */ public BlockPos m_121945_(Direction d) { return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }
    /** immutable */ public BlockPos m_7949_() { return this; }
}
