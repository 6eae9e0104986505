/*
 * Sends one visual cue for a legion art to the client, which plays it through
 * ClientPacketHandler.playLegionArt. A cue carries an actor id, a Cue, two ints, two vectors, an
 * id array and a list of points. The id array and the point list have caps, 96 and 32, which
 * toBytes and the buffer constructor both apply, and the cue travels as its ordinal.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record LegionArtPacket(int actorId, LegionArtPacket.Cue cue, int value, int flags, Vec3 a, Vec3 b, int[] ids, List<Vec3> points) {
    /**
     * Convenience form for cues without a point list; points defaults to an empty immutable list.
     */
    public LegionArtPacket(int actorId, Cue cue, int value, int flags, Vec3 a, Vec3 b, int[] ids) {
        this(actorId, cue, value, flags, a, b, ids, List.of());
    }

    /**
     * Cues are sent by ordinal, so an entry's meaning on the wire depends on its position in this
     * list; both sides need the same order.
     */
    public enum Cue {
        BLESSING,
        CURSE,
        CURSE_LAND,
        ESCAPE,
        ESCAPE_VOLLEY,
        MOON_RISE,
        MOON_WARD,
        MOON_LOCK,
        MOON_FALL,
        MOON_IMPACT,
        MOON_SHATTER,
        VEIL,
        VEIL_BREAK,
        PARRY_STANCE,
        PARRY,
        COUNTER,
        SHADOW_READY,
        SHADOW_DASH,
        END,
        BARRAGE,
        BARRAGE_LANES,
        BARRAGE_FIRE,
        BARRAGE_CROWS,
        RESCUE,
        MOON_STEP,
        MOON_STEP_BURST,
        MIRROR_STANCE,
        MIRROR,
        BRACE,
        BRACE_BLOCK,
        SHIELD_BASH,
        CHARGE_READY,
        CHARGE,
        CHARGE_IMPACT,
        CLASH,
        GUARD_BREAK,
        COVER,
        VAULT,
        VAULT_SET,
        VAULT_LAUNCH,
        VAULT_MARK,
        VAULT_LOOSE,
        MOON_WHEEL,
        MOON_SWAP,
        SWEEP,
        HOOK,
        HOOK_THROW,
        ZIG_HOP,
        TRIUMPH,
        INTERCEPT,
        TAUNT,
        SNIPE_STANCE,
        SNIPE_AIM,
        SNIPE_LOOSE;

        /**
         * Maps a received ordinal back to a cue. An id outside the range becomes END; for example,
         * -1 or 999 both decode as END.
         */
        static Cue of(int id) {
            Cue[] values = Cue.values();
            return id >= 0 && id < values.length ? values[id] : END;
        }
    }

    public LegionArtPacket(FriendlyByteBuf buf) {
        // Field order matches toBytes: actor, cue, value, flags, a, b, ids, then points.
        this(buf.m_130242_(), Cue.of(buf.m_130242_()), buf.m_130242_(), buf.m_130242_(), LegionArtPacket.read(buf), LegionArtPacket.read(buf), LegionArtPacket.readIds(buf), LegionArtPacket.readPoints(buf));
    }

    private static List<Vec3> readPoints(FriendlyByteBuf buf) {
        // The received count is limited to 32 before allocating and reading entries.
        int n = Math.min(buf.m_130242_(), 32);
        ArrayList<Vec3> points = new ArrayList<Vec3>(n);
        for (int i = 0; i < n; ++i) {
            points.add(LegionArtPacket.read(buf));
        }
        return points;
    }

    private static Vec3 read(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static int[] readIds(FriendlyByteBuf buf) {
        // Like readPoints, the count is limited to 96 so the array stays bounded.
        int n = Math.min(buf.m_130242_(), 96);
        int[] ids = new int[n];
        for (int i = 0; i < n; ++i) {
            ids[i] = buf.m_130242_();
        }
        return ids;
    }

    private static void write(FriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.f_82479_);
        buf.writeDouble(v.f_82480_);
        buf.writeDouble(v.f_82481_);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(this.actorId);
        buf.m_130130_(this.cue.ordinal());
        buf.m_130130_(this.value);
        buf.m_130130_(this.flags);
        LegionArtPacket.write(buf, this.a);
        LegionArtPacket.write(buf, this.b);
        // Only the first 96 ids are sent, and the count written is the trimmed one, so the reader
        // consumes exactly as many ids as follow. For example, 120 ids give a count of 96.
        int n = Math.min(this.ids.length, 96);
        buf.m_130130_(n);
        for (int i = 0; i < n; ++i) {
            buf.m_130130_(this.ids[i]);
        }
        // Reuses n for the point list, whose cap is 32.
        n = Math.min(this.points.size(), 32);
        buf.m_130130_(n);
        for (int i = 0; i < n; ++i) {
            LegionArtPacket.write(buf, this.points.get(i));
        }
    }

    public void handle(Supplier<NetworkEvent.Context> sup) {
        NetworkEvent.Context ctx = sup.get();
        // Runs on the main thread so the client handler can use world state.
        ctx.enqueueWork(() -> ClientPacketHandler.playLegionArt(this));
        ctx.setPacketHandled(true);
    }
}
