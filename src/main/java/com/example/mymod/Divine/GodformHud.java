/*
 * Draws extra HUD decoration over the health and food bars while GodformHandler reports the player
 * as godified. Each frame Forge calls markHearts and markFood just before the vanilla health and
 * food overlays, and they store the bar positions and heart layout in static fields tagged with a
 * frame counter. render is registered after the air overlay and runs only when the health data
 * carries the current frame. It then paints a periodic sheen over filled hearts, a shrinking cross
 * on a newly healed heart, rising gold specks and two mirrored sigils, all with the same tick
 * clock.
 */
package com.example.mymod.Divine;

import com.example.mymod.baoshi.BaoshiSyncPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 神形状态下的 HUD 装饰：
 *
 * <ul>
 * <li>血量条：定期扫过的光泽、回血时的十字闪光、向上飘散的金色光点；</li>
 * <li>血量条左侧与饱食度条右侧各一枚按阶位变化的徽记（左右镜像）。</li>
 * </ul>
 *
 * markHearts / markFood 在原版血量条、饱食度条之前记录其位置，render 在呼吸条之后统一绘制。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
    bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GodformHud {

    // 心形像素（9 行，每行为若干列区间）
    private static final int[][][] HEART = {
        new int[0][],
        {{2, 3}, {5, 6}},
        {{1, 7}},
        {{1, 7}},
        {{1, 7}},
        {{2, 6}},
        {{3, 5}},
        {{4, 4}},
        new int[0][],
    };

    /** 徽记外环（11×11） */
    private static final String[] RING = {
        "...#####...",
        "..#.....#..",
        ".#.......#.",
        "#.........#",
        "#.........#",
        "#.........#",
        "#.........#",
        "#.........#",
        ".#.......#.",
        "..#.....#..",
        "...#####...",
    };

    // 四阶各自的徽记图案（7×7）
    private static final String[][] SIGILS = {
        {
            ".......",
            "..###..",
            ".#...#.",
            "#..#..#",
            ".#...#.",
            "..###..",
            ".......",
        }, {
            "#..#..#",
            ".#.#.#.",
            "..###..",
            "#######",
            "..###..",
            ".#.#.#.",
            "#..#..#",
        }, {
            "...#...",
            "..#.#..",
            ".#.#.#.",
            "#.###.#",
            ".#.#.#.",
            "..#.#..",
            "...#...",
        }, {
            "##...##",
            "###.###",
            ".#.#.#.",
            "...#...",
            "...#...",
            "...#...",
            ".#####.",
        },
    };

    /**
     * Built once when the class loads; only the sheen pass draws with it, through the fill call
     * that takes a RenderType, while every other pixel goes through pixel().
     */
    private static final RenderType ADD = Types.add();

    private GodformHud() {}

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent e) {
        // The two markers are registered below their vanilla overlays, so the positions are read
        // before those bars draw; render comes after the air overlay, so it paints on top of all
        // three bars.
        e.registerBelow(VanillaGuiOverlay.PLAYER_HEALTH.id(), "godform_regalia_hearts", GodformHud::markHearts);
        e.registerBelow(VanillaGuiOverlay.FOOD_LEVEL.id(), "godform_regalia_food", GodformHud::markFood);
        e.registerAbove(VanillaGuiOverlay.AIR_LEVEL.id(), "godform_regalia", GodformHud::render);
    }

    /** 记录血量条/饱食度条在哪一帧被记下位置，render 只在同一帧内使用这些坐标。 */
    private static int frame, healthFrame = -1, foodFrame = -1;
    /** 预览：强制的阶位（1—4），0 表示未用。 */
    static int previewPath;

    /**
     * Shared gate for all three callbacks: it needs a player, f_92062_ false, survival elements
     * enabled, m_91288_ returning that same player, godform active and no active BaoshiSyncPacket
     * state for the player's UUID; any failed check hides all decoration.
     */
    private static boolean shown(ForgeGui gui) {
        var mc = Minecraft.m_91087_();
        var p = mc.f_91074_;
        return p != null && !mc.f_91066_.f_92062_
            && gui.shouldDrawSurvivalElements()
            && mc.m_91288_() == p
            && GodformHandler.isGodified(p)
            // BaoshiSyncPacket 在客户端激活时不显示
            && !BaoshiSyncPacket.clientActive(p.m_20148_());
    }

    /**
     * Layout snapshot written by markHearts and markFood and read by render; it is only meaningful
     * while healthFrame or foodFrame equals frame.
     */
    private static int healthLeft, healthTop, rowHeight, hearts, healthTicks, foodTop;

    /** 上一帧血量，用于检测回血。 */
    private static float lastHealth = -1;
    /**
     * healedAt starts far in the past, so healAge stays well above 12 and the flash stays off
     * until a real heal is seen; healedHeart is the heart index the flash lands on.
     */
    private static int healedAt = -1000, healedHeart;

    /**
     * maxHealth is the attribute value but never less than current health, rows counts ten-heart
     * rows of max plus absorption, and rowHeight loses one pixel per extra row, with a floor of 3.
     * Example: max 40 and absorption 0 give rows 2, rowHeight 10 and hearts 20. frame is bumped
     * before the shown() check, so a hidden frame still invalidates older positions.
     */
    private static void markHearts(ForgeGui gui, GuiGraphics g, float pt, int w, int h) {
        frame++;
        if (!shown(gui)) return;
        var p = Minecraft.m_91087_().f_91074_;
        var maxHealth = (float) p.m_21133_(Attributes.f_22276_);
        maxHealth = Math.max(maxHealth, Mth.m_14167_(p.m_21223_()));
        int absorb = Mth.m_14167_(p.m_6103_());
        int rows = Mth.m_14167_((maxHealth + absorb) / 2f / 10);
        rowHeight = Math.max(10 - (rows - 2), 3);
        // The bar starts 91 pixels left of the screen centre; the left seal is placed relative to
        // this.
        healthLeft = w / 2 - 91;
        healthTop = h - gui.leftHeight;
        hearts = Mth.m_14165_(maxHealth / 2.0) + Mth.m_14165_(absorb / 2.0);
        // Gui tick count that render uses as its clock for the sweep, the jitter seed and the
        // flash timing.
        healthTicks = gui.m_93079_();
        healthFrame = frame;
    }

    /**
     * Only the food row's top is stored; render derives the x from w / 2 + 91. This method does
     * not bump frame, so it must run after markHearts in the same frame for foodFrame to match.
     */
    private static void markFood(ForgeGui gui, GuiGraphics g, float pt, int w, int h) {
        if (!shown(gui)) return;
        foodTop = h - gui.rightHeight;
        foodFrame = frame;
    }

    // 各阶的主光色
    private static final int[] LIGHT = {0xD8C8FF, 0xFFE6A0, 0xF4F1EA, 0xD6EE9C};
    private static final int GOLD = 0xE6BC5C;
    private static final int GOLD_DARK = 0x6A4614;
    private static final int INK = 0x24160A;
    /**
     * GodformHudPreview polls the same 120-tick period to time its captures, so changing these
     * values shifts which frames it records.
     */
    private static final int SWEEP_PERIOD = 120;
    private static final int SWEEP_TICKS = 26;

    private static void render(ForgeGui gui, GuiGraphics g, float pt, int w, int h) {
        // Returns unless markHearts saw the HUD visible in this same frame, so coordinates from an
        // earlier frame are never reused.
        if (healthFrame != frame || !shown(gui)) return;
        var p = Minecraft.m_91087_().f_91074_;
        // Missing player data falls back to path 2, and a positive previewPath overrides the
        // synced value; the clamp keeps any out-of-range number inside the four-entry tables.
        int synced = PlayerDataAccess.get(p).map(PlayerData::getApotheosisPath).orElse(2);
        int pathRaw = previewPath > 0
            ? previewPath
            : synced;
        int pathIdx = Mth.m_14045_(pathRaw, 1, 4) - 1;
        int gold = LIGHT[pathIdx];
        int warm = mix(0xFFA424, gold, 0.20f);  // 光泽色

        // t is the interpolated clock for smooth motion (specks, seal rotation and pulse); the
        // integer healthTicks drives the sweep window, jitter and flash age.
        float t = healthTicks + pt;
        int health = Mth.m_14167_(p.m_21223_());
        int absorb = Mth.m_14167_(p.m_6103_());

        // ---- 回血检测：血量比上一帧高出约半颗心时记录 ----
        if (lastHealth >= 0 && p.m_21223_() > lastHealth + 0.49f) {
            healedAt = healthTicks;
            healedHeart = Math.max(0, Mth.m_14165_(p.m_21223_() / 2.0) - 1);
        }
        lastHealth = p.m_21223_();

        // ---- 每颗心的纵坐标，与原版的低血抖动和再生跳动保持一致 ----
        int shown = hearts;
        // Each heart's screen y; the sweep and the flash read these values so that they follow the
        // jittering and bouncing hearts.
        int[] hy = new int[shown];
        // The tick seed makes the jitter fixed within one tick and new on the next; the descending
        // loop with one draw per heart decides which value each heart gets.
        var rand = RandomSource.m_216335_(healthTicks * 312871);
        int lia = Mth.m_14165_(p.m_21133_(Attributes.f_22276_) / 2);  // 基础心数
        float maxAll = Math.max((float) p.m_21133_(Attributes.f_22276_), health);  // regen 原版分母含 current
        // Picks one heart index per tick to bounce while f_19605_ is active, cycling over max
        // health (at least current health) plus 5; -1 matches no heart, and absorption hearts
        // never bounce.
        int regenTick = p.m_21023_(MobEffects.f_19605_) ? healthTicks % Mth.m_14167_(maxAll + 5) : -1;
        for (int index = shown - 1; index >= 0; index--) {
            // Hearts 10 to 19 sit one rowHeight higher, 20 to 29 two rows higher, and so on.
            int y = healthTop - (index / 10) * rowHeight;
            // 低血抖振：与原版同行的轻微抖振
            if (health + absorb <= 4) y += rand.m_188503_(2);
            // 回复弹跳：与原版同行的轻微震荡
            if (index < lia && index == regenTick) y -= 2;
            hy[index] = y;
        }

        // ---- 光泽扫过：每 SWEEP_PERIOD tick 一次，持续 SWEEP_TICKS tick ----
        float cycle = (healthTicks % SWEEP_PERIOD) + pt, sweep = SWEEP_TICKS;
        if (cycle < sweep) {
            float ink = 0.75f;
            float lo = -6f, hi = 86f;
            // Example: at cycle 13 the threshold is -6 + 0.5 × 92 = 40, the left edge of the sixth
            // heart; the range from -6 to 86 lets the band enter and leave past the 80-pixel row.
            float threshold = lo + (cycle / sweep) * (hi - lo);
            for (int heart = 0; heart < shown; heart++) {
                // Hearts past the base count are filled from absorb and the others from health;
                // halves 1 marks a half heart, whose columns above 4 get no sheen. Example: health
                // 5 gives hearts 0 and 1 full, heart 2 half, and heart 3 skipped.
                boolean absorbHeart = heart >= lia;
                int halves = absorbHeart
                    ? Math.min(2, absorb - (heart - lia) * 2)
                    : Math.min(2, health - heart * 2);
                if (halves <= 0) continue;
                int hx = healthLeft + (heart % 10) * 8;
                for (int row = 0; row < 9; row++)
                    for (var span : HEART[row])
                        for (int col = span[0]; col <= span[1]; col++) {
                            if (halves == 1 && col > 4) continue;
                            // Each row up adds 0.6, so the top row sits 4.8 further along than the
                            // bottom and the band lies slanted.
                            float pos = (heart % 10) * 8 + col + (8 - row) * 0.6f;
                            // Gaussian falloff of width 2.6; with a peak of 0.75, the 0.03 cutoff
                            // drops pixels more than about 4.7 columns from the threshold.
                            float heat = ink * (float) Math.exp(-Math.pow((pos - threshold) / 2.6, 2));
                            if (heat < 0.03f) continue;
                            g.m_285944_(ADD, hx + col, hy[heart] + row, hx + col + 1, hy[heart] + row + 1, argb(warm, heat));
                        }
            }
        }

        // ---- 回血闪光：刚回复的那颗心上的十字星，随时间收缩淡出 ----
        float healAge = (healthTicks - healedAt) + pt;
        // The healedHeart < shown check keeps the hy lookup in range when the heart count shrank
        // after the heal.
        if (healAge < 12 && healedHeart < shown) {
            float k = 1 - healAge / 12;  // 1→0
            // The +4 offset targets the centre pixel of the 9-pixel heart cell.
            int cx = healthLeft + (healedHeart % 10) * 8 + 4, cy = hy[healedHeart] + 4;
            // Example: at age 6, k is 0.5 and reach is 3; arm alpha is k × (1 − |d| / 4), so 0.375
            // next to the centre and 0.125 at the tips.
            int reach = Math.round(1 + (4) * k);  // 从 5 收至 1
            for (int d = -reach; d <= reach; d++) {
                float a = k * (1 - Math.abs(d) / (reach + 1f));
                pixel(g, cx + d, cy, 0xFFF6DC, a);
                // Skipping d = 0 stops the two arms from drawing the centre twice; the centre is
                // drawn once afterwards in white.
                if (d != 0) pixel(g, cx, cy + d, 0xFFF6DC, a);
            }
            pixel(g, cx, cy, 0xFFFFFF, k);
        }

        // ---- 从最上一行心上方升起的金色光点 ----
        int across = Math.min(shown, 10) * 8;
        // Each of the four specks lives 46 ticks, offset 17 ticks from the previous one; born
        // counts completed lives and reseeds the hash, so each new life starts at a new x within
        // the top row's width.
        for (int shard = 0; shard < 4; shard++) {
            float lifeRaw = (t + shard * 17) / 46f;
            int born = (int) Math.floor(lifeRaw);
            float life = lifeRaw - born;
            int sx = healthLeft + 1 + (int) (hash(born * 7 + shard * 131) * Math.max(1, across - 2));
            // Over one life a speck rises 8 pixels, with a dimmer pixel trailing one below it.
            float drift = life * 8f;
            float fade = 0.75f * Mth.m_14031_(life * (float) Math.PI);
            // y of the top heart row, without per-heart bounce; example: 20 hearts give two rows,
            // so sy = healthTop − rowHeight.
            int sy = healthTop - (Math.max(1, Mth.m_14165_(shown / 10f)) - 1) * rowHeight;
            pixel(g, sx, Math.round(sy + 1 - drift), mix(GOLD, gold, 0.5f), fade);
            pixel(g, sx, Math.round(sy + 2 - drift), GOLD, fade * 0.35f);
        }

        // ---- 血量条左侧与饱食度条右侧的徽记（镜像） ----
        seal(g, healthLeft - 14, healthTop - 1, pathIdx, gold, t, 0, +1);
        if (foodFrame == frame) seal(g, w / 2 + 91 + 3, foodTop - 1, pathIdx, gold, t, (float) Math.PI, -1);
    }

    /**
     * 徽记：金色外环带一个绕环转动的高光，环内为深色底，中间为阶位图案；
     * 朝 mirror 方向（+1 向右、-1 向左）延伸三个渐隐光点。
     */
    private static void seal(GuiGraphics g, int x, int y, int pathIdx, int gold, float t, float rim, int mirror) {
        // The highlight point circles the ring centre (5, 5) at radius 5, advancing 0.045 radians
        // per tick of t.
        double ca = t * 0.045 + rim;
        double bx = 5 + Math.cos(ca) * 5, by = 5 + Math.sin(ca) * 5;
        for (int row = 0; row < 11; row++)
            for (int col = 0; col < 11; col++) {
                boolean ring = RING[row].charAt(col) == '#';
                double dx = col - 5, dy = row - 5;
                // A squared radius under 22 keeps the dark fill within the ring outline without
                // covering any ring pixel.
                boolean inside = dx * dx + dy * dy < 22 && !ring;  // 环内深色底
                if (ring) {
                    double dist = Math.hypot(col - bx, row - by);
                    // Ring pixels within 2.4 of the highlight blend toward a pale colour, fully at
                    // the point itself; rows above the middle use plain GOLD, and the rest are
                    // pulled 40% toward GOLD_DARK.
                    float b = (float) Math.max(0, 1 - dist / 2.4);
                    int c = mix(row < 5 ? GOLD : mix(GOLD, GOLD_DARK, 0.4f), 0xFFF8E6, b);
                    pixel(g, x + col, y + row, c, 1f);
                } else if (inside)
                    pixel(g, x + col, y + row, INK, 0.88f);
            }
        String[] map = SIGILS[pathIdx];
        float emblemPulse = 0.85f + 0.15f * Mth.m_14031_(t * 0.08f + rim);
        // The offset of 2 centres the 7×7 pattern inside the 11×11 ring.
        for (int row = 0; row < 7; row++)
            for (int col = 0; col < 7; col++)
                if (map[row].charAt(col) == '#') pixel(g, x + 2 + col, y + 2 + row, gold, emblemPulse);
        // 指向槽位的渐隐光点
        int tipX = mirror > 0 ? x + 11 : x - 1;
        pixel(g, tipX, y + 5, GOLD, 0.80f);
        pixel(g, tipX + mirror, y + 5, GOLD, 0.45f);
        pixel(g, tipX + mirror * 2, y + 5, GOLD, 0.20f);
    }

    private static int argb(int rgb, float a) {
        // Clamps alpha to 0–255 in the top byte and keeps only the colour's low 24 bits; example:
        // a of 0.5 rounds to 128.
        return Mth.m_14045_(Math.round(a * 255), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    private static void pixel(GuiGraphics g, int x, int y, int rgb, float a) {
        int alpha = Mth.m_14045_(Math.round(a * 255), 0, 255);
        // Fully transparent pixels are skipped instead of issuing a fill.
        if (alpha == 0) return;
        g.m_280509_(x, y, x + 1, y + 1, (alpha << 24) | (rgb & 0xFFFFFF));
    }

    /**
     * Per-channel linear blend from a (k = 0) to b (k = 1), with k clamped first; example:
     * mix(0x000000, 0x0000FF, 0.5) gives 0x000080, since 127.5 rounds to 128.
     */
    private static int mix(int a, int b, float k) {
        k = Mth.m_14036_(k, 0, 1);
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        int r = Math.round(ar + (br - ar) * k);
        int gc = Math.round(ag + (bg - ag) * k);
        int bc = Math.round(ab + (bb - ab) * k);
        return (r << 16) | (gc << 8) | bc;
    }

    /**
     * Integer scramble that returns a float in [0, 1) from the low 24 bits, so the same born and
     * shard values always give the same speck x.
     */
    private static float hash(int x) {
        x = x * 0x2C1B3C6D + 0x297A2D39;
        x ^= x >>> 13;
        x *= 0x5BD1E995;
        x ^= x >>> 15;
        return (x & 0xFFFFFF) / (float) 0x1000000;
    }

    /** 加法混合的 HUD 渲染类型。 */
    private static final class Types extends RenderType {
        private Types(String name, VertexFormat fmt, VertexFormat.Mode mode,
                      int size, boolean af, boolean tri, Runnable on, Runnable off) {
            super(name, fmt, mode, size, af, tri, on, off);
        }

        static RenderType add() {
            return m_173215_("godform_hud_add", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS,
                4096, false, false, RenderType.CompositeState.m_110628_()
                    .m_173292_(f_285573_)
                    .m_110685_(f_110136_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
        }
    }
}
