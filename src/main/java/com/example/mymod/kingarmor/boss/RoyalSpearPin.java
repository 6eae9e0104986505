package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player struck by the King's spear is pinned where they stand until the cast's end: the pin
 * effect shows it and the player is held in place each tick. Only the cast that pinned a player
 * releases them.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RoyalSpearPin {
    private record Pin(UUID castId, Vec3 at, long until) {}

    private static final Map<UUID, Pin> PINS = new HashMap<>();

    private RoyalSpearPin() {}

    public static void apply(ServerPlayer player, UUID castId, long untilTick) {
        long now = player.m_9236_().m_46467_();
        PINS.put(player.m_20148_(), new Pin(castId, player.m_20182_(), untilTick));
        player.m_7292_(new MobEffectInstance(MyMod.ROYAL_SPEAR_PIN.get(), (int) Math.max(1, untilTick - now), 0));
    }

    public static void release(ServerPlayer player, UUID castId) {
        Pin pin = PINS.get(player.m_20148_());
        if (pin == null || !pin.castId().equals(castId)) return;
        PINS.remove(player.m_20148_());
        player.m_21195_(MyMod.ROYAL_SPEAR_PIN.get());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Pin pin = PINS.get(player.m_20148_());
        if (pin == null) return;
        if (player.m_9236_().m_46467_() >= pin.until() || !player.m_6084_()) {
            PINS.remove(player.m_20148_());
            player.m_21195_(MyMod.ROYAL_SPEAR_PIN.get());
            return;
        }
        player.m_6021_(pin.at().f_82479_, pin.at().f_82480_, pin.at().f_82481_);
        player.m_20256_(Vec3.f_82478_);
    }
}
