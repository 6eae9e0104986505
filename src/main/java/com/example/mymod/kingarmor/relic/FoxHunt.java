package com.example.mymod.kingarmor.relic;

import com.example.mymod.networking.FoxHuntPacket;
import com.example.mymod.networking.ModMessages;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Tells the clients near a Spirit Fox hunter what to draw of each beat of the hunt. */
public final class FoxHunt {
    static final double RANGE = 96.0;

    private FoxHunt() {}

    private static void send(LivingEntity actor, FoxHuntPacket.Kind kind, Vec3 from, Vec3 to,
                             List<Vec3> points, int[] struck, int ticks) {
        ModMessages.sendToAllAround(new FoxHuntPacket(kind, actor.m_19879_(), from, to, points, struck, ticks),
                actor.m_9236_().m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), RANGE);
    }

    /** A dash from one point to another over some ticks; the King's dashes are royal. */
    public static void dash(LivingEntity actor, Vec3 from, Vec3 to, int ticks, boolean royal) {
        send(actor, FoxHuntPacket.Kind.DASH, from, to, List.of(), new int[] { royal ? 1 : 0 }, ticks);
    }

    /** A cut through a target, the given cut of the hunt, passing it after delay ticks. */
    public static void cut(LivingEntity actor, LivingEntity target, int index, int delay) {
        Vec3 at = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
        send(actor, FoxHuntPacket.Kind.CUT, actor.m_20182_(), at, List.of(at), new int[] { target.m_19879_(), index }, delay);
    }

    /** The leap back home. */
    public static void back(LivingEntity actor, Vec3 from, Vec3 to, int ticks) {
        send(actor, FoxHuntPacket.Kind.BACK, from, to, List.of(), new int[0], ticks);
    }

    /** The blade goes back into its sheath; every cut lands when it is done. */
    public static void sheathe(LivingEntity actor, int ticks) {
        send(actor, FoxHuntPacket.Kind.SHEATHE, actor.m_20182_(), actor.m_20182_(), List.of(), new int[0], ticks);
    }

    /** The hunter vanishes into the hunt. */
    public static void vanish(LivingEntity actor) {
        send(actor, FoxHuntPacket.Kind.VANISH, actor.m_20182_(), actor.m_20182_(), List.of(), new int[0], 0);
    }

    /** The bow is drawn on the marks for some ticks. */
    public static void aim(LivingEntity actor, List<LivingEntity> marks, int ticks, boolean king) {
        List<Vec3> points = new ArrayList<>();
        int[] ids = new int[marks.size()];
        for (int i = 0; i < marks.size(); i++) {
            LivingEntity mark = marks.get(i);
            points.add(mark.m_20182_().m_82520_(0, mark.m_20206_() * 0.55, 0));
            ids[i] = mark.m_19879_();
        }
        send(actor, FoxHuntPacket.Kind.AIM, actor.m_146892_(), actor.m_146892_(), points, ids, ticks);
    }

    /** The aim locks. */
    public static void lock(LivingEntity actor) {
        send(actor, FoxHuntPacket.Kind.LOCK, actor.m_146892_(), actor.m_146892_(), List.of(), new int[0], 0);
    }

    /** The volley leaves the eye for the points; struck holds entity ids, -1 - id for a miss. */
    public static void volley(LivingEntity actor, Vec3 eye, int[] struck, List<Vec3> points) {
        send(actor, FoxHuntPacket.Kind.VOLLEY, eye, eye, List.copyOf(points), struck, 0);
    }
}
