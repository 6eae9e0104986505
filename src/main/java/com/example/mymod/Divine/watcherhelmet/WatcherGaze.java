/*
 * Keeps a per-player erosion level in persistent NBT under KEY, within 0 to MAX, and sends it to
 * the client with SyncErosionLevelToClientPacket. On each server tick end, a tick counter stored
 * under CLOCK advances. Wearing the Watcher helmet adds 1 each time the counter reaches the dark
 * or light interval, and taking it off removes 1 every relief interval. Godform sets the level to
 * 0 and blocks every gain. Dimension changes and boss kills add larger steps, clone and login keep
 * the stored value, respawn and login resync it, and an op command sets it or sends a
 * GazeShowPacket.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.networking.GazeShowPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncErosionLevelToClientPacket;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class WatcherGaze {

    private WatcherGaze() {}

    // ── Constants ─────────────────────────────────────────────────────────────
    public  static final String KEY         = "mymod:erosion_level";
    /**
     * Counts END-phase ticks since the last level change; one counter serves both the rise and the
     * fall.
     */
    private static final String CLOCK       = "mymod:gaze_clock";
    public  static final int    MAX         = 100;
    /**
     * Equals 1800 ticks of wearing in darkness per +1, so going from 0 to MAX takes 180,000 ticks.
     */
    private static final int    DARK_INTERVAL  = 30 * 60;   // 90 s
    /**
     * Equals 4800 ticks per +1 in light, about 2.7 times slower than in darkness.
     */
    private static final int    LIGHT_INTERVAL = 80 * 60;   // 240 s
    /**
     * Equals 600 ticks per -1 while unworn, so dropping from MAX to 0 takes 60,000 ticks.
     */
    private static final int    RELIEF_INTERVAL = 10 * 60;  // 30 s

    // ── Helpers ──────────────────────────────────────────────────────────────
    public static int level(Player p) { return Math.min(MAX, p.getPersistentData().m_128451_(KEY)); }

    public static boolean wearing(Player pl) {
        return pl.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.WATCHER_HELMET.get());
    }

    /**
     * Clamps first, so set(p, 150) stores 100 and set(p, -4) stores 0.
     */
    public static void set(ServerPlayer player, int v) {
        v = Math.max(0, Math.min(MAX, v));
        CompoundTag tag = player.getPersistentData();
        // The write and packet are skipped only when the stored value already equals v and the
        // second KEY check holds, so the client normally hears only about real changes.
        if (tag.m_128451_(KEY) == v && tag.m_128441_(KEY)) return;
        tag.m_128405_(KEY, v);
        ModMessages.sendToPlayer(new SyncErosionLevelToClientPacket(v), player);
    }

    /**
     * Only gains are blocked in godform; losses still apply. At 100, add(p, 1) clamps to 100, set
     * returns early, and no packet is sent.
     */
    public static void add(ServerPlayer player, int delta) {
        if (delta > 0 && GodformHandler.isGodified(player)) return;
        set(player, level(player) + delta);
    }

    // ── Core tick ────────────────────────────────────────────────────────────
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // The END phase filter makes this run once per tick for each server player.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer sp)) return;
        CompoundTag tag = sp.getPersistentData();

        // ── God-form safety valve ────────────────────────────────────────────
        if (GodformHandler.isGodified(sp)) {
            // In godform the counter is removed as well, so after godform ends counting starts
            // again from 1.
            if (level(sp) > 0) set(sp, 0);
            tag.m_128473_(CLOCK);
            return;
        }

        // The counter is not reset when the helmet goes on or off. For example, 1000 dark ticks
        // worn then removed at level 5 already exceeds 600, so the next tick removes 1 at once.
        int clock = tag.m_128451_(CLOCK) + 1;
        if (wearing(sp)) {
            Level world = sp.m_9236_();
            boolean dark  = world.m_46803_(sp.m_20183_()) <= 4 || world.m_46462_();
            // The interval is chosen again on every tick. A counter of 2000 built up in light,
            // which needs 4800, triggers at once on moving into darkness, because 2000 ≥ 1800.
            int interval  = dark ? DARK_INTERVAL : LIGHT_INTERVAL;
            if (clock >= interval) {
                add(sp, 1);
                clock = 0;
            }
        } else if (level(sp) > 0) {
            if (clock >= RELIEF_INTERVAL) {
                add(sp, -1);
                clock = 0;
            }
        } else {
            // With the helmet off and no erosion, the counter stays at 0 so that no stale count is
            // carried.
            clock = 0;
        }
        tag.m_128405_(CLOCK, clock);
    }

    // ── Player-state-change hooks ────────────────────────────────────────────
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Writes the capped value back directly, without calling set, and always syncs, so the
        // client starts from the server's value even when it is unchanged.
        if (e.getEntity() instanceof ServerPlayer sp) {
            int lvl = level(sp);
            sp.getPersistentData().m_128405_(KEY, lvl);
            ModMessages.sendToPlayer(new SyncErosionLevelToClientPacket(lvl), sp);
        }
    }

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || !wearing(sp) || GodformHandler.isGodified(sp)) return;
        ResourceLocation id = e.getTo().m_135782_();
        // Adds +3 only when the destination's id matches one of the two Level keys; both the
        // wearing check and the godform check are made first.
        if (id.equals(Level.f_46429_.m_135782_()) || id.equals(Level.f_46430_.m_135782_())) add(sp, 3);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // Only counts when the killer from the source's m_7639_ is a ServerPlayer wearing the
        // helmet.
        if (!(e.getSource().m_7639_() instanceof ServerPlayer sp) || !wearing(sp) || GodformHandler.isGodified(sp)) return;
        LivingEntity victim = e.getEntity();
        if (victim instanceof WitherBoss || victim instanceof ElderGuardian || victim instanceof Warden)
            add(sp, 5);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone e) {
        // Copies only a positive level to the new player object; no packet is sent here, since
        // onRespawn does that.
        int lvl = e.getOriginal().getPersistentData().m_128451_(KEY);
        if (lvl > 0) e.getEntity().getPersistentData().m_128405_(KEY, lvl);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp)
            ModMessages.sendToPlayer(new SyncErosionLevelToClientPacket(level(sp)), sp);
    }

    // ── OP command (/fwgaze) ─────────────────────────────────────────────────
    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // The level argument is bounded to 0..MAX by its type, and show forwards a single word to
        // the client of the command's player.
        e.getDispatcher().register(Commands.m_82127_("fwgaze")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("level")
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, MAX))
                                .executes(c -> {
                                    var sp = c.getSource().m_81375_();
                                    set(sp, IntegerArgumentType.getInteger(c, "value"));
                                    // The feedback reads the level back after set, so it reports
                                    // the clamped stored value.
                                    c.getSource().m_288197_(() -> Component.m_237113_("gaze = " + level(sp)), false);
                                    return 1;
                                })))
                .then(Commands.m_82127_("show")
                        .then(Commands.m_82129_("phenomenon", StringArgumentType.word())
                                .executes(c -> {
                                    ModMessages.sendToPlayer(new GazeShowPacket(StringArgumentType.getString(c, "phenomenon")),
                                            c.getSource().m_81375_());
                                    return 1;
                                })))
        );
    }
}
