/*
 * Keeps the client's copy of the ember arena state from the server and drives the arena's client
 * side from it. receive stores each state packet, notifies the broadcast and echoes, and opens or
 * refreshes the arena screen; a NONE role or logging out clears it all through forget. The key,
 * scroll and interaction handlers act only while inArena holds, letting a directing player choose
 * a side and unit kind and send place and remove actions. One deferred action waits in later until
 * the client tick sends it. renderHud draws the hint box, per-side health bars and stats view from
 * the same stored state.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.ModMessages;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side state, input and HUD for the ember arena. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EmberArenaClient {

    /**
     * Ray length in blocks, used both for the block pick when placing and for aiming at units;
     * aimedUnit also passes 64 squared as its entity search distance, so that value must change
     * along with this one.
     */
    private static final double REACH = 64.0;

    /**
     * Latest state packet; null means no arena, which is why the handlers check inArena before
     * reading it.
     */
    static EmberArenaStatePacket state;
    /**
     * Cleared by receive when the role stops directing or the state leaves EDIT, and by forget.
     */
    static boolean placing;
    /**
     * The side and kind that the next place action sends; onScroll changes them, and forget leaves
     * them as they are.
     */
    static EmberArenaKinds.Side side = EmberArenaKinds.Side.LEFT;
    static EmberArenaKinds.Unit unit = EmberArenaKinds.Unit.KING;
    static int format;
    static boolean marks = true;
    /** Set once any arena state has been received. */
    private static boolean everEntered;

    /**
     * Returns the stored packet itself, which is null outside an arena.
     */
    public static EmberArenaStatePacket state() { return state; }
    public static boolean everEntered() { return everEntered; }
    public static boolean placing() { return placing; }
    public static EmberArenaKinds.Side placingSide() { return side; }
    public static EmberArenaKinds.Unit placingUnit() { return unit; }
    public static boolean marks() { return marks; }

    /** The arena unit under the crosshair while placing, or null. */
    public static net.minecraft.world.entity.Entity aimed() {
        // Yields null outside placing mode or outside the arena; inArena also guarantees the
        // player that aimedUnit reads.
        Minecraft mc = Minecraft.m_91087_();
        return placing && inArena() ? aimedUnit(mc) : null;
    }

    /** Number of units of the given side and kind in the current state. */
    static int count(EmberArenaKinds.Side s, EmberArenaKinds.Unit u) {
        // Zero with no state. Records are matched by ordinal, so the packet's side and unit
        // numbers must follow the enum order.
        if (state == null) return 0;
        int n = 0;
        for (var v : state.units())
            if (v.side() == s.ordinal() && v.unit() == u.ordinal()) n++;
        return n;
    }

    private EmberArenaClient() {
    }

    public static void receive(EmberArenaStatePacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        // A password request only opens the password screen; the stored state is left unchanged.
        if (packet.askPassword()) {
            mc.m_91152_(new EmberArenaPasswordScreen());
            return;
        }
        // A NONE role clears everything and closes the screen only if it is the arena screen,
        // leaving other screens open.
        if (packet.role() == EmberArenaKinds.Role.NONE) {
            forget();
            if (mc.f_91080_ instanceof EmberArenaScreen) mc.m_91152_(null);
            return;
        }
        // Stored before the listeners run, so anything that reads state() from them sees the new
        // packet.
        state = packet;
        everEntered = true;
        // Let the broadcast and the echoes react to the new state.
        ArenaBroadcast.onState(packet);
        ArenaEchoes.onState(packet);
        // Placing only continues for directing roles while editing.
        if (!packet.role().directs() || packet.state() != EmberArenaKinds.State.EDIT)
            placing = false;
        // An open arena screen is refreshed in place; a new one opens only when the packet asks
        // for it.
        if (mc.f_91080_ instanceof EmberArenaScreen screen) screen.refresh();
        else if (packet.open()) mc.m_91152_(new EmberArenaScreen());
    }

    /** Leaving the world lets go of the arena as well: a server that is gone sends no NONE state. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        forget();
    }

    /**
     * Does not reset everEntered, side, unit or the pending deferred action; that action is
     * dropped on the next tick because state is then null.
     */
    private static void forget() {
        state = null;
        placing = false;
        EmberArenaStatsView.forget();
        ArenaBroadcast.forget();
        ArenaSeries.forget();
        MAX_SEEN.clear();
    }

    /** True when the player is in the arena dimension and a state has been received. */
    public static boolean inArena() {
        Minecraft mc = Minecraft.m_91087_();
        // The dimension check keeps a state stored before leaving the arena dimension from
        // enabling input or HUD drawing there.
        return state != null
                && mc.f_91073_ != null
                && mc.f_91074_ != null
                && mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION);
    }

    static void send(EmberArenaActionPacket packet) {
        ModMessages.sendToServer(packet);
    }

    /** A deferred action, sent once its time has come; a new one replaces the pending one. */
    private static EmberArenaActionPacket later;
    private static long laterAt;

    /**
     * The deadline is on the same millisecond clock that onTick checks; for example, ms 500 at
     * clock 10000 sends on the first END tick at or after 10500. A second call replaces both the
     * packet and the deadline.
     */
    static void sendLater(EmberArenaActionPacket packet, long ms) {
        later = packet;
        laterAt = net.minecraft.Util.m_137550_() + ms;
    }

    static boolean sending() { return later != null; }

    /** Drops the pending action, if any. */
    static void cancelLater() { later = null; }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Works only in the END phase and only when something is pending.
        if (event.phase != TickEvent.Phase.END || later == null) return;
        // With no state left, the pending action is dropped instead of being sent after leaving
        // the arena.
        if (state == null) {
            later = null;
            return;
        }
        if (net.minecraft.Util.m_137550_() < laterAt) return;
        // later is cleared before the send, so each deferred action goes out exactly once.
        EmberArenaActionPacket go = later;
        later = null;
        send(go);
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.m_91087_();
        // Action 1 is a GLFW press, so repeats and releases are ignored; keys also do nothing
        // while any screen is open or outside the arena.
        if (event.getAction() != 1 || mc.f_91080_ != null || !inArena()) return;
        if (event.getKey() == org.lwjgl.glfw.GLFW.GLFW_KEY_F7)
            mc.m_91152_(new EmberArenaScreen());
        if (event.getKey() == org.lwjgl.glfw.GLFW.GLFW_KEY_F6) ArenaDirector.toggle();
        if (event.getKey() == org.lwjgl.glfw.GLFW.GLFW_KEY_F9) mc.m_91152_(new ArenaHallScreen());
        // inArena has already ensured that state is not null here.
        if (event.getKey() == org.lwjgl.glfw.GLFW.GLFW_KEY_F8 && EmberArenaStatsView.has()) {
            // After the match, with the broadcast shown, toggle the summary;
            // otherwise cycle the stats view.
            if (state.state() == EmberArenaKinds.State.ENDED && ArenaBroadcast.shown)
                ArenaSummary.toggle(ArenaResult.summaryShowing());
            else EmberArenaStatsView.cycle();
        }
    }

    /** While placing: scroll changes the unit, shift+scroll the side. */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Cancelling the scroll keeps it from also moving the hotbar while placing.
        if (!placing || mc.f_91080_ != null || !inArena() || event.getScrollDelta() == 0) return;
        event.setCanceled(true);
        if (Screen.m_96638_()) {
            side = side.other();
        } else {
            // Scrolling up steps back through the kinds and wraps with floorMod; for example, with
            // four kinds, ordinal 0 plus -1 gives floorMod(-1, 4) = 3.
            int step = event.getScrollDelta() > 0 ? -1 : 1;
            var all = EmberArenaKinds.Unit.values();
            unit = all[Math.floorMod(unit.ordinal() + step, all.length)];
        }
        // A short UI sound confirms each change.
        mc.m_91106_().m_120367_(net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119755_(
                net.minecraft.sounds.SoundEvents.f_12490_.m_203334_(), 1.6F, 0.25F));
    }

    /** Right-click places the selected unit; left-click removes the aimed unit. */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // Unlike the key and scroll handlers, this one does not check for an open screen; it needs
        // placing mode, the arena, a directing role and a player.
        if (!placing || !inArena() || !state.role().directs() || mc.f_91074_ == null) return;
        if (event.isUseItem()) {
            // Both branches cancel the vanilla use or attack and suppress the arm swing, so clicks
            // act only on the arena.
            event.setCanceled(true);
            event.setSwingHand(false);
            HitResult hit = mc.f_91074_.m_19907_(REACH, mc.m_91296_(), false);
            // A miss or a non-block hit places nothing.
            if (!(hit instanceof BlockHitResult block) || hit.m_6662_() != HitResult.Type.BLOCK)
                return;
            // Place on the clicked point of a top face, otherwise on top of the block.
            Vec3 at = block.m_82450_();
            // Clicking a top face at y 64.0 places at 64.0; clicking the side of a block at y 63
            // places at 64, with x and z taken from the hit point on that face.
            double y = block.m_82434_() == net.minecraft.core.Direction.UP
                    ? at.f_82480_ : block.m_82425_().m_123342_() + 1;
            // The player's yaw is sent as the placed unit's facing.
            send(EmberArenaActionPacket.place(side.ordinal(), unit.ordinal(),
                    new Vec3(at.f_82479_, y, at.f_82481_), mc.f_91074_.m_146908_()));
        } else if (event.isAttack()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            // Only an entity whose id appears in the state's units can be removed, and only its id
            // is sent.
            net.minecraft.world.entity.Entity target = aimedUnit(mc);
            if (target != null)
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REMOVE,
                        target.m_19879_(), 0));
        }
    }

    /** The arena unit under the cursor, if any. */
    static net.minecraft.world.entity.Entity aimedUnit(Minecraft mc) {
        // Searches the player's box stretched along the look vector by REACH and grown by 1,
        // keeping only entities listed in the state; the last argument is the squared distance,
        // 4096.
        Vec3 eye = mc.f_91074_.m_20299_(mc.m_91296_());
        Vec3 look = mc.f_91074_.m_20252_(mc.m_91296_());
        Vec3 end = eye.m_82549_(look.m_82490_(REACH));
        net.minecraft.world.phys.AABB box = mc.f_91074_.m_20191_()
                .m_82369_(look.m_82490_(REACH)).m_82400_(1.0);
        EntityHitResult hit = ProjectileUtil.m_37287_(mc.f_91074_, eye, end, box,
                entity -> state.units().stream()
                        .anyMatch(unit -> unit.entityId() == entity.m_19879_()), 64.0 * 64.0);
        return hit == null ? null : hit.m_82443_();
    }

    /** Hint line, side readout and stats overlay. */
    static void renderHud(net.minecraftforge.client.gui.overlay.ForgeGui gui,
                          net.minecraft.client.gui.GuiGraphics graphics, float partialTick,
                          int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn outside the arena or while the arena screen is open, since that screen
        // shows the state itself.
        if (!inArena() || mc.f_91080_ instanceof EmberArenaScreen) return;
        // Watching means the broadcast is shown during a running or ended match and the player is
        // not placing.
        boolean watched = ArenaBroadcast.shown
                && state.state() != EmberArenaKinds.State.EDIT
                && !placing;
        // While the broadcast or the director is running, only the stats view is drawn.
        if ((watched || ArenaDirector.active()) && !mc.f_91066_.f_92062_) {
            if (EmberArenaStatsView.mode != EmberArenaStatsView.Mode.OFF)
                EmberArenaStatsView.render(graphics, mc.f_91062_, width, height);
            return;
        }
        if (mc.f_91066_.f_92062_) return;
        net.minecraft.client.gui.Font font = mc.f_91062_;
        net.minecraft.network.chat.Component line;
        net.minecraft.network.chat.Component keys = null;
        int color = 0xE0A040;
        if (placing) {
            // Hint for removing the aimed unit, or for placing the selected one.
            net.minecraft.world.entity.Entity target = aimedUnit(mc);
            // Looks up the aimed entity's record to name its side and kind in the remove hint.
            var hit = target == null ? null
                    : state.units().stream().filter(u -> u.entityId() == target.m_19879_()).findFirst().orElse(null);
            if (hit != null) {
                line = net.minecraft.network.chat.Component.m_237110_(
                        "gui.fantasyweapons.ember_arena.hint.remove",
                        sideName(EmberArenaKinds.Side.values()[hit.side()]),
                        net.minecraft.network.chat.Component.m_237115_(
                                EmberArenaKinds.Unit.values()[hit.unit()].key()));
                color = 0xE0503A;
            } else {
                line = net.minecraft.network.chat.Component.m_237110_(
                        "gui.fantasyweapons.ember_arena.hint.placing",
                        sideName(side),
                        net.minecraft.network.chat.Component.m_237115_(unit.key()),
                        count(side, unit));
                color = side.color;
            }
            keys = net.minecraft.network.chat.Component.m_237115_(
                    "gui.fantasyweapons.ember_arena.hint.placing_keys");
        } else line = net.minecraft.network.chat.Component.m_237115_(
                "gui.fantasyweapons.ember_arena.hint." + state.state().name().toLowerCase(Locale.ROOT));
        // The key line is drawn at 0.75 scale, so its width is scaled to match; for example, a 200
        // px line and 240 px keys give 180 px, so the content is 200 px and the box 216 px, capped
        // at the screen width minus 12.
        int contentWidth = Math.max(font.m_92852_(line),
                keys == null ? 0 : (int) (font.m_92852_(keys) * 0.75F));
        int width3 = Math.min(contentWidth + 16, width - 12);
        // One text line needs 15 px; the smaller key line makes it 24.
        int x = 6, y = 6, h = keys == null ? 15 : 24;
        // Background, then a bottom and a left stripe in the accent color with alpha forced
        // opaque.
        graphics.m_280509_(x, y, x + width3, y + h, 0x9A120C0A);
        graphics.m_280509_(x, y + h - 1, x + width3, y + h, 0xFF000000 | color);
        graphics.m_280509_(x, y, x + 2, y + h - 1, 0xFF000000 | color);
        graphics.m_280614_(font, line, x + 8, y + 4, 0xFFF1E3C8, false);
        if (keys != null) {
            // The pose is pushed and popped so the 0.75 scale and offset apply only to the key
            // line.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + 8, y + 14, 0);
            graphics.m_280168_().m_85841_(0.75F, 0.75F, 1F);
            graphics.m_280614_(font, keys, 0, 0, 0xFFB0A494, false);
            graphics.m_280168_().m_85849_();
        }
        // Per-side health readout when not placing.
        if (!placing) sides(graphics, font, mc, x, y + h + 6);
        // The stats view, or an offer to open it after the match.
        if (EmberArenaStatsView.mode != EmberArenaStatsView.Mode.OFF)
            EmberArenaStatsView.render(graphics, font, width, height);
        else if (EmberArenaStatsView.has()
                && state.state() == EmberArenaKinds.State.ENDED) {
            var name = net.minecraft.network.chat.Component.m_237115_(
                    "gui.fantasyweapons.ember_arena.stats.offer");
            int boxW = font.m_92852_(name) + 12;
            graphics.m_280509_(width - boxW - 6, 30, width - 6, 44, 0x9A120C0A);
            graphics.m_280509_(width - boxW - 6, 43, width - 6, 44, 0xFFE0A040);
            graphics.m_280614_(font, name, width - boxW, 33, 0xFFF1E3C8, false);
        }
    }

    /**
     * The lang key comes from the lowercased enum name.
     */
    static net.minecraft.network.chat.Component sideName(EmberArenaKinds.Side s) {
        return net.minecraft.network.chat.Component.m_237115_(
                "gui.fantasyweapons.ember_arena.side." + s.name().toLowerCase(Locale.ROOT));
    }

    /** Last known max health per entity id, used while a unit's entity isn't loaded. */
    private static final java.util.Map<Integer, Float> MAX_SEEN =
            new java.util.HashMap<>();

    /** Per-side health bars, with unique units listed by name and the rest counted. */
    private static void sides(net.minecraft.client.gui.GuiGraphics graphics,
                              net.minecraft.client.gui.Font font, Minecraft mc, int x, int y) {
        // The name column fits the widest side or unique unit name.
        int nameCol = 0;
        // Unique names get 3 extra px because they start at x + 8 rather than x + 5.
        for (EmberArenaKinds.Side c : EmberArenaKinds.Side.values())
            nameCol = Math.max(nameCol, font.m_92852_(
                    net.minecraft.network.chat.Component.m_237115_(
                            "gui.fantasyweapons.ember_arena.side."
                                    + c.name().toLowerCase(Locale.ROOT))));
        for (EmberArenaKinds.Unit u : EmberArenaKinds.Unit.values())
            if (u.unique) nameCol = Math.max(nameCol,
                    font.m_92852_(net.minecraft.network.chat.Component.m_237115_(u.key())) + 3);
        // Bars start after the name column.
        int barX = x + 10 + nameCol;
        for (EmberArenaKinds.Side c : EmberArenaKinds.Side.values()) {
            // Unique units: summed health, summed max health and count per kind.
            var tally = new java.util.EnumMap<EmberArenaKinds.Unit, float[]>(
                    EmberArenaKinds.Unit.class);
            float sum = 0, of = 0;
            int army = 0, armyLive = 0;
            for (var rec : state.units()) {
                // Records with a unit index outside the enum are skipped.
                if (rec.side() != c.ordinal() || rec.unit() < 0
                        || rec.unit() >= EmberArenaKinds.Unit.values().length) continue;
                EmberArenaKinds.Unit u = EmberArenaKinds.Unit.values()[rec.unit()];
                // A missing or non-living entity adds 0 health and its remembered max.
                net.minecraft.world.entity.Entity raw = mc.f_91073_.m_6815_(rec.entityId());
                float h = 0, max = MAX_SEEN.getOrDefault(rec.entityId(), 1F);
                if (raw instanceof net.minecraft.world.entity.LivingEntity alive) {
                    max = alive.m_21233_();
                    MAX_SEEN.put(rec.entityId(), max);
                    // A dead entity still counts its full max, so deaths lower the side's
                    // percentage.
                    h = alive.m_6084_() ? alive.m_21223_() : 0;
                }
                sum += h;
                of += max;
                if (u.unique) {
                    // Slot 0 is health, slot 1 max health, slot 2 the number of units of that
                    // kind.
                    float[] t = tally.computeIfAbsent(u, k -> new float[3]);
                    t[0] += h;
                    t[1] += max;
                    t[2] += 1;
                } else {
                    army++;
                    if (h > 0) armyLive++;
                }
            }
            int argb = 0xFF000000 | c.color;
            int barW = 92;
            graphics.m_280509_(x, y, x + 2, y + 9, argb);
            var sideName = net.minecraft.network.chat.Component.m_237115_(
                    "gui.fantasyweapons.ember_arena.side."
                            + c.name().toLowerCase(Locale.ROOT));
            graphics.m_280614_(font, sideName, x + 5, y + 1, argb, true);
            // The fraction is zero when the side has no units.
            bar(graphics, barX, y + 2, barW, 5, of <= 0 ? 0 : sum / of, argb);
            // Percentage of the side's total health, right of the bar.
            String hp = of <= 0 ? "-" : Math.round(sum / of * 100) + "%";
            graphics.m_280056_(font, hp, barX + barW + 4, y + 1, 0xFFEDE3D2, true);
            y += 11;
            for (var named : tally.entrySet()) {
                float[] t = named.getValue();
                var nameText = net.minecraft.network.chat.Component.m_237115_(named.getKey().key());
                // A kind whose units are all dead is drawn in a dimmed tone with a grey bar.
                int tone = t[0] > 0 ? 0xFFD8CCBA : 0xFF6E6258;
                graphics.m_280614_(font, nameText, x + 8, y, tone, true);
                bar(graphics, barX, y + 2, barW - 30, 3, t[1] <= 0 ? 0 : t[0] / t[1],
                        t[0] > 0 ? argb : 0xFF5A4E46);
                // Several units of the same unique kind are listed once with a count.
                if (t[2] > 1)
                    graphics.m_280056_(font, "×" + (int) t[2],
                            barX + barW - 26, y, tone, true);
                y += 10;
            }
            // Living and total count of the remaining units.
            if (army > 0) {
                graphics.m_280614_(font, net.minecraft.network.chat.Component.m_237110_(
                                "gui.fantasyweapons.ember_arena.soldiers", armyLive, army),
                        x + 8, y, 0xFFB0A494, true);
                y += 10;
            }
            y += 5;
        }
    }

    private static void bar(net.minecraft.client.gui.GuiGraphics graphics, int x, int y,
                            int w, int h, float frac, int color) {
        // A dark frame 1 px larger on each side, then the filled part and a 1 px highlight along
        // its top.
        graphics.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xB0000000);
        // The fraction is clamped to 0–1 before rounding; with w 92 and frac 0.5, 46 px are
        // filled.
        int filled = Math.round(w * Math.max(0f, Math.min(1f, frac)));
        graphics.m_280509_(x, y, x + filled, y + h, color);
        graphics.m_280509_(x, y, x + filled, y + 1, 0x50FFFFFF);
    }
}
