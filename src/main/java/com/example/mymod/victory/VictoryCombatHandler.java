package com.example.mymod.victory;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VictoryVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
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
 * Server side of the Victory greatsword.
 * <ul>
 * <li>Self-charge: holding use below a full bar raises the energy by SELF_GAIN half-points every
 * SELF_STEP ticks until it is full or the use is released.</li>
 * <li>Ultimate: use at a full bar starts a charge. The rank climbs C, B, A, S every RANK_STEP ticks
 * once the blade has formed; releasing drops a slash along the facing whose length and damage grow with the rank, then
 * leaves a scar that burns for SCAR_TICKS. Rank S adds a follow-up sweep FOLLOW_TICKS later.
 * Releasing before rank C cancels and keeps the energy.</li>
 * </ul>
 * Every step goes to players within VISUAL_RANGE as a VictoryVisualPacket.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class VictoryCombatHandler {

    static final int SELF_STEP = 10;
    static final int SELF_GAIN = 10;
    /** The blade forms for FORM_TICKS, then each rank (C, B, A, S) takes RANK_STEP ticks of holding. */
    static final int FORM_TICKS = 4, RANK_STEP = 9, TOP_RANK = 4;
    static final int CHARGE_TICKS = 30;
    static final int FOLLOW_TICKS = 10;
    static final int SCAR_TICKS = 90;
    /** Each rank adds 30 % to the strike. */
    static final float BASE_DAMAGE = 20.0f, BONUS_PER_RANK = 0.3f;
    static final double BASE_LENGTH = 8.0, LENGTH_PER_RANK = 3.0, HALF_WIDTH = 1.5;
    static final double VISUAL_RANGE = 96.0;

    private enum Phase { SELF, ULTIMATE, FOLLOW }

    private static final class Cast {
        Phase phase;
        long startedAt;
        int tier;
        Vec3 origin;
        Vec3 dir;
    }

    /** A burning strip the ultimate leaves behind. */
    private record Scar(UUID owner, ServerLevel level, AABB area, long until, float damage) {}

    private static final Map<UUID, Cast> CASTS = new HashMap<>();
    private static final List<Scar> SCARS = new ArrayList<>();

    private VictoryCombatHandler() {}

    public static boolean beginSelfCharge(ServerPlayer player, ItemStack stack) {
        if (VictoryResourceHelper.isFull(stack)) return false;
        Cast cast = CASTS.get(player.m_20148_());
        if (cast != null && cast.phase != Phase.SELF) return false;
        cast = new Cast();
        cast.phase = Phase.SELF;
        cast.startedAt = player.m_9236_().m_46467_();
        CASTS.put(player.m_20148_(), cast);
        send(player, 8, 0, 0, stack);
        return true;
    }

    public static boolean startUltimate(ServerPlayer player, ItemStack stack) {
        if (!VictoryResourceHelper.isFull(stack) || CASTS.containsKey(player.m_20148_())) return false;
        Cast cast = new Cast();
        cast.phase = Phase.ULTIMATE;
        cast.startedAt = player.m_9236_().m_46467_();
        CASTS.put(player.m_20148_(), cast);
        send(player, 1, CHARGE_TICKS, 0, stack);
        return true;
    }

    /** Release of the use key: ends a self-charge, or lets the ultimate fall. */
    public static void releaseSelfCharge(ServerPlayer player, ItemStack stack) {
        Cast cast = CASTS.get(player.m_20148_());
        if (cast == null) return;
        switch (cast.phase) {
            case SELF -> {
                CASTS.remove(player.m_20148_());
                send(player, 10, 0, 0, stack);
            }
            case ULTIMATE -> {
                if (cast.tier == 0) {
                    CASTS.remove(player.m_20148_());
                    send(player, 5, 0, 0, stack);
                    return;
                }
                strike(player, stack, cast);
            }
            case FOLLOW -> { }
        }
    }

    private static void strike(ServerPlayer player, ItemStack stack, Cast cast) {
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        cast.dir = flat.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.m_82541_();
        cast.origin = player.m_20182_();
        VictoryResourceHelper.setHalfPoints(stack, 0);
        send(player, 2, 0, cast.tier, stack);
        slash(player, cast, 1.0f);
        if (cast.tier >= TOP_RANK) {
            cast.phase = Phase.FOLLOW;
            cast.startedAt = player.m_9236_().m_46467_();
            send(player, 6, FOLLOW_TICKS, cast.tier, stack);
        } else {
            CASTS.remove(player.m_20148_());
            send(player, 7, 0, cast.tier, stack);
        }
    }

    /** Damages everything along the strip in front of the cast origin and leaves a scar on it. */
    private static void slash(ServerPlayer player, Cast cast, float scale) {
        double length = BASE_LENGTH + LENGTH_PER_RANK * cast.tier;
        float damage = BASE_DAMAGE * (1.0f + BONUS_PER_RANK * cast.tier) * scale;
        Vec3 end = cast.origin.m_82549_(cast.dir.m_82490_(length));
        AABB area = new AABB(cast.origin, end).m_82377_(HALF_WIDTH, 1.5, HALF_WIDTH).m_82386_(0, 1.0, 0);
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, area,
                e -> e != player && e.m_6084_() && onStrip(e.m_20182_(), cast.origin, cast.dir, length))) {
            target.m_6469_(player.m_269291_().m_269075_(player), damage);
        }
        if (player.m_9236_() instanceof ServerLevel level) {
            SCARS.add(new Scar(player.m_20148_(), level, area, level.m_46467_() + SCAR_TICKS, damage * 0.1f));
        }
    }

    /** Within HALF_WIDTH of the line from origin along dir, and between 0 and length along it. */
    static boolean onStrip(Vec3 at, Vec3 origin, Vec3 dir, double length) {
        Vec3 rel = at.m_82546_(origin);
        double along = rel.f_82479_ * dir.f_82479_ + rel.f_82481_ * dir.f_82481_;
        if (along < 0 || along > length) return false;
        double side = rel.f_82479_ * dir.f_82481_ - rel.f_82481_ * dir.f_82479_;
        return Math.abs(side) <= HALF_WIDTH + 0.5;
    }

    /** Removes the owner's scars that reach into the training bounds. */
    public static void clearTrainingAreas(ServerPlayer owner, AABB bounds) {
        SCARS.removeIf(scar -> scar.owner.equals(owner.m_20148_()) && scar.area.m_82381_(bounds));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, Cast>> it = CASTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Cast> entry = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Cast cast = entry.getValue();
            ItemStack stack = player == null ? ItemStack.f_41583_ : player.m_21205_();
            if (player == null || !player.m_6084_() || !(stack.m_41720_() instanceof VictoryItem)) {
                it.remove();
                if (player != null) send(player, cast.phase == Phase.SELF ? 10 : 5, 0, cast.tier, stack);
                continue;
            }
            long age = player.m_9236_().m_46467_() - cast.startedAt;
            switch (cast.phase) {
                case SELF -> {
                    if (age <= 0 || age % SELF_STEP != 0) break;
                    VictoryResourceHelper.setHalfPoints(stack, VictoryResourceHelper.getHalfPoints(stack) + SELF_GAIN);
                    if (VictoryResourceHelper.isFull(stack)) {
                        it.remove();
                        send(player, 12, 0, 0, stack);
                    } else {
                        send(player, 9, SELF_STEP, 0, stack);
                    }
                }
                case ULTIMATE -> {
                    if (cast.tier < TOP_RANK && age >= FORM_TICKS + RANK_STEP * (cast.tier + 1L)) {
                        cast.tier++;
                        send(player, cast.tier == TOP_RANK ? 11 : 4, 0, cast.tier, stack);
                    }
                }
                case FOLLOW -> {
                    if (age < FOLLOW_TICKS) break;
                    it.remove();
                    send(player, 3, 0, cast.tier, stack);
                    slash(player, cast, 0.5f);
                    send(player, 7, 0, cast.tier, stack);
                }
            }
        }
        tickScars(server);
    }

    private static void tickScars(MinecraftServer server) {
        Iterator<Scar> it = SCARS.iterator();
        while (it.hasNext()) {
            Scar scar = it.next();
            long now = scar.level.m_46467_();
            if (now >= scar.until) {
                it.remove();
                continue;
            }
            if (now % 10 != 0) continue;
            ServerPlayer owner = server.m_6846_().m_11259_(scar.owner);
            if (owner == null) continue;
            for (LivingEntity target : scar.level.m_6443_(LivingEntity.class, scar.area, e -> e != owner && e.m_6084_())) {
                target.m_6469_(owner.m_269291_().m_269075_(owner), scar.damage);
            }
        }
    }

    private static void send(ServerPlayer player, int effect, int duration, int tier, ItemStack stack) {
        Vec3 look = player.m_20154_();
        ModMessages.sendToAllAround(new VictoryVisualPacket(player.m_19879_(), effect,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(), (float) look.f_82479_, (float) look.f_82481_,
                        duration, tier, VictoryResourceHelper.getHalfPoints(stack) / (float) VictoryResourceHelper.FULL),
                player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), VISUAL_RANGE);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        CASTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The maps are static and outlive a stopped server.
        CASTS.clear();
        SCARS.clear();
    }
}
