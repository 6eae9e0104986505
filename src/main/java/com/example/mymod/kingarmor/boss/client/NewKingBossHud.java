/*
 * Draws a client overlay for the New King boss encounter right after the vanilla player-health
 * overlay renders. onRenderHud checks the overlay type, the client state and the arena flag, then
 * finds the nearest qualifying boss through a tick-throttled cache. It snapshots that boss and a
 * smoothed trailing health value into a View record and passes it to render. render lays out the
 * boss bar, an optional banner below it and the ally column, then stores the column's bottom and
 * the draw time in static fields that timerTop reads. All state is static and shared across
 * frames: the cache resets when the client level changes, and the chip resets when the boss id
 * changes.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;

import java.util.Comparator;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client side only, so the static handler below receives
 * overlay render events without an instance.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class NewKingBossHud {
    /**
     * Ticks between full searches while a boss is cached; MISSING_LOOKUP_INTERVAL is the shorter
     * retry used when no boss was found.
     */
    private static final int BOSS_LOOKUP_INTERVAL = 20;
    private static final int MISSING_LOOKUP_INTERVAL = 5;
    /**
     * Squared, so it can be compared directly with squared distances; 192 is also the amount the
     * search box is inflated by in resolveBoss.
     */
    private static final double BOSS_LOOKUP_RADIUS_SQR = 192.0 * 192.0;
    /**
     * Kill target that the expedition status line counts down from.
     */
    private static final int EXPEDITION_KILLS = 20;
    /**
     * Number of revive pips drawn; also the upper bound passed with the revive count.
     */
    private static final int REVIVES = 7;

    // Palette: dark iron, brass trim, ember and flame accents.
    private static final int INK = 0x0C0909;        // soot rim
    private static final int IRON = 0x150F0E;       // forged plates
    private static final int IRON_LIGHT = 0x2A201D; // planed edges
    private static final int TRIM = 0xA9844B;       // dull brass
    private static final int TRIM_DARK = 0x5E4528;
    private static final int IVORY = 0xEFE3C8;      // warm text
    private static final int MUTED = 0xA89A86;
    private static final int FADED = 0x5E5550;
    private static final int GOLD = 0xD9B26A;
    private static final int HP_TRACK = 0x1C1010;
    private static final int CHIP = 0xE9C98F;
    private static final int EMBER = 0xF07A32;
    private static final int FLAME = 0xFFD27A;
    private static final int ALARM = 0xE8573A;

    // Display order of the three armies.
    private static final OldKingdomLegionKind[] ARMIES = {
            OldKingdomLegionKind.JINJUN, OldKingdomLegionKind.YUESHEN, OldKingdomLegionKind.HUGUAN
    };

    // Boss lookup cache, the trailing damage chip, and where the ally column ended
    // last frame so the encounter timer can dock beneath it.
    private static ClientLevel cachedLevel;
    /**
     * -1 marks that no boss is cached.
     */
    private static int cachedBossId = -1;
    /**
     * Level tick at which resolveBoss may run its next full search.
     */
    private static long nextBossLookupTick;
    /**
     * Id of the boss the chip state belongs to; a different id reseeds chipHealth and lastHealth.
     */
    private static int chipBossId = -1;
    /**
     * Displayed trailing health; chip() keeps it at or above the current health.
     */
    private static float chipHealth;
    /**
     * Health seen on the previous frame, used to detect a fresh hit.
     */
    private static float lastHealth;
    /**
     * Wall-clock millis until which the chip stays frozen after a hit.
     */
    private static long chipHoldUntil;
    private static long chipLastMillis;
    /**
     * Bottom pixel row of the ally column from the last render, read by timerTop.
     */
    private static int columnBottom;
    /**
     * Starts at Long.MIN_VALUE, so timerTop returns -1 until the first render; adding 500 to it
     * does not overflow.
     */
    private static long drawnMillis = Long.MIN_VALUE;
    /**
     * Only static members; never instantiated.
     */
    private NewKingBossHud() {}

    /**
     * Everything one frame knows about the encounter.
     */
    public record View(
            float health,
            float maxHealth,
            float chip,
            NewKingEncounterPhase phase,
            int championMask,
            int armyMask,
            int[] championHealth,
            int soldiers,
            int conquest,
            int revives,
            int expeditionTicks,
            boolean expeditionArrived,
            int expeditionCount,
            int expeditionKills,
            int reinforcementKind,
            int warning
    ) {
        /**
         * Champion health is collected in ARMIES order, so championHealth[index] belongs to
         * ARMIES[index] in drawBeacons, beaconLight and drawBoss.
         */
        static View of(NewKingBossEntity boss, float chip) {
            int[] champions = new int[ARMIES.length];
            for (int index = 0; index < ARMIES.length; index++) {
                champions[index] = boss.getChampionHealth(ARMIES[index]);
            }
            // Arguments follow the record's component order, so the first two entity calls fill
            // health and maxHealth and the chip argument fills the third slot.
            return new View(
                    boss.m_21223_(),
                    boss.m_21233_(),
                    chip,
                    boss.getEncounterPhase(),
                    boss.getChampionMask(),
                    boss.getArmyMask(),
                    champions,
                    boss.getSoldierCount(),
                    boss.getConquestLayers(),
                    boss.getRemainingRevives(),
                    boss.getExpeditionReinforcementTicks(),
                    boss.hasExpeditionArrived(),
                    boss.getExpeditionCount(),
                    boss.getExpeditionKillProgress(),
                    boss.getReinforcementKind(),
                    boss.getWarning()
            );
        }

        /** Whether any champion or army is still in the field. */
        boolean armies() {
            return championMask != 0 || armyMask != 0;
        }

        /**
         * True in the lone king phase and in its transition; this switches the bar to the hotter
         * palette, adds the fire band, and makes the tower flames taller.
         */
        boolean loneKing() {
            return phase == NewKingEncounterPhase.LONE_KING
                    || phase == NewKingEncounterPhase.LONE_KING_TRANSITION;
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Only the player-health overlay is handled, so the HUD is drawn once per frame instead of
        // once per overlay.
        if (event.getOverlay() != VanillaGuiOverlay.PLAYER_HEALTH.type()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Needs both a player and a level, and also returns when the options flag f_92062_ is set.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        // Inside the ember arena this HUD is suppressed entirely.
        if (EmberArenaClient.inArena()) {
            return;
        }
        NewKingBossEntity boss = resolveBoss(minecraft);
        if (boss == null) {
            return;
        }

        // chip() updates static smoothing state, so it is called exactly once per drawn frame,
        // before the snapshot is built.
        View view = View.of(boss, chip(boss));
        // Wall-clock millis converted to seconds drive every animation, so motion is independent
        // of the tick rate.
        render(event.getGuiGraphics(), minecraft.f_91062_, view,
                minecraft.m_91268_().m_85445_(), Util.m_137550_() / 1000.0F);
    }

    /**
     * One frame: the boss bar centred at the top, any warning beneath it, and the ally
     * column at the top left, moved below the boss bar when it would crowd it. The
     * encounter timer docks under the ally column via {@link #timerTop()}.
     */
    public static void render(GuiGraphics graphics, Font font, View view, int screenWidth, float seconds) {
        // The bar is 60% of the screen width, rounded and passed through Mth.m_14045_ with 220 and
        // 360, then capped at screenWidth - 40.
        int width = Math.min(Mth.m_14045_(Math.round(screenWidth * 0.6F), 220, 360), screenWidth - 40);
        int left = screenWidth / 2 - width / 2;

        // drawBoss returns the boss panel's bottom row, which places the banner 8 px lower and,
        // when crowded, the ally column 10 px lower.
        int bottom = drawBoss(graphics, font, view, left, width, seconds);
        drawWarning(graphics, font, view, screenWidth, bottom + 8, seconds);

        int allyLeft = 7;
        // The column is sized for the wider of the ally lines and the running timer, because the
        // timer docks directly beneath it.
        int columnWidth = Math.max(allyWidth(font, view), EmberThroneTimerHud.runningWidth(font));
        // Crowded when the column's right edge plus a 10 px gap reaches into the 18 px left of the
        // bar that the towers occupy. Example: width 288 on a 480 px screen gives left 96, so any
        // column wider than 61 px is moved down.
        boolean crowded = allyLeft + columnWidth + 10 > left - 18;
        int allyTop = crowded ? bottom + 10 : 6;
        drawAllies(graphics, font, view, allyLeft, allyTop, seconds);
        // Must match the bottom drawAllies computes (34 px with an expedition, 9 without), or the
        // docked timer will overlap the column or float away from it.
        columnBottom = allyTop + (view.expeditionTicks() >= 0 ? 34 : 9);
        drawnMillis = Util.m_137550_();
    }

    /**
     * Where the encounter timer may dock for this frame, or {@code -1} when the ally
     * column has not been drawn within the last half second.
     */
    static int timerTop() {
        // If no frame has rendered within 500 ms (no boss nearby, arena active, HUD hidden), the
        // caller gets -1 instead of a stale position.
        if (Util.m_137550_() > drawnMillis + 500L) {
            return -1;
        }
        // Leaves an 11 px gap under the ally column.
        return columnBottom + 11;
    }

    private static NewKingBossEntity resolveBoss(Minecraft minecraft) {
        ClientLevel level = minecraft.f_91073_;
        // Entity ids are per level, so a stale id could match an unrelated entity after a level
        // change; zeroing the tick forces an immediate search.
        if (cachedLevel != level) {
            cachedLevel = level;
            cachedBossId = -1;
            nextBossLookupTick = 0L;
        }
        // The pattern match discards any entity with this id that is not a NewKingBossEntity.
        NewKingBossEntity cached = level.m_6815_(cachedBossId) instanceof NewKingBossEntity boss ? boss : null;
        // The cached boss stays usable only while m_6084_ holds, it is not an epilogue NPC, and it
        // is within the radius of the player.
        boolean valid = cached != null
                && cached.m_6084_()
                && !cached.isEpilogueNpc()
                && minecraft.f_91074_.m_20280_(cached) <= BOSS_LOOKUP_RADIUS_SQR;
        // The tick counter from m_46467_ throttles searches; rendering frames between ticks reuse
        // the result.
        long now = level.m_46467_();
        if (valid && now < nextBossLookupTick) {
            return cached;
        }
        // Between searches an invalid cache returns null instead of searching again, so a new or
        // returning boss is picked up at the next scheduled search, at most 20 ticks later.
        if (!valid && now < nextBossLookupTick) {
            return null;
        }

        // Searches a box inflated by 192 around the player's block position with the same alive
        // and non-epilogue filter, and keeps the one at the smallest squared distance to the
        // player.
        NewKingBossEntity found = level.m_6443_(NewKingBossEntity.class,
                        new AABB(minecraft.f_91074_.m_20183_()).m_82400_(192.0),
                        entity -> entity.m_6084_() && !entity.isEpilogueNpc()).stream()
                .min(Comparator.comparingDouble(minecraft.f_91074_::m_20280_))
                .orElse(null);
        cachedBossId = found == null ? -1 : found.m_19879_();
        // Example: a boss found at tick 100 is re-searched at tick 120; with none found, the
        // search retries at tick 105.
        nextBossLookupTick = now + (found == null ? MISSING_LOOKUP_INTERVAL : BOSS_LOOKUP_INTERVAL);
        return found;
    }

    /** The trailing edge of the health bar: holds at the old health briefly after a hit, then bleeds down. */
    private static float chip(NewKingBossEntity boss) {
        // Wall-clock time rather than ticks, so the hold and decay run at the same speed whatever
        // the frame rate.
        long now = Util.m_137550_();
        float health = boss.m_21223_();
        // A new boss reseeds every field, so the chip never carries over a previous boss's health.
        if (boss.m_19879_() != chipBossId) {
            chipBossId = boss.m_19879_();
            chipHealth = health;
            lastHealth = health;
            chipLastMillis = now;
        }
        // dt is capped at 0.25 s, so after a long pause between frames the chip still eases down
        // instead of snapping.
        float dt = Math.min(0.25F, (now - chipLastMillis) / 1000.0F);
        chipLastMillis = now;
        // Every drop restarts the 450 ms hold, so a burst of hits keeps the chip frozen until the
        // burst ends.
        if (health < lastHealth) {
            chipHoldUntil = now + 450L;
        }
        lastHealth = health;
        // Healing, or health equal to the chip, moves the chip up at once; it never sits below
        // current health.
        if (health >= chipHealth) {
            chipHealth = health;
        } else if (now >= chipHoldUntil) {
            // The gap shrinks by exp(-5·dt) each frame. At 60 fps dt is about 0.0167 and the
            // factor is about 0.92, so a 100 HP gap becomes 92; over one second the gap falls to
            // under 1% of its size.
            chipHealth = health + (chipHealth - health) * (float) Math.exp(-dt * 5.0F);
            // Snaps to health when within 0.05, so the decay ends instead of approaching forever.
            if (chipHealth - health < 0.05F) {
                chipHealth = health;
            }
        }
        return chipHealth;
    }

    /**
     * Forged-iron bar: crenel towers flanking the frame, a molten fill, ash rising off
     * the trailing chip, embers above it, and the health numbers. Armies get their own
     * beacons only while any of them is still in the field.
     */
    private static int drawBoss(GuiGraphics graphics, Font font, View view, int left, int width, float seconds) {
        int right = left + width;
        int centre = left + width / 2;

        // Rows stack from y 6: title until 15, frame 15 to 28 with the bar filling 17 to 26, info
        // at 32, beacons at 43. The panel ends at 58 with armies and at 42 without.
        int top = 6;
        int frameTop = top + 9;
        int barTop = frameTop + 2;
        int barBottom = barTop + 9;
        int frameBottom = barBottom + 2;
        int infoTop = frameBottom + 4;
        int beaconTop = infoTop + 11;
        boolean armies = view.armies();
        boolean lone = view.loneKing();
        int bottom = armies ? beaconTop + 15 : infoTop + 10;

        Component title = Component.m_237115_("hud.fantasyweapons.new_king.title");
        int titleWidth = font.m_92852_(title);

        // A maximum of at least 1 avoids dividing by zero for an unset max health.
        float max = Math.max(1.0F, view.maxHealth());
        float health = Mth.m_14036_(view.health() / max, 0.0F, 1.0F);
        // The chip fraction is bounded below by the health fraction, so the trail never ends
        // before the fill. Example: health 300, chip 450, max 1000, width 288 gives fill 86 and
        // trail 130.
        float chip = Mth.m_14036_(view.chip() / max, health, 1.0F);
        int fill = Math.round(width * health);
        int trail = Math.round(width * chip);
        int edge = left + fill;
        int ashEdge = left + trail;

        // The first painter pass (begun with false) holds the frame, fill and beacon shapes; it
        // must end before the glow pass begun with true starts at the next begin.
        HudPainter paint = HudPainter.begin(graphics, false);
        // Extends 46 px past each side of the bar so the backdrop also covers the flanking towers,
        // with 40 px fades at both ends.
        backdrop(paint, left - 46, top - 3, right + 46, bottom + 3, 40.0F, 0.6F);

        // Iron frame: dark rim, plate, bright top edge, dark bottom edge and quarter ticks.
        paint.rect(left - 3, frameTop - 1, right + 3, frameBottom + 1, INK, 0.9F);
        paint.rect(left - 2, frameTop, right + 2, frameBottom, IRON, 1.0F);
        paint.rect(left - 2, frameTop, right + 2, frameTop + 1, TRIM, 0.95F);
        paint.rect(left - 2, frameBottom - 1, right + 2, frameBottom, TRIM_DARK, 0.95F);
        // Quarters 1 to 3 give three ticks under the frame, at 25%, 50% and 75% of the width.
        for (int quarter = 1; quarter < 4; quarter++) {
            int x = left + width * quarter / 4;
            paint.rect(x, frameBottom, x + 1, frameBottom + 2, TRIM_DARK, 0.9F);
        }

        // Lone king uses a hotter, more orange triple of base, highlight and shade.
        int base = lone ? 0xB8381A : 0xA3241B;
        int light = lone ? 0xFF8A3A : 0xE5523A;
        int shade = lone ? 0x6E1A0B : 0x58110C;

        // Draw order matters: the track, then the chip colour up to ashEdge, then the fill over
        // it, so only the span between edge and ashEdge shows the chip.
        paint.rect(left, barTop, right, barBottom, HP_TRACK, 1.0F);
        paint.rect(left, barTop, ashEdge, barBottom, CHIP, 0.75F);
        // With zero fill the gradient, highlights and fire band are skipped.
        if (fill > 0) {
            paint.rectH(left, barTop, edge, barBottom,
                    HudPainter.blend(shade, base, 0.55F), 1.0F, base, 1.0F);
            paint.rect(left, barTop + 2, edge, barBottom - 2, base, 0.55F);
            paint.rect(left, barTop, edge, barTop + 1, light, 1.0F);
            paint.rect(left, barTop + 1, edge, barTop + 2, HudPainter.blend(base, light, 0.45F), 1.0F);
            paint.rect(left, barBottom - 1, edge, barBottom, shade, 1.0F);
            if (lone) {
                fireBand(paint, left, edge, barTop, seconds);
            }
        }

        // Towers sit 8.5 px outside the bar ends; seeds 0 and 2.3 desynchronise their flicker, and
        // towerLight reuses the same seeds so each glow matches its flame.
        tower(paint, left - 8.5F, frameTop, frameBottom, seconds, 0.0F, lone);
        tower(paint, right + 8.5F, frameTop, frameBottom, seconds, 2.3F, lone);
        nameplate(paint, centre, titleWidth, frameTop);
        if (armies) {
            drawBeacons(paint, font, view, left, width, beaconTop, seconds);
        }
        paint.end();

        HudPainter glow = HudPainter.begin(graphics, true);
        if (fill > 0) {
            molten(glow, left, edge, barTop, barBottom, seconds, lone);

            // Heat pulses by ±0.04 around 0.10, plus 0.08 in the lone king phase; the ribbon's top
            // alpha is 1.4 times that.
            float heat = 0.10F + 0.04F * Mth.m_14031_(seconds * 5.0F) + (lone ? 0.08F : 0.0F);
            glow.ribbon(left, barTop - 3.0F, edge, barTop, 2.0F, EMBER, heat, heat * 1.4F);
            // The bright cap at the fill edge is drawn only when the bar is not full.
            if (fill < width) {
                glow.glow(edge, barTop + 4.5F, 6.0F, 8.0F, FLAME, 0.45F, 0.0F);
                glow.rect(edge - 1, barTop, edge, barBottom, FLAME, 0.9F);
            }
            // Embers scale with the filled width via the full-width argument; seed 11 keeps this
            // set distinct from the frame sparks, which use seed 77.
            embers(glow, left, edge, barTop + 1.0F, lone ? 56 : 36, width,
                    seconds, lone ? 22.0F : 16.0F, 11, lone ? 1.45F : 1.25F);
        }
        embers(glow, left, right, frameTop + 0.5F, 12, width,
                seconds * 0.8F, 11.0F, 77, 0.85F);
        // Ash appears only when the trail extends more than 1 px past the fill.
        if (trail > fill + 1) {
            ash(glow, edge, ashEdge, barTop, seconds);
        }
        towerLight(glow, left - 8.5F, frameTop, seconds, 0.0F, lone);
        towerLight(glow, right + 8.5F, frameTop, seconds, 2.3F, lone);
        if (armies) {
            beaconLight(glow, view, left, width, beaconTop, seconds);
        }
        glow.end();

        // Text is drawn after both painter passes so it sits above every shape.
        graphics.m_280614_(font, title, centre - titleWidth / 2, frameTop - 7, IVORY, true);

        // Reads "health / max", both rounded, with the maximum in a dimmer tone, right-aligned 3
        // px inside the bar.
        var numbers = value(Integer.toString(Math.round(view.health())))
                .m_7220_(Component.m_237113_(" / " + Math.round(view.maxHealth()))
                        .m_130938_(style -> style.m_178520_(0xD8C8B0)));
        graphics.m_280614_(font, numbers, right - 3 - font.m_92852_(numbers), barTop + 1, IVORY, true);

        drawInfo(graphics, font, view, left, right, infoTop);

        if (armies) {
            // Three columns with two 8 px gaps; width 288 gives columns 90 wide starting at left,
            // left + 98 and left + 196. drawBeacons and beaconLight use the same formula, and all
            // three must stay in step.
            int column = (width - 16) / 3;
            for (int index = 0; index < ARMIES.length; index++) {
                OldKingdomLegionKind kind = ARMIES[index];
                boolean champion = (view.championMask() & kind.bit()) != 0;
                boolean soldiers = (view.armyMask() & kind.bit()) != 0;
                // The name starts 13 px in, after the brazier. It is ivory while the champion
                // lives, muted while only soldiers remain, and faded when neither remains.
                graphics.m_280056_(font, armyName(kind), left + index * (column + 8) + 13, beaconTop + 1,
                        champion ? IVORY : soldiers ? MUTED : FADED, true);
            }
        }
        return bottom;
    }

    /** Engraved brass plaque with jewelled corners behind the boss name. */
    private static void nameplate(HudPainter paint, float cx, int titleWidth, int frameTop) {
        // Half-width is half the title plus 13 px of padding; the hexagon points out at the
        // vertical middle on both ends.
        float half = titleWidth / 2.0F + 13.0F;
        float top = frameTop - 9.0F;
        float bottom = frameTop + 2.0F;
        float mid = (top + bottom) / 2.0F;
        // Three nested hexagons: the ink outline 1 px larger, then brass, then an iron face inset
        // by about 1 px, which leaves a thin brass border.
        paint.polygon(
                new float[]{cx - half - 1.0F, cx - half + 5.0F, cx + half - 5.0F, cx + half + 1.0F,
                        cx + half - 5.0F, cx - half + 5.0F},
                new float[]{mid, top - 1.0F, top - 1.0F, mid, bottom + 1.0F, bottom + 1.0F}, 6, INK, 0.9F);
        paint.polygon(
                new float[]{cx - half, cx - half + 5.0F, cx + half - 5.0F, cx + half,
                        cx + half - 5.0F, cx - half + 5.0F},
                new float[]{mid, top, top, mid, bottom, bottom}, 6, TRIM, 1.0F);
        paint.polygon(
                new float[]{cx - half + 1.2F, cx - half + 5.4F, cx + half - 5.4F, cx + half - 1.2F,
                        cx + half - 5.4F, cx - half + 5.4F},
                new float[]{mid, top + 1.0F, top + 1.0F, mid, bottom - 1.0F, bottom - 1.0F}, 6, IRON, 1.0F);
        paint.rect(cx - half + 6.0F, top + 1.0F, cx + half - 6.0F, top + 1.6F, IRON_LIGHT, 1.0F);
        paint.diamond(cx - half + 4.0F, mid, 1.5F, EMBER, 1.0F);
        paint.diamond(cx + half - 4.0F, mid, 1.5F, EMBER, 1.0F);
    }

    /**
     * A carved flanking tower: courses of masonry, a lit arrow-slit, crenellations, and a
     * burning brazier on top whose flame burns taller in the lone king phase.
     */
    private static void tower(HudPainter paint, float cx, int frameTop, int frameBottom,
                              float seconds, float seed, boolean lone) {
        float bodyTop = frameTop - 1.0F;
        float bodyBottom = frameBottom + 3.0F;
        // The body is a trapezoid a little narrower at the top, with an ink outline 1 px larger
        // behind it.
        paint.polygon(
                new float[]{cx - 6.5F, cx + 6.5F, cx + 5.5F, cx - 5.5F},
                new float[]{bodyBottom + 1.0F, bodyBottom + 1.0F, bodyTop - 1.0F, bodyTop - 1.0F}, 4, INK, 0.9F);
        paint.polygon(
                new float[]{cx - 5.5F, cx + 5.5F, cx + 4.5F, cx - 4.5F},
                new float[]{bodyBottom, bodyBottom, bodyTop, bodyTop}, 4, IRON, 1.0F);
        // The body is split into thirds; rows 1 and 2 draw two masonry lines that widen slightly
        // toward the bottom.
        float course = (bodyBottom - bodyTop) / 3.0F;
        for (int row = 1; row < 3; row++) {
            float y = bodyTop + course * row;
            float half = 4.5F + row / 3.0F;
            paint.rect(cx - half, y, cx + half, y + 0.6F, IRON_LIGHT, 0.9F);
        }
        // The slit is centred halfway down the body, and its ember alpha swings ±0.2 around 0.45,
        // or around 0.75 in the lone king phase.
        float slit = bodyTop + course * 1.5F;
        paint.rect(cx - 0.6F, slit - 1.6F, cx + 0.6F, slit + 1.6F, 0x050303, 1.0F);
        paint.rect(cx - 0.4F, slit - 1.2F, cx + 0.4F, slit + 1.2F, EMBER,
                (lone ? 0.75F : 0.45F) + 0.2F * Mth.m_14031_(seconds * 3.0F + seed));

        paint.rect(cx - 6.0F, bodyTop - 2.0F, cx + 6.0F, bodyTop, IRON_LIGHT, 1.0F);
        // Three merlons 3 px wide at a 4.5 px pitch start at cx - 6.0 and end exactly at cx + 6.0,
        // spanning the parapet.
        for (int merlon = 0; merlon < 3; merlon++) {
            float x = cx - 6.0F + merlon * 4.5F;
            paint.rect(x, bodyTop - 4.0F, x + 3.0F, bodyTop - 2.0F, IRON_LIGHT, 1.0F);
            paint.rect(x, bodyTop - 4.0F, x + 3.0F, bodyTop - 3.4F, TRIM, 0.85F);
        }
        paint.rect(cx - 6.0F, bodyTop - 0.6F, cx + 6.0F, bodyTop, TRIM_DARK, 0.9F);

        // The brazier flame stands on the parapet 2.5 px above the body, with sway at ±0.8 px.
        flame(paint, cx, bodyTop - 2.5F, 6.0F, towerFlame(seconds, seed, lone),
                0.8F * Mth.m_14031_(seconds * 7.0F + seed), EMBER, lone ? 0xFFF1C8 : FLAME, 1.0F);
    }

    private static float towerFlame(float seconds, float seed, boolean lone) {
        // The two sines give a flicker between 0.62 and 1.08, so the flame is about 4.3 to 7.6 px
        // tall, or 5.9 to 10.3 in the lone king phase.
        float flicker = 0.85F + 0.15F * Mth.m_14031_(seconds * 11.0F + seed)
                + 0.08F * Mth.m_14031_(seconds * 17.3F + seed * 2.0F);
        return (lone ? 9.5F : 7.0F) * flicker;
    }

    private static void towerLight(HudPainter glow, float cx, int frameTop, float seconds, float seed, boolean lone) {
        float base = frameTop - 3.5F;
        glow.glow(cx, base - 3.5F, 8.0F, 7.0F, EMBER, lone ? 0.40F : 0.28F, 0.0F);
        // Sparks start at 60% of the current flame height above the brazier; seeds 200 and 223
        // keep the two towers' sparks different.
        embers(glow, cx - 2.0F, cx + 2.0F, base - towerFlame(seconds, seed, lone) * 0.6F,
                lone ? 6 : 4, 4, seconds + seed * 3.0F, lone ? 14.0F : 10.0F, 200 + (int) (seed * 10.0F), 0.9F);
    }

    /**
     * A row of flickering flames licking up out of the bar in the lone king phase; every
     * other slot gets a taller, darker flame behind it.
     */
    private static void fireBand(HudPainter paint, int left, int edge, int barTop, float seconds) {
        int index = 0;
        // Slots every 3.5 px from 2 px in, stopping at least 1 px before the fill edge; index
        // counts slots so each gets a stable hash seed and thus its own rate and height.
        for (float x = left + 2.0F; x < edge - 1.0F; x += 3.5F, index++) {
            float seed = hash(index * 7 + 3);
            float lick = 0.5F + 0.5F * Mth.m_14031_(
                    seconds * (5.0F + seed * 4.0F) + seed * 20.0F);
            // Height ranges 2.5 to 8 px, from the slot seed plus the lick cycle.
            float height = 2.5F + seed * 2.5F + lick * 3.0F;
            float sway = 0.6F * Mth.m_14031_(seconds * 4.0F + seed * 10.0F);
            // Even slots get a taller back flame, drawn first so the front flame paints over it.
            if ((index & 1) == 0) {
                flame(paint, x + 1.7F, barTop + 2.0F, 4.6F, height * 1.25F, sway,
                        0xB8381A, EMBER, 0.75F);
            }
            flame(paint, x, barTop + 2.0F, 4.2F, height, sway, EMBER, FLAME, 0.85F);
        }
    }

    /**
     * Below the flame line the metal itself is liquid: gradient tiles with wandering
     * brightness, and one broad crest that travels along the bar on its own schedule.
     */
    private static void molten(HudPainter glow, int left, int edge, int barTop, int barBottom,
                               float seconds, boolean lone) {
        float strength = lone ? 0.20F : 0.13F;
        // 4 px tiles whose horizontal gradient runs between the brightness at both ends, so
        // brightness is continuous across tile borders; the last tile is cut at the fill edge.
        for (float x = left; x < edge; x += 4.0F) {
            float next = Math.min((float) edge, x + 4.0F);
            glow.rectH(x, barTop + 2, next, barBottom - 2, FLAME,
                    current(x, seconds) * strength, FLAME, current(next, seconds) * strength);
        }

        // A broad sheen sweeping along the bar at regular intervals.
        float sweep = (seconds * 0.22F) % 1.6F - 0.3F;
        float sheenX = left + sweep * (edge - left);
        float sheenLeft = Math.max(left, sheenX - 20.0F);
        float sheenRight = Math.min(edge, sheenX + 20.0F);
        // Skipped while the 40 px crest lies fully outside the filled part.
        if (sheenRight > sheenLeft) {
            float mid = Mth.m_14036_(sheenX, sheenLeft, sheenRight);
            // Two mirrored gradients peak at 0.18 alpha at the crest centre and fade to zero 20 px
            // either side.
            glow.rectH(sheenLeft, barTop, mid, barBottom, FLAME, 0.0F, FLAME, 0.18F);
            glow.rectH(mid, barTop, sheenRight, barBottom, FLAME, 0.18F, FLAME, 0.0F);
        }
    }

    /** The product of two sine waves, mapped to 0..1 and squared. */
    private static float current(float x, float seconds) {
        float wave = 0.5F + 0.5F * Mth.m_14031_(x * 0.11F - seconds * 2.4F)
                * Mth.m_14031_(x * 0.037F + seconds * 0.9F);
        return wave * wave;
    }

    /** Grey motes rising from the trailing edge while the chip bleeds out. */
    private static void ash(HudPainter glow, int from, int to, int barTop, float seconds) {
        // Roughly one mote per 4 px of gap, with the count passed through Mth.m_14045_ with 2 and
        // 10.
        int count = Mth.m_14045_((to - from) / 4, 2, 10);
        for (int index = 0; index < count; index++) {
            float cycle = seconds * 0.9F + hash(index * 19 + 5);
            // The fractional part is the mote's progress; the integer part counts loops, so each
            // loop hashes a new x and the mote reappears somewhere else.
            float life = cycle - Mth.m_14143_(cycle);
            int generation = Mth.m_14143_(cycle);
            float x = from + hash(index * 23 + generation * 7) * (to - from) + life * 3.0F;
            // Each mote drifts 3 px right and rises 7 px per loop while its alpha falls from 0.35
            // to zero.
            float y = barTop + 2.0F - life * 7.0F;
            glow.rect(x, y, x + 0.8F, y + 0.8F, 0xC9B9A0, (1.0F - life) * 0.35F);
        }
    }

    /**
     * One column per army: a brazier that burns in the army's colour while its champion
     * lives and holds only a few cold embers otherwise, the champion's remaining health
     * as a band, and a strike through the name once the champion has fallen.
     */
    private static void drawBeacons(HudPainter paint, Font font, View view, int left, int width, int top, float seconds) {
        int column = (width - 16) / 3;
        for (int index = 0; index < ARMIES.length; index++) {
            OldKingdomLegionKind kind = ARMIES[index];
            int x = left + index * (column + 8);
            boolean champion = (view.championMask() & kind.bit()) != 0;

            // Brazier: iron bowl, post, and either a flame in the army's colour or, when
            // spent, a few dim embers.
            float cx = x + 4.5F;
            float bowl = top + 8.0F;
            paint.polygon(
                    new float[]{cx - 4.5F, cx + 4.5F, cx + 2.5F, cx - 2.5F},
                    new float[]{bowl, bowl, bowl + 3.0F, bowl + 3.0F}, 4,
                    champion ? IRON_LIGHT : 0x1E1817, 1.0F);
            paint.rect(cx - 4.5F, bowl, cx + 4.5F, bowl + 1.0F, champion ? TRIM : TRIM_DARK, 0.9F);
            paint.rect(cx - 0.5F, bowl + 3.0F, cx + 0.5F, bowl + 5.0F, TRIM_DARK, 0.9F);
            if (champion) {
                float flicker = 0.85F + 0.15F * Mth.m_14031_(seconds * 10.0F + index * 1.7F);
                flame(paint, cx, bowl, 5.0F, 7.0F * flicker,
                        0.6F * Mth.m_14031_(seconds * 7.0F + index),
                        kind.color(), HudPainter.blend(kind.color(), 0xFFFFFF, 0.6F), 1.0F);
            } else {
                paint.disc(cx - 1.5F, bowl - 0.4F, 0.6F, EMBER, 0.5F);
                paint.disc(cx + 1.2F, bowl - 0.3F, 0.5F, EMBER, 0.35F);
            }

            // Champion health band, in the army's colour.
            int barLeft = x + 13;
            int barRight = x + column;
            paint.rect(barLeft, top + 12, barRight, top + 14, 0x2A2020, 0.85F);
            if (champion) {
                // Champion health is read as a share of 1000, so the band is full at 1000 or more.
                // Example: 650 fills 65% of the band.
                float share = Mth.m_14036_(view.championHealth()[index] / 1000.0F, 0.0F, 1.0F);
                int end = barLeft + Math.round((barRight - barLeft) * share);
                paint.rect(barLeft, top + 12, end, top + 14, kind.color(), 1.0F);
                paint.rect(barLeft, top + 12, end, top + 12.6F,
                        HudPainter.blend(kind.color(), 0xFFFFFF, 0.4F), 0.8F);
            } else {
                // Draws a line through the name at top + 5; drawBoss prints the name at beaconTop
                // + 1, so the line crosses the text.
                paint.rect(barLeft - 1, top + 5, barLeft + font.m_92895_(armyName(kind)) + 1, top + 6,
                        MUTED, 0.55F);
            }
        }
    }

    private static void beaconLight(HudPainter glow, View view, int left, int width, int top, float seconds) {
        int column = (width - 16) / 3;
        for (int index = 0; index < ARMIES.length; index++) {
            OldKingdomLegionKind kind = ARMIES[index];
            // Fallen champions get no glow or sparks, matching their cold braziers.
            if ((view.championMask() & kind.bit()) == 0) {
                continue;
            }
            float cx = left + index * (column + 8) + 4.5F;
            glow.glow(cx, top + 5.0F, 6.0F, 6.0F, kind.color(), 0.30F, 0.0F);
            // Seeds 300, 317 and 334 keep each beacon's sparks distinct from the bar and tower
            // sparks.
            embers(glow, cx - 1.5F, cx + 1.5F, top + 3.0F, 3, 3,
                    seconds, 8.0F, 300 + index * 17, 0.75F);
        }
    }

    /**
     * The phase name on the left, the boss's damage reduction on the right, and the
     * soldier count before it when there is room.
     */
    private static void drawInfo(GuiGraphics graphics, Font font, View view, int left, int right, int top) {
        Component phase = Component.m_237115_("hud.fantasyweapons.new_king.phase." + phaseKey(view.phase()));
        graphics.m_280614_(font, phase, left, top, phaseColor(view.phase()), true);

        // The reduction is shown as a whole percent, right-aligned to the bar edge.
        Component reduction = Component.m_237110_("hud.fantasyweapons.new_king.reduction",
                value(Math.round(reduction(view) * 100.0F) + "%"));
        int x = right - font.m_92852_(reduction);
        graphics.m_280614_(font, reduction, x, top, MUTED, true);

        if (view.soldiers() > 0) {
            Component host = Component.m_237110_("hud.fantasyweapons.new_king.host",
                    value(Integer.toString(view.soldiers())));
            // The soldier count goes 12 px left of the reduction and is dropped when it would come
            // within 8 px of the phase text.
            int hostLeft = x - 12 - font.m_92852_(host);
            if (hostLeft >= left + font.m_92852_(phase) + 8) {
                graphics.m_280614_(font, host, hostLeft, top, MUTED, true);
            }
        }
    }

    /**
     * The banner under the boss bar: an arriving reinforcement army takes precedence
     * over any attack warning.
     */
    private static void drawWarning(GuiGraphics graphics, Font font, View view, int screenWidth, int top, float seconds) {
        int accent = ALARM;
        Component text;
        // A non-negative reinforcement kind takes precedence: the banner names that army and uses
        // its colour instead of ALARM.
        if (view.reinforcementKind() >= 0) {
            OldKingdomLegionKind kind = OldKingdomLegionKind.byIndex(view.reinforcementKind());
            accent = kind.color();
            text = Component.m_237110_("hud.fantasyweapons.new_king.reinforcement",
                    Component.m_237115_("hud.fantasyweapons.new_king.army." + kind.m_7912_()));
        } else {
            // Warning codes 1 to 4 select a message; any other code, including 0, returns without
            // drawing a banner.
            String key = switch (view.warning()) {
                case 1 -> "war_stomp";
                case 2 -> "royal_meteor";
                case 3 -> "meteor";
                case 4 -> "iron_cavalry";
                default -> null;
            };
            if (key == null) {
                return;
            }
            text = Component.m_237115_("hud.fantasyweapons.new_king.warning." + key);
        }

        int centre = screenWidth / 2;
        int textWidth = font.m_92852_(text);
        float half = textWidth / 2.0F;
        // The pulse keeps the side dashes and diamonds between 0.65 and 1.0 alpha.
        float pulse = 0.65F + 0.35F * (0.5F + 0.5F * Mth.m_14031_(seconds * 7.0F));

        float mid = top + 4.0F;
        HudPainter paint = HudPainter.begin(graphics, false);
        // The backdrop reaches 34 px past the text on each side and fades over 22 px.
        backdrop(paint, centre - half - 34.0F, top - 2, centre + half + 34.0F, top + 10, 22.0F, 0.6F);
        // Dashes fading outward from the text.
        paint.line(centre - half - 6.0F, mid, centre - half - 40.0F, mid, 1.0F, accent, pulse, accent, 0.0F);
        paint.line(centre + half + 6.0F, mid, centre + half + 40.0F, mid, 1.0F, accent, pulse, accent, 0.0F);
        paint.diamond(centre - half - 4.0F, mid, 1.8F, accent, pulse);
        paint.diamond(centre + half + 4.0F, mid, 1.8F, accent, pulse);
        paint.end();

        graphics.m_280614_(font, text, centre - textWidth / 2, top, 0xFFE2B0, true);
    }

    /** Widest line in the ally column, for working out whether the timer fits beside it. */
    private static int allyWidth(Font font, View view) {
        // Label, a 7 px gap and 7 px per pip, the same spacing drawAllies uses to place the pips.
        int width = font.m_92852_(Component.m_237115_("hud.fantasyweapons.new_king.revives.short"))
                + 7 + REVIVES * 7;
        if (view.expeditionTicks() < 0) {
            return width;
        }
        // The expedition lines are drawn 11 px in, beside the flag, so 11 is added to their width.
        return Math.max(width, Math.max(
                font.m_92852_(expeditionForce(view)), font.m_92852_(expeditionStatus(view))) + 11);
    }

    private static Component expeditionForce(View view) {
        return Component.m_237110_("hud.fantasyweapons.new_king.expedition.count",
                value(Integer.toString(view.expeditionCount())));
    }

    private static boolean expeditionIncoming(View view) {
        // Imminent means not yet arrived and at most 6 seconds remaining.
        return !view.expeditionArrived() && expeditionSeconds(view) <= 6;
    }

    private static int expeditionSeconds(View view) {
        // Rounds ticks up to whole seconds: 21 ticks gives 2, 20 gives 1, and values at or below 0
        // give 0.
        return Math.max(0, (view.expeditionTicks() + 19) / 20);
    }

    private static Component expeditionStatus(View view) {
        var wait = value(Component.m_237110_("hud.fantasyweapons.new_king.seconds",
                expeditionSeconds(view)).getString());
        // The order of checks decides the text: imminent wins, then the countdown before arrival,
        // then after arrival the countdown with kills still needed, floored at 0 (13 kills shows
        // 7).
        if (expeditionIncoming(view)) {
            return Component.m_237115_("hud.fantasyweapons.new_king.expedition.imminent");
        }
        if (!view.expeditionArrived()) {
            return Component.m_237110_("hud.fantasyweapons.new_king.expedition.solo_phase", wait);
        }
        return Component.m_237110_("hud.fantasyweapons.new_king.expedition.status",
                wait, value(Integer.toString(Math.max(0, EXPEDITION_KILLS - view.expeditionKills()))));
    }

    /**
     * The survival half of the encounter, top-left: pips for the revives left and, while
     * an expedition is pending or present, a flag with the ally count, the countdown and
     * the kills still needed below it.
     */
    private static void drawAllies(GuiGraphics graphics, Font font, View view, int left, int top, float seconds) {
        // The revive count is passed through Mth.m_14045_ with 0 and REVIVES before use as the
        // number of lit pips.
        int lives = Mth.m_14045_(view.revives(), 0, REVIVES);
        Component label = Component.m_237115_("hud.fantasyweapons.new_king.revives.short");
        int pipLeft = left + font.m_92852_(label) + 7;

        boolean expedition = view.expeditionTicks() >= 0;
        boolean incoming = expedition && expeditionIncoming(view);
        // Must equal the column bottom render stores in columnBottom.
        int bottom = expedition ? top + 34 : top + 9;
        // With two or fewer lives, the lit pips breathe between 0.7 and 1.0 alpha.
        float breathe = lives <= 2 ? 0.7F + 0.3F * (0.5F + 0.5F * Mth.m_14031_(seconds * 4.5F)) : 1.0F;

        HudPainter paint = HudPainter.begin(graphics, false);
        // The backdrop runs from the screen's left edge to 34 px past the widest line, fading only
        // over those last 34 px.
        backdropLeft(paint, 0.0F, top - 3, left + allyWidth(font, view) + 34, bottom + 2, 0.58F);
        for (int index = 0; index < REVIVES; index++) {
            float x = pipLeft + index * 7 + 2.0F;
            float y = top + 4.0F;
            // Pips below the life count are lit diamonds with a flame core; the rest are small
            // dark diamonds.
            if (index < lives) {
                paint.diamond(x, y, 2.3F, 3.8F, 0.0, EMBER, breathe);
                paint.diamond(x, y + 0.8F, 1.0F, 2.0F, 0.0, FLAME, breathe);
            } else {
                paint.diamond(x, y, 1.6F, 3.0F, 0.0, 0x3A302C, 0.9F);
            }
        }

        if (expedition) {
            // Flag: a pole and a pennant that flashes while the expedition is about to arrive.
            int flagTop = top + 13;
            // While the expedition is imminent, the pennant toggles to white every quarter second.
            int cloth = incoming && (int) (seconds * 4.0F) % 2 == 0 ? 0xFFFFFF : 0xE6E1D4;
            paint.rect(left, flagTop, left + 1, flagTop + 9, 0x8A7F72, 1.0F);
            paint.rect(left + 1, flagTop, left + 7, flagTop + 5, cloth, 1.0F);
            paint.rect(left + 1, flagTop + 5, left + 5, flagTop + 6, cloth, 1.0F);
        }
        paint.end();

        // The label turns red once no revives remain.
        graphics.m_280614_(font, label, left, top, lives > 0 ? MUTED : 0xF06A55, true);
        if (expedition) {
            graphics.m_280614_(font, expeditionForce(view), left + 11, top + 13, IVORY, true);
            graphics.m_280614_(font, expeditionStatus(view), left + 11, top + 25,
                    incoming ? 0xFFD878 : MUTED, true);
        }
    }

    /**
     * One flame polygon: a tapering tongue whose tip leans by {@code sway}, with a
     * brighter core inside the same silhouette.
     */
    private static void flame(HudPainter paint, float cx, float base, float width, float height,
                              float sway, int outer, int core, float alpha) {
        // Five points: a tip shifted by sway, shoulders at 40% of the height and half the width,
        // and a base 60% of the width.
        float[] xs = {cx + sway, cx + width * 0.5F, cx + width * 0.3F, cx - width * 0.3F, cx - width * 0.5F};
        float[] ys = {base - height, base - height * 0.4F, base, base, base - height * 0.4F};
        paint.polygon(xs, ys, 5, outer, alpha);
        float[] innerX = new float[5];
        float[] innerY = new float[5];
        for (int i = 0; i < 5; i++) {
            // The core scales each point's offset to half horizontally and 60% vertically about
            // the same base, so it fits inside the outer tongue.
            innerX[i] = cx + (xs[i] - cx) * 0.5F;
            innerY[i] = base - (base - ys[i]) * 0.6F;
        }
        paint.polygon(innerX, innerY, 5, core, alpha);
    }

    /**
     * Rising sparks: each one's position is a pure function of time, its index and the
     * seed, so no per-particle state is kept.
     */
    private static void embers(HudPainter glow, float from, float to, float y, int count, int fullSpan,
                               float seconds, float rise, int seed, float scale) {
        float span = to - from;
        if (span <= 0.0F) {
            return;
        }
        // The spark count scales with span / fullSpan but never drops below min(count, 2).
        // Example: 36 sparks over half the full width shows 18.
        int shown = Math.max(Math.min(count, 2), Math.round(count * Math.min(1.0F, span / fullSpan)));
        for (int index = 0; index < shown; index++) {
            // Each spark loops at 0.35 to 0.75 cycles per second, with a hashed phase offset.
            float rate = 0.35F + hash(index * 13 + seed) * 0.4F;
            float cycle = seconds * rate + hash(index * 7 + seed);
            float life = cycle - Mth.m_14143_(cycle);
            int generation = Mth.m_14143_(cycle);

            // The rise height and x position are rehashed with the loop count, so a spark starts
            // somewhere new on every loop.
            float lift = rise * (0.55F + hash(index * 29 + generation * 3 + seed) * 0.6F);
            float x = from + hash(index * 31 + generation * 17 + seed) * span
                    + life * (2.0F + hash(index + generation + seed) * 4.0F)
                    + Mth.m_14031_(life * 5.0F + index) * 1.2F;
            float py = y - life * lift;

            float size = (0.85F - life * 0.55F) * scale;
            // Colour fades from flame to ember over the first 35% of life, then toward deep red.
            int colour = life < 0.35F
                    ? HudPainter.blend(FLAME, EMBER, life / 0.35F)
                    : HudPainter.blend(EMBER, 0xB0281A, (life - 0.35F) / 0.65F);
            // Alpha ramps up over the first eighth of life and then falls to zero; it peaks at
            // about 0.875 when life is 0.125.
            float alpha = Math.min(1.0F, life * 8.0F) * (1.0F - life);
            glow.glow(x, py, size * 3.2F, size * 3.2F, colour, alpha * 0.4F, 0.0F);
            glow.rect(x - size * 0.5F, py - size * 0.5F, x + size * 0.5F, py + size * 0.5F, colour, alpha);
        }
    }

    /** Small deterministic integer hash mapped to 0..1. */
    private static float hash(int seed) {
        // Multiply-xor mixing with int overflow wrapping; the low 16 bits divided by 65535 give a
        // value from 0 to 1 inclusive.
        int h = seed * 0x27D4EB2D;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h & 0xFFFF) / 65535.0F;
    }

    /** Dark ribbon with faded ends behind a panel. */
    private static void backdrop(HudPainter paint, float left, float top, float right, float bottom,
                                 float fade, float alpha) {
        // Three ribbons: a fade-in, a solid middle and a fade-out, each fade being fade px wide.
        paint.ribbon(left, top, left + fade, bottom, 5.0F, INK, 0.0F, alpha);
        paint.ribbon(left + fade, top, right - fade, bottom, 5.0F, INK, alpha, alpha);
        paint.ribbon(right - fade, top, right, bottom, 5.0F, INK, alpha, 0.0F);
    }

    /** Dark ribbon that stays solid up to the left edge and fades out only on the right. */
    private static void backdropLeft(HudPainter paint, float left, float top, float right, float bottom,
                                     float alpha) {
        // Solid up to 34 px before the right end, then fading out over those 34 px.
        float solid = right - 34.0F;
        paint.ribbon(left, top, solid, bottom, 5.0F, INK, alpha, alpha);
        paint.ribbon(solid, top, right, bottom, 5.0F, INK, alpha, 0.0F);
    }

    private static MutableComponent value(String text) {
        return Component.m_237113_(text).m_130938_(style -> style.m_178520_(IVORY));
    }

    private static String armyName(OldKingdomLegionKind kind) {
        // Resolved to a String because drawBoss prints it and drawBeacons measures its width for
        // the strike line.
        return Component.m_237115_("hud.fantasyweapons.new_king.army." + kind.m_7912_()).getString();
    }

    /** Damage reduction from conquest layers (capped at 40%) combined with 20% per living champion. */
    private static float reduction(View view) {
        // Example: 10 conquest layers and two living champions give chest = 0.20 and 1 - 0.8 ×
        // 0.64 = 0.488, shown as 49%. The chest term reaches its 0.40 cap at 30 layers.
        int champions = Integer.bitCount(view.championMask());
        float chest = Math.min(0.40F, 0.10F + view.conquest() * 0.01F);
        return 1.0F - (1.0F - chest) * (float) Math.pow(0.8, champions);
    }

    private static int phaseColor(NewKingEncounterPhase phase) {
        // Gold for the opening phases, orange while the throne is unsteady, red for the lone king;
        // other phases use the muted tone.
        return switch (phase) {
            case THREE_ARMIES, INTRO -> GOLD;
            case THRONE_UNSTEADY -> 0xF08A4B;
            case LONE_KING, LONE_KING_TRANSITION -> 0xF06A55;
            default -> MUTED;
        };
    }

    private static String phaseKey(NewKingEncounterPhase phase) {
        // Maps each phase to the suffix of its translation key; drawInfo appends it to the phase
        // key prefix.
        return switch (phase) {
            case THREE_ARMIES -> "three_armies";
            case INTRO -> "intro";
            case THRONE_UNSTEADY -> "throne_unsteady";
            case LONE_KING_TRANSITION -> "lone_transition";
            case LONE_KING -> "lone_king";
            case VICTORY -> "victory";
            case RESETTING -> "resetting";
        };
    }
}
