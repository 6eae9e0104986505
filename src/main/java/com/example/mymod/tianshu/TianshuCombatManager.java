package com.example.mymod.tianshu;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server side of the Tianshu Edict sword. A left press cuts L1, or L2 (a ring around the holder)
 * when it follows L1 within L2_WINDOW ticks. A right press spends R_COST intent on the edict, four
 * cuts at R_HITS ticks. Every cut is reported to trackers and self as a TianshuVisualPacket, whose
 * game time lets clients line the move up with world time.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class TianshuCombatManager {

    /** Tick offsets of the four edict cuts; TianshuChoreo.R_HITS on the client holds the same values. */
    static final int[] R_HITS = {0, 4, 8, 13};
    static final int R_COST = 5;
    /** The client's TianshuVisualRenderer predicts with the same window and busy times. */
    public static final int L2_WINDOW = 14;
    public static final int L1_BUSY = 8, L2_BUSY = 10, R_BUSY = 22;
    static final float L1_DAMAGE = 8.0f, L2_DAMAGE = 6.0f, R_DAMAGE = 5.0f;
    static final double REACH = 4.0;
    static final double RING_RADIUS = 4.5;

    private static final class State {
        TianshuVisualPacket.Visual last;
        long lastAt = Long.MIN_VALUE;
        long busyUntil;
        /** Game times of edict cuts still to land, in order. */
        final List<Long> pending = new ArrayList<>();
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    private TianshuCombatManager() {}

    private static boolean holding(ServerPlayer player) {
        return player.m_21205_().m_41720_() instanceof TianshuEdictSwordItem;
    }

    public static void handleLeftInput(ServerPlayer player, long clientTime) {
        if (!holding(player) || !player.m_6084_()) return;
        long now = player.m_9236_().m_46467_();
        State state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
        if (now < state.busyUntil) return;
        boolean second = state.last == TianshuVisualPacket.Visual.L1 && now - state.lastAt <= L2_WINDOW;
        TianshuVisualPacket.Visual visual = second ? TianshuVisualPacket.Visual.L2 : TianshuVisualPacket.Visual.L1;
        state.last = visual;
        state.lastAt = now;
        state.busyUntil = now + (second ? L2_BUSY : L1_BUSY);
        send(player, visual, now);
        if (second) ring(player, L2_DAMAGE);
        else cut(player, L1_DAMAGE);
    }

    public static void handleRightInput(ServerPlayer player, long clientTime) {
        if (!holding(player) || !player.m_6084_()) return;
        long now = player.m_9236_().m_46467_();
        State state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new State());
        if (now < state.busyUntil) return;
        ItemStack stack = player.m_21205_();
        if (!TianshuItemData.spend(stack, R_COST)) return;
        state.last = TianshuVisualPacket.Visual.R1;
        state.lastAt = now;
        state.busyUntil = now + R_BUSY;
        state.pending.clear();
        for (int offset : R_HITS) state.pending.add(now + offset);
        land(player, state, now);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || STATES.isEmpty()) return;
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, State>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, State> entry = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) {
                it.remove();
                continue;
            }
            State state = entry.getValue();
            // Leaving the blade's hand (or dying) breaks the edict off.
            if (!holding(player) || !player.m_6084_()) state.pending.clear();
            if (!state.pending.isEmpty()) land(player, state, player.m_9236_().m_46467_());
        }
    }

    /** Lands every edict cut that is due; the n-th cut reports visual R(n+1). */
    private static void land(ServerPlayer player, State state, long now) {
        while (!state.pending.isEmpty() && state.pending.get(0) <= now) {
            state.pending.remove(0);
            int index = R_HITS.length - state.pending.size() - 1;
            send(player, TianshuVisualPacket.Visual.values()[TianshuVisualPacket.Visual.R1.ordinal() + index], now);
            cut(player, R_DAMAGE);
        }
    }

    /** Hits living entities within REACH in front of the player (a cone of about 100 degrees). */
    private static void cut(ServerPlayer player, float damage) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        AABB box = player.m_20191_().m_82400_(REACH);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_())) {
            Vec3 to = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0).m_82546_(eye);
            if (to.m_82553_() > REACH + target.m_20205_()) continue;
            if (to.m_82541_().m_82526_(look) < 0.64) continue;
            // Each cut of a combo lands on its own, whatever the one before left of the
            // target's invulnerability.
            target.f_19802_ = 0;
            target.m_6469_(player.m_269291_().m_269075_(player), damage);
        }
    }

    /** Hits living entities within RING_RADIUS around the player. */
    private static void ring(ServerPlayer player, float damage) {
        AABB box = player.m_20191_().m_82400_(RING_RADIUS);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && e.m_20280_(player) <= RING_RADIUS * RING_RADIUS)) {
            target.f_19802_ = 0;
            target.m_6469_(player.m_269291_().m_269075_(player), damage);
        }
    }

    private static void send(ServerPlayer player, TianshuVisualPacket.Visual visual, long at) {
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(), visual, at), player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static and outlives a stopped server.
        STATES.clear();
    }
}
