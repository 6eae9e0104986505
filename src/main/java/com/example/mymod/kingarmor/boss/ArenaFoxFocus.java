package com.example.mymod.kingarmor.boss;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Keeps the Huguan champion of the old kingdom legion on tempo in the arena. Its pending
 * {@code ready_at} cooldowns tick down a little faster every nine ticks; once it has gone
 * {@link #CALM} ticks without being hurt it is focused, its cooldowns tick down faster still and
 * it glimmers with embers.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaFoxFocus {
    private ArenaFoxFocus() {
    }

    private static boolean fox(LivingEntity entity) {
        return entity instanceof OldKingdomLegionEntity legion
                && legion.isChampion() && legion.getLegionKind() == OldKingdomLegionKind.HUGUAN;
    }

    /** Ticks without being hurt before a fox is focused. */
    public static final int CALM = 80;

    /** Game time each tracked fox was last hurt; cleared when no arena fight runs. */
    private static final Map<UUID, Long> LAST_HURT = new HashMap<>();

    /** Set when either arena check environment variable is present; logs when a fox becomes focused. */
    private static final boolean CHECKING = System.getenv("FW_ARENA_KNIGHT_CHECK") != null
            || System.getenv("FW_ARENA_TOURNAMENT_CHECK") != null;

    /** Ember-coloured dust shown around a focused fox. */
    private static final DustParticleOptions GLIMMER =
            new DustParticleOptions(new Vector3f(1.0f, 0.66f, 0.25f), 0.8f);

    /** Whether this fox has gone at least {@link #CALM} ticks unhurt. */
    public static boolean focused(LivingEntity fox, long now) {
        // A fox the tick handler has not seen yet is never focused.
        Long last = LAST_HURT.get(fox.m_20148_());
        return last != null && now - last >= CALM;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // An empty map means no fox is tracked, so there is nothing to refresh. At lowest priority
        // the amount is the final one, and zero damage does not break the calm.
        if (event.getAmount() <= 0.0f || LAST_HURT.isEmpty()) return;
        LivingEntity hit = event.getEntity();
        if (!fox(hit)) return;
        // Only refreshes foxes the tick handler already tracks.
        LAST_HURT.computeIfPresent(hit.m_20148_(), (id, t) -> hit.m_9236_().m_46467_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // While time is stopped the tracked times are kept. They are dropped only once no fight
        // runs.
        if (!EmberArena.fighting() || ArenaTimeStop.any()) {
            if (!EmberArena.fighting()) LAST_HURT.clear();
            return;
        }
        long now = EmberArena.gameTime();
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            for (LivingEntity knight : EmberArena.fighters(side, true)) {
                if (!fox(knight)) continue;
                // A newly seen fox counts as hurt now, so it needs a full CALM stretch before
                // focusing.
                long last = LAST_HURT.computeIfAbsent(knight.m_20148_(), id -> now);
                // Every ninth tick applies even when not focused. On ticks divisible by 36 a
                // focused fox gets both pulls, 2 ticks in all.
                if (now % 9 == 0) hasten(knight.getPersistentData(), now);
                if (now - last < CALM) continue;
                // The equality logs once per calm stretch, and only if the handler runs on that
                // exact tick.
                if (now - last == CALM && CHECKING) {
                    LogUtils.getLogger().info("ARENA FOX FOCUS {}", knight.m_19879_());
                }
                // Focused: cooldowns also tick down every fourth tick.
                if (now % 4 == 0) hasten(knight.getPersistentData(), now);
                // An ember glimmer marks the focused fox.
                if (now % 8 == 0 && knight.m_9236_() instanceof ServerLevel level) {
                    level.m_8767_(GLIMMER, knight.m_20185_(), knight.m_20186_() + 0.15, knight.m_20189_(),
                            2, 0.35, 0.05, 0.35, 0.0);
                }
            }
        }
    }

    /** Brings every pending long {@code ready_at} time one tick closer. */
    private static void hasten(CompoundTag data, long now) {
        for (String key : data.m_128431_()) {
            // Tag type 4 is a long.
            if (!key.contains("ready_at") || data.m_128435_(key) != 4) continue;
            long at = data.m_128454_(key);
            // Only future times move, and at − 1 is never earlier than now.
            if (at > now) data.m_128356_(key, at - 1L);
        }
    }
}
