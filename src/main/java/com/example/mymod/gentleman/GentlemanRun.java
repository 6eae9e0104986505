package com.example.mymod.gentleman;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.networking.ModMessages;

import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * One run at the Gentleman: the defense, his response, the duel and the victory. "/fwgentleman"
 * takes a player to the arena's spawn, which is also the knight's dais, starting a run or joining
 * the one that is on, but not from the Ember Throne; "/fwgentleman leave", in his arena, goes back to
 * the overworld's spawn.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GentlemanRun {

    /** Sent by ordinal in GentlemanStatePacket, so reordering changes what clients read. */
    public enum Phase { DEFENSE, RESPONSE, DUEL, VICTORY }

    /** The defense lasts until GentlemanMusic's hush has silenced the battle track. */
    static final int DEFENSE_TICKS = 3530;
    /** The victory lasts while GentlemanMusic ducks the duel track (230 ticks) and fades it (160). */
    static final int VICTORY_TICKS = 230 + 160;

    private static GentlemanRun run;

    private final ServerLevel level;
    private final UUID attempt = UUID.randomUUID();
    private Phase phase = Phase.DEFENSE;
    private long phaseStart;
    private GentlemanKnightEntity knight;
    /** Whether his court has begun in his response. */
    private boolean courtHeld;

    private GentlemanRun(ServerLevel level) {
        this.level = level;
        this.phaseStart = level.m_46467_();
    }

    private static int enter(ServerPlayer player) {
        if (player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) return refuse(player, "busy");
        ServerLevel arena = player.f_8924_.m_129880_(GentlemanArena.DIMENSION);
        if (run == null) run = new GentlemanRun(arena);
        Vec3 at = Vec3.m_82539_(arena.m_220360_());
        player.m_8999_(arena, at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        ModMessages.sendToPlayer(run.state(), player);
        return 1;
    }

    private static int leave(ServerPlayer player) {
        if (!player.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) return refuse(player, "not_in_arena");
        ServerLevel overworld = player.f_8924_.m_129783_();
        Vec3 at = Vec3.m_82539_(overworld.m_220360_());
        player.m_8999_(overworld, at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        return 1;
    }

    private static int refuse(ServerPlayer player, String why) {
        player.m_213846_(Component.m_237115_("message.fantasyweapons.gentleman." + why));
        return 0;
    }

    private GentlemanStatePacket state() {
        return new GentlemanStatePacket(true, phase.ordinal(), phaseStart);
    }

    private void to(Phase next) {
        phase = next;
        phaseStart = level.m_46467_();
        ModMessages.sendToDimension(state(), GentlemanArena.DIMENSION);
    }

    private void tick() {
        long elapsed = level.m_46467_() - phaseStart;
        if (phase == Phase.DEFENSE && elapsed >= DEFENSE_TICKS) {
            // His response: he comes to the dais and holds his court, the first thing he does.
            knight = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
            Vec3 dais = Vec3.m_82539_(level.m_220360_());
            knight.m_6034_(dais.f_82479_, dais.f_82480_, dais.f_82481_);
            knight.getPersistentData().m_128362_(GentlemanManager.ATTEMPT, attempt);
            level.m_7967_(knight);
            to(Phase.RESPONSE);
        } else if (phase == Phase.RESPONSE) {
            // His court begins once a player comes within its call; the duel, once it has ended.
            if (knight.m_213877_()) {
                if (!(level.m_8791_(knight.m_20148_()) instanceof GentlemanKnightEntity reloaded)) return;
                knight = reloaded;
            }
            if (knight.courtRunning()) courtHeld = true;
            else if (courtHeld) to(Phase.DUEL);
        } else if (phase == Phase.VICTORY && elapsed >= VICTORY_TICKS) {
            run = null;
            ModMessages.sendToDimension(GentlemanStatePacket.INACTIVE, GentlemanArena.DIMENSION);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && run != null) run.tick();
    }

    /** His fall is the victory: every player in the arena earns the first clear. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (run == null || run.knight == null || !event.getEntity().m_20148_().equals(run.knight.m_20148_())
                || run.phase == Phase.VICTORY) return;
        run.to(Phase.VICTORY);
        for (ServerPlayer player : run.level.m_6907_())
            AdvancementHelper.awardAdvancementPath(player, "boss_battles/gentleman_first_clear");
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        run = null;
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("fwgentleman")
                .executes(context -> enter(context.getSource().m_81375_()))
                .then(Commands.m_82127_("leave").executes(context -> leave(context.getSource().m_81375_()))));
    }
}
