package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.networking.EmberArenaFansPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The bowl around the arena: four rows of stands beyond the field's wall, the two legion
 * sections (centred on 180 and 0 degrees), the gate, the royal box with its tank, the coaches'
 * benches with their urns and braziers, and the hall's plaques, one per edition. The stands are
 * client-side blocks in the palette of the current {@link ArenaTheme}, laid while the venue is
 * shown and taken up when it is not. Angles are degrees from +x toward +z around the middle.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaVenue {

    private ArenaVenue() {}

    /** The front row's radius, and the depth and rise of each of the four rows. */
    private static final double FRONT = 51.5;
    private static final double ROW_DEPTH = 2.0;
    private static final int ROW_RISE = 2;
    private static final int ROWS = 4;
    /** The low wall between the apron and the front row, and the back wall's radius and height. */
    private static final double BAND = 49.5;
    private static final double BACK = FRONT + ROW_DEPTH * ROWS - 1.0;
    private static final int BACK_HEIGHT = 13;
    /** The legion sections reach this far either side of their middles. */
    private static final double SECTION_HALF = 34.0;
    /** The gate faces the royal box across the field. */
    private static final double GATE_ARC = 90.0, GATE_HALF = 7.0;
    private static final double BOX_ARC = -90.0, BOX_HALF = 12.0;
    /** How far from the middle the venue is shown. */
    private static final double SHOW_RANGE = 128.0;

    private static final List<BlockPos> LAID = new ArrayList<>();
    private static ClientLevel laidIn;
    private static ArenaTheme laidTheme;
    private static boolean hallDirty;

    /** Whether the venue stands: in the arena, within sight of it. */
    public static boolean shown() {
        Minecraft mc = Minecraft.m_91087_();
        return EmberArenaClient.inArena()
                && mc.f_91074_.m_20182_().m_82557_(middle()) < SHOW_RANGE * SHOW_RANGE;
    }

    /** The middle of the field, half a block above its floor. */
    public static Vec3 middle() {
        return Vec3.m_82539_(NewKingArena.centerForSlot(-2));
    }

    private static double floor() {
        return Math.floor(middle().f_82480_);
    }

    /** The 0..1 sections of the legions at an arc, or -1 for the general stands. */
    static int section(double arc) {
        if (Math.abs(Mth.m_14175_(arc - 180.0)) <= SECTION_HALF) return 0;
        if (Math.abs(Mth.m_14175_(arc)) <= SECTION_HALF) return 1;
        return -1;
    }

    static boolean gate(double arc) {
        return Math.abs(Mth.m_14175_(arc - GATE_ARC)) < GATE_HALF;
    }

    /** Whether an arc runs along the royal box. */
    static boolean boxArc(double arc) {
        return Math.abs(Mth.m_14175_(arc - BOX_ARC)) < BOX_HALF;
    }

    /** Where one sits in a row (0 at the front) at an arc: on top of the seat block. */
    static Vec3 seat(int ring, double arc) {
        double radius = FRONT + ring * ROW_DEPTH;
        double rad = Math.toRadians(arc);
        Vec3 m = middle();
        return new Vec3(m.f_82479_ + Math.cos(rad) * radius, floor() + ROW_RISE * (ring + 1),
                m.f_82481_ + Math.sin(rad) * radius);
    }

    /** The floor of the royal box, above the top row behind the box arc. */
    static Vec3 box() {
        return seat(ROWS - 1, BOX_ARC).m_82520_(0.0, 1.0, 0.0);
    }

    /** The tank beside the box, and its water. */
    static Vec3 tank() {
        return box().m_82520_(-7.0, 0.5, -1.0);
    }

    static AABB tankWater() {
        Vec3 t = tank();
        return new AABB(t.f_82479_ - 1.5, t.f_82480_ - 0.5, t.f_82481_ - 1.5,
                t.f_82479_ + 1.5, t.f_82480_ + 2.5, t.f_82481_ + 1.5);
    }

    private static double sign(EmberArenaKinds.Side side) {
        return side == EmberArenaKinds.Side.LEFT ? -1.0 : 1.0;
    }

    /** A side's coach stands on the apron beyond the field's wall, on the side's own flank. */
    static Vec3 coach(EmberArenaKinds.Side side) {
        Vec3 m = middle();
        return new Vec3(m.f_82479_ + sign(side) * 45.5, floor(), m.f_82481_ - 0.5);
    }

    /** The side's urn, a step in front of its coach. */
    static Vec3 urn(EmberArenaKinds.Side side) {
        return coach(side).m_82520_(-sign(side) * 1.5, 0.0, 2.0);
    }

    /** The side's braziers stand along the apron, one per unit still burning. */
    static Vec3 brazier(EmberArenaKinds.Side side, int index) {
        double base = side == EmberArenaKinds.Side.LEFT ? 180.0 : 0.0;
        double arc = Math.toRadians(base - 16.0 + Mth.m_14045_(index, 0, 11) * 3.0);
        Vec3 m = middle();
        return new Vec3(m.f_82479_ + Math.cos(arc) * 44.0, floor(), m.f_82481_ + Math.sin(arc) * 44.0);
    }

    /** An edition was added to the hall: its plaques are laid again. */
    static void hallChanged() {
        hallDirty = true;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (laidIn != null && (laidIn != mc.f_91073_ || !shown())) {
            takeUp();
        }
        if (mc.f_91073_ == null || !shown()) return;
        if (laidIn == null || laidTheme != ArenaTheme.now() || hallDirty) {
            takeUp();
            lay(mc.f_91073_, ArenaTheme.now());
        }
    }

    private static void lay(ClientLevel level, ArenaTheme theme) {
        laidIn = level;
        laidTheme = theme;
        hallDirty = false;
        Vec3 m = middle();
        int y0 = (int) floor();
        int reach = (int) Math.ceil(BACK + 1.0);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double x = Math.floor(m.f_82479_) + dx + 0.5;
                double z = Math.floor(m.f_82481_) + dz + 0.5;
                double r = Math.sqrt((x - m.f_82479_) * (x - m.f_82479_) + (z - m.f_82481_) * (z - m.f_82481_));
                if (r < BAND || r >= BACK + 1.0) continue;
                double arc = Math.toDegrees(Math.atan2(z - m.f_82481_, x - m.f_82479_));
                if (gate(arc)) continue;
                int section = section(arc);
                int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
                if (r < FRONT - 1.0) {
                    // The band: the low wall in front of the stands, in the section's colour.
                    BlockState band = theme.state(section == 0 ? theme.bandLeft
                            : section == 1 ? theme.bandRight : theme.bandGeneral);
                    column(level, bx, y0, bz, ROW_RISE, band, theme.state(theme.trim));
                    continue;
                }
                if (r >= BACK) {
                    // The back wall, capped, a lantern on every aisle line.
                    boolean lamp = aisle(arc);
                    column(level, bx, y0, bz, BACK_HEIGHT, theme.state(theme.wall),
                            theme.state(lamp ? theme.lantern : theme.cap));
                    continue;
                }
                int ring = Mth.m_14045_((int) ((r - (FRONT - 1.0)) / ROW_DEPTH), 0, ROWS - 1);
                if (boxArc(arc) && ring >= ROWS - 1) {
                    // The royal box: its floor on the top row, its roof four above.
                    int top = ROW_RISE * ROWS;
                    column(level, bx, y0, bz, top, theme.state(theme.riser), theme.state(theme.boxSeat));
                    put(level, new BlockPos(bx, y0 + top + 5, bz), theme.state(theme.boxRoof));
                    continue;
                }
                BlockState seatBlock = aisle(arc) ? theme.state(theme.aisle)
                        : theme.state(section == 0 ? theme.seatLeft
                        : section == 1 ? theme.seatRight : theme.seatGeneral);
                column(level, bx, y0, bz, ROW_RISE * (ring + 1), theme.state(theme.riser), seatBlock);
            }
        }
        // The tank's glass-less bed of water is drawn by the crowd; its floor is laid here.
        Vec3 t = tank();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                put(level, BlockPos.m_274561_(t.f_82479_ + dx, t.f_82480_ - 1.0, t.f_82481_ + dz),
                        theme.state(theme.slab));
            }
        }
        // The hall: one plaque on the back wall per edition, from the gate round.
        EmberArenaFansPacket hall = ArenaFans.state();
        int editions = hall == null ? 0 : hall.editions().size();
        for (int i = 0; i < editions; i++) {
            double rad = Math.toRadians(GATE_ARC + GATE_HALF + 2.0 + i * 3.0);
            put(level, BlockPos.m_274561_(m.f_82479_ + Math.cos(rad) * (BACK - 0.5), y0 + BACK_HEIGHT - 2,
                    m.f_82481_ + Math.sin(rad) * (BACK - 0.5)), theme.state(theme.lantern));
        }
    }

    static boolean aisle(double arc) {
        // The aisles run every 22.5 degrees from -11.25, as the crowd leaves them free.
        double d = (Mth.m_14175_(arc + 11.25) % 22.5 + 22.5) % 22.5;
        return d < 1.6 || d > 22.5 - 1.6;
    }

    /** Fills height blocks from y0 up: the body, then the top block. */
    private static void column(ClientLevel level, int x, int y0, int z, int height, BlockState body,
                               BlockState top) {
        for (int y = 0; y < height - 1; y++) put(level, new BlockPos(x, y0 + y, z), body);
        put(level, new BlockPos(x, y0 + height - 1, z), top);
    }

    private static void put(ClientLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos, state, 19);
        LAID.add(pos);
    }

    private static void takeUp() {
        if (laidIn != null) {
            for (BlockPos pos : LAID) laidIn.m_7731_(pos, Blocks.f_50016_.m_49966_(), 19);
        }
        LAID.clear();
        laidIn = null;
        laidTheme = null;
    }
}
