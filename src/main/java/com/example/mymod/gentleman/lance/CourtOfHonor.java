package com.example.mymod.gentleman.lance;

import com.example.mymod.networking.ModMessages;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Court of Honor: the lance's bearer calls a dais (which rises where they stand), leaps onto it
 * and holds court. From the dais the lance sweeps round in WAVES waves and a finale (LanceSweep's
 * timings), striking every creature the blade passes once per wave. While court is held the court
 * shields its bearer (LanceCombat), and the dais is held in the world by the court's UUID.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class CourtOfHonor {

    /** Court ticks: leap, stand, the first wave, the gap between waves. */
    static final int LEAP_AT = DulcineaDaisEntity.RISE_TICKS, STAND_AT = LEAP_AT + 6, FIRST_WAVE = STAND_AT + 6, WAVE_EVERY = 20;
    static final int WAVES = 3;
    /** The dais point is this far below where the bearer stands on it. */
    static final double ON_DAIS = 2.02;
    static final double REACH = 12.0;
    static final float WAVE_DAMAGE = 10.0F, FINALE_DAMAGE = 20.0F;
    private static final ResourceLocation DAIS = new ResourceLocation("fantasyweapons", "dulcinea_dais");

    private static final class Court {
        final UUID dais;
        final Vec3 point;
        final long start;
        int wave = -1;
        long waveStart;
        double ray;
        int dir;
        final Set<UUID> struck = new HashSet<>();

        Court(UUID dais, Vec3 point, long start) {
            this.dais = dais;
            this.point = point;
            this.start = start;
        }

        boolean finale() {
            return wave == WAVES;
        }

        LanceSweep.Timing timing() {
            return finale() ? LanceSweep.FINALE : LanceSweep.NORMAL;
        }

        int end() {
            return FIRST_WAVE + WAVES * WAVE_EVERY + LanceSweep.FINALE.end() + 10;
        }
    }

    /** Open courts by bearer. */
    private static final Map<UUID, Court> COURTS = new ConcurrentHashMap<>();

    private CourtOfHonor() {}

    /** Opens a court for the player where they stand; false while one is already held. */
    static boolean begin(ServerPlayer player) {
        if (inCourt(player.m_20148_())) return false;
        ServerLevel level = player.m_284548_();
        // The dais type as ModEntityTypes registers it.
        var type = ForgeRegistries.ENTITY_TYPES.getValue(DAIS);
        if (type == null || !(type.m_20615_(level) instanceof DulcineaDaisEntity dais)) return false;
        Vec3 point = player.m_20182_();
        dais.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, player.m_146908_(), 0);
        dais.raise(player);
        if (!level.m_7967_(dais)) return false;
        COURTS.put(player.m_20148_(), new Court(dais.m_20148_(), point, level.m_46467_()));
        visual(player, LanceAction.COURT_CALL, 0, point, player.m_146908_());
        state(player, 0);
        return true;
    }

    static boolean inCourt(UUID bearer) {
        return COURTS.containsKey(bearer);
    }

    /** Whether an open court holds this dais. */
    public static boolean held(UUID dais) {
        for (Court court : COURTS.values()) if (court.dais.equals(dais)) return true;
        return false;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || COURTS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        Iterator<Map.Entry<UUID, Court>> it = COURTS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Court> entry = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Court court = entry.getValue();
            if (player == null || !player.m_6084_() || !(player.m_21205_().m_41720_() instanceof ChangeEverythingItem)) {
                it.remove();
                if (player != null) end(player, court);
                continue;
            }
            long now = player.m_9236_().m_46467_();
            int t = (int) (now - court.start);
            if (t == LEAP_AT) {
                visual(player, LanceAction.COURT_LEAP, 0, court.point, player.m_146908_());
                state(player, 1);
            }
            if (t >= LEAP_AT) {
                // Held on the dais for the rest of the court.
                player.m_6034_(court.point.f_82479_, court.point.f_82480_ + ON_DAIS, court.point.f_82481_);
                player.m_20256_(Vec3.f_82478_);
            }
            if (t == STAND_AT) {
                visual(player, LanceAction.COURT_STAND, 0, court.point, player.m_146908_());
                state(player, 2);
            }
            if (t >= FIRST_WAVE && court.wave < WAVES && (t - FIRST_WAVE) % WAVE_EVERY == 0) {
                startWave(player, court, now);
            }
            if (court.wave >= 0) {
                double into = now - court.waveStart;
                if (LanceSweep.sweeping(court.timing(), into)) sweep(player, court, into - 1, into);
            }
            if (t >= court.end()) {
                it.remove();
                end(player, court);
            }
        }
    }

    private static void startWave(ServerPlayer player, Court court, long now) {
        court.wave++;
        court.waveStart = now;
        court.ray = LanceSweep.startFromYaw(player.m_146908_());
        court.dir = LanceSweep.direction(court.wave);
        court.struck.clear();
        int flags = (court.dir < 0 ? 8 : 0) | (court.finale() ? LanceSweep.FINALE_FLAG : 0);
        visual(player, court.finale() ? LanceAction.COURT_FINALE : LanceAction.COURT_WAVE, flags, court.point, (float) court.ray);
    }

    /** Strikes, once per wave, every creature the blade passed between from and to. */
    private static void sweep(ServerPlayer player, Court court, double from, double to) {
        Vec3 at = court.point;
        AABB box = new AABB(at, at).m_82377_(REACH, 4.0, REACH);
        for (LivingEntity foe : player.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && !(e instanceof Player))) {
            double bearing = Math.toDegrees(Math.atan2(foe.m_20189_() - at.f_82481_, foe.m_20185_() - at.f_82479_));
            if (LanceSweep.round(court.timing(), court.ray, court.dir, from, to, bearing) < 0) continue;
            if (!court.struck.add(foe.m_20148_())) continue;
            foe.f_19802_ = 0;
            foe.m_6469_(player.m_269291_().m_269075_(player), court.finale() ? FINALE_DAMAGE : WAVE_DAMAGE);
        }
    }

    private static void end(ServerPlayer player, Court court) {
        visual(player, LanceAction.COURT_EXIT, 0, court.point, player.m_146908_());
        state(player, 3);
    }

    private static void visual(ServerPlayer player, LanceAction action, int flags, Vec3 point, float yaw) {
        ModMessages.sendToTrackingAndSelf(new LancePackets.Visual(player.m_19879_(), action.ordinal(), flags, point, yaw), player);
    }

    private static void state(ServerPlayer player, int stage) {
        ModMessages.sendToPlayer(new LancePackets.State(3, stage), player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        COURTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static and outlives a stopped server.
        COURTS.clear();
    }
}
