package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The duel's broadcaster.
 *
 * <p>Lines come from {@code arena/commentary.json} as translation keys, so they arrive in any
 * language there is a lang file for.
 *
 * <p>Captions queue: each is shown for as long as it takes to read, with a short pause between
 * them. A new moment removes queued lines of lower priority, and a LOW or NORMAL moment is dropped
 * when three lines are already waiting.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaCommentary {
    public static final int LOW = 0;
    public static final int NORMAL = 1;
    public static final int HIGH = 2;
    public static final int TOP = 3;

    private static final ResourceLocation SCRIPT =
            new ResourceLocation("fantasyweapons", "arena/commentary.json");

    /**
     * Filled once by script() and cached, even when empty. A missing or broken file is not
     * retried. Each moment maps to its variants, and each variant is a list of {speaker, key}
     * pairs.
     */
    private static Map<String, List<List<String[]>>> moments;

    private record Line(String speaker, String key, Map<String, String> tokens, int priority) {}

    /** Last variant index spoken, per moment — so the same variant is not picked twice in a row. */
    private static final Map<String, Integer> LAST = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static final Deque<Line> QUEUE = new ArrayDeque<>();
    private static Line current;
    private static String currentText = "";
    private static long shownAt;
    private static long shownUntil;
    private static long nextAt;

    private ArenaCommentary() {}

    private static Map<String, List<List<String[]>>> script() {
        if (moments != null) return moments;
        // Set before parsing, so a parse error keeps the moments read before it. Only the first
        // call loads anything.
        moments = new HashMap<>();
        try {
            Optional<Resource> resource =
                    Minecraft.m_91087_().m_91098_().m_213713_(SCRIPT);
            // With no resource the map stays empty, and every say() is silently dropped.
            if (resource.isEmpty()) return moments;
            try (Reader reader = resource.get().m_215508_()) {
                JsonObject all = JsonParser.parseReader(reader).getAsJsonObject()
                        .getAsJsonObject("moments");
                for (Map.Entry<String, JsonElement> entry : all.entrySet()) {
                    List<List<String[]>> variants = new ArrayList<>();
                    for (JsonElement variant : entry.getValue().getAsJsonArray()) {
                        List<String[]> lines = new ArrayList<>();
                        for (JsonElement line : variant.getAsJsonArray()) {
                            JsonArray pair = line.getAsJsonArray();
                            // Element 0 is the speaker and element 1 the translation key; further
                            // elements are ignored. A shorter or non-array line throws and is
                            // caught below, which abandons the moments not yet read.
                            lines.add(new String[] {pair.get(0).getAsString(), pair.get(1).getAsString()});
                        }
                        variants.add(lines);
                    }
                    moments.put(entry.getKey(), variants);
                }
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().warn("Ember arena commentary unreadable: {}", e.toString());
        }
        return moments;
    }

    /** Suffix tried first on every moment key; empty for none. */
    static String variant = "";

    static boolean has(String moment) {
        return script().containsKey(moment);
    }

    /**
     * Queue a moment. Unknown keys are simply not said — the script is content, and a rewording that
     * drops a line must not be able to break the duel.
     *
     * <p>If the script carries the moment with the current {@link #variant} suffix, that one is
     * spoken; otherwise the plain moment.
     */
    static void say(String moment, int priority, Map<String, String> tokens) {
        // For example, with variant "_finale" the moment "win" becomes "win_finale" when the
        // script has it.
        if (!variant.isEmpty() && has(moment + variant)) moment = moment + variant;
        List<List<String[]>> variants = script().get(moment);
        if (variants == null || variants.isEmpty()) return;
        int pick = RANDOM.m_188503_(variants.size());
        // LAST is keyed by the resolved moment, so a suffixed moment and its plain form track
        // repeats separately.
        Integer last = LAST.get(moment);
        // With one variant a repeat is allowed. Otherwise a repeat steps to the next variant and
        // wraps: with 3 variants and last 2, a pick of 2 becomes 0.
        if (variants.size() > 1 && last != null && pick == last) pick = (pick + 1) % variants.size();
        // Recorded before the queue check, so even a moment skipped below counts as spoken for
        // repeat avoidance.
        LAST.put(moment, pick);
        // Queued lines of lower priority give way; a LOW or NORMAL moment is skipped when three
        // lines are already waiting.
        QUEUE.removeIf(queued -> queued.priority < priority);
        // HIGH and TOP are never dropped here. The check is made once per moment, so a multi-line
        // variant can push the queue past three.
        if (priority <= NORMAL && QUEUE.size() >= 3) return;
        for (String[] line : variants.get(pick)) {
            // All lines of one variant share the moment's tokens and priority, so a later higher
            // moment removes them together.
            QUEUE.add(new Line(line[0], line[1], tokens, priority));
        }
    }

    static void say(String moment, int priority) {
        say(moment, priority, Map.of());
    }

    /** Anything queued or speaking. */
    static boolean busy() {
        return current != null || !QUEUE.isEmpty();
    }

    /** Drop the queued lines, keep the one on air. */
    static void hush() {
        // The line on air runs on until its shownUntil.
        QUEUE.clear();
    }

    static void clear() {
        QUEUE.clear();
        current = null;
    }

    private static String text(Line line) {
        String text = I18n.m_118938_(line.key);
        for (Map.Entry<String, String> token : line.tokens.entrySet()) {
            // Plain substitution: "{name}" is replaced by the value of token "name". Keys without
            // a token are left as written.
            text = text.replace("{" + token.getKey() + "}", token.getValue());
        }
        return text;
    }

    // -- the bar ---------------------------------------------------------------------------------

    static boolean captions = true;

    private static int speakerInk(String speaker) {
        return switch (speaker) {
            case "caster" -> 0xE8C27A;
            case "analyst" -> 0xBFD4E8;
            case "king" -> ArenaInk.bright(EmberArenaKinds.Side.LEFT);
            case "heir" -> ArenaInk.bright(EmberArenaKinds.Side.RIGHT);
            default -> 0xF1E6D2;
        };
    }

    // -- pacing ----------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Timing uses wall-clock milliseconds, so advancing from both ticks and frames only makes
        // it react sooner, never faster.
        if (event.phase == TickEvent.Phase.END) advance();
    }

    /** Also advanced every frame, not only on ticks. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) advance();
    }

    private static void advance() {
        if (!EmberArenaClient.inArena()) {
            if (busy()) clear();
            return;
        }
        long now = Util.m_137550_();
        if (current != null && now >= shownUntil) {
            current = null;
            nextAt = now + 280L; // a short pause between speakers
        }
        // A stage direction moves nextAt past now, so the loop stops after it. At most one
        // direction is consumed per call.
        while (current == null && !QUEUE.isEmpty() && now >= nextAt) {
            Line line = QUEUE.poll();
            String text = text(line);
            if (direction(text)) {
                // Stage directions ("*...*") are not shown; they only hold the queue for a moment.
                nextAt = now + 1200L;
                continue;
            }
            current = line;
            currentText = text;
            shownAt = now;
            // Long enough to read, short enough not to hold the arena. Wide (CJK) text is denser per
            // character.
            int chars = text.codePointCount(0, text.length());
            // chars() yields UTF-16 units, so any surrogate also marks the text as wide.
            boolean wide = text.chars().anyMatch(c -> c > 0x2E80);
            // For example, 40 Latin characters give 1000 + 2000 = 3000 ms, and 20 wide ones give
            // 900 + 2500 = 3400 ms. Ten Latin characters give 1500, which is raised to the 1800
            // floor.
            long read = wide ? 900L + chars * 125L : 1000L + chars * 50L;
            shownUntil = now + Math.max(1800L, Math.min(7000L, read));
            write(line, text, shownAt, shownUntil);
            if (ArenaSeriesCheck.running()) {
                LogUtils.getLogger().info("ARENA CAST [{}] {}", line.speaker, text);
            }
        }
    }

    /** A line that is someone's stage directions rather than speech, and so gets no card. */
    private static boolean direction(String text) {
        return text.startsWith("*") && text.endsWith("*");
    }

    // -- drawing ---------------------------------------------------------------------------------

    /** The current caption: the speaker's name above the wrapped line, on a dark card that fades in and out. */
    static void render(GuiGraphics graphics, int width, int height) {
        long now = Util.m_137550_();
        // Nothing when captions or the broadcast HUD are off.
        if (current == null || !captions || !ArenaBroadcast.shown()) return;
        // Fades in over 180 ms and out over the last 220 ms, so 90 ms after showing the alpha is
        // 0.5.
        float alpha = Mth.m_14036_((now - shownAt) / 180f, 0f, 1f)
                * Mth.m_14036_((shownUntil - now) / 220f, 0f, 1f);
        if (alpha <= 0.02f) return;

        Font font = Minecraft.m_91087_().f_91062_;
        Component who = Component.m_237115_("arena.fantasyweapons.cast.speaker." + current.speaker);
        // Height 300 gives 1.0, and 480 would give 1.6 but is capped at 1.35.
        float scale = Mth.m_14036_(height / 300f, 0.95f, 1.35f);
        // Divided by scale because lines are drawn scaled. Width 1000 at scale 1.2 gives min(620,
        // 520) / 1.2 = 433.
        int wrap = (int) (Math.min(width * 0.62f, 520f) / scale);
        List<FormattedCharSequence> lines =
                font.m_92923_(Component.m_237113_(currentText), wrap);

        float box = 11f * scale;
        float padX = 14f;
        float w = 0f;
        for (FormattedCharSequence line : lines) w = Math.max(w, font.m_92724_(line) * scale);
        // The speaker name is drawn at 0.85 of the scale, so it is measured that way. padX is
        // added on both sides.
        w = Math.max(w, font.m_92852_(who) * scale * 0.85f) + 2 * padX;
        float h = lines.size() * box + 22f * scale;
        float centre = width / 2f;
        // Sits at least 30 px, or 7.5% of the height, above the bottom edge.
        float bottom = height - Math.max(30f, height * 0.075f);
        float top = bottom - h;
        int sheet = 0x0D0B0A; // near-black backing
        int ink = speakerInk(current.speaker);

        // the backing fades out toward both sides, with a thin speaker-coloured rule along the top
        HudPainter lights = HudPainter.begin(graphics, false);
        // Each half runs 30 px past the text and fades to zero at its outer end.
        lights.rectH(centre - w / 2f - 30f, top, centre, bottom,
                sheet, 0f, sheet, 0.82f * alpha);
        lights.rectH(centre, top, centre + w / 2f + 30f, bottom,
                sheet, 0.82f * alpha, sheet, 0f);
        lights.rectH(centre - w / 2f, top, centre, top + 1f, ink, 0f, ink, alpha);
        lights.rectH(centre, top, centre + w / 2f, top + 1f, ink, alpha, ink, 0f);
        lights.end();

        ArenaInk.text(graphics, who, centre, top + 4 * scale, 0.85f * scale, ink, alpha, 0, true);
        float y = top + 15f * scale;
        for (FormattedCharSequence line : lines) {
            float lw = font.m_92724_(line) * scale;
            graphics.m_280168_().m_85836_();
            // The translation comes before scaling, so each line is centred in screen units and
            // drawn scaled from its left edge.
            graphics.m_280168_().m_252880_(centre - lw / 2f, y, 0f);
            graphics.m_280168_().m_85841_(scale, scale, 1f);
            graphics.m_280649_(font, line, 0, 0, ArenaInk.argb(0xF1E6D2, alpha), true);
            graphics.m_280168_().m_85849_();
            y += box;
        }
    }

    // -- the written record ----------------------------------------------------------------------

    /** The broadcast written out as subtitles. */
    private static BufferedWriter srt;
    private static long srtStart;
    private static int srtIndex;

    static void openFile() {
        // Any previous record is closed first, so reopening never leaves a writer open.
        closeFile();
        try {
            Path dir = Minecraft.m_91087_().f_91069_.toPath().resolve("fantasyweapons-arena");
            Files.createDirectories(dir);
            // Named to the second. The default open options truncate a file of the same name.
            String name = "series-" + LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".srt";
            srt = Files.newBufferedWriter(dir.resolve(name), StandardCharsets.UTF_8);
            // Cue times are measured from here.
            srtStart = Util.m_137550_();
            srtIndex = 0;
            LogUtils.getLogger().info("Ember arena: commentary to {}", dir.resolve(name));
        } catch (IOException e) {
            // With no writer, write() does nothing for the rest of the series.
            srt = null;
            LogUtils.getLogger().warn("Ember arena: no commentary file ({})", e.toString());
        }
    }

    static void closeFile() {
        if (srt == null) return;
        try {
            srt.close();
        } catch (IOException ignored) {
        }
        srt = null;
    }

    private static void write(Line line, String text, long from, long to) {
        if (srt == null) return;
        try {
            // Cue numbers start at 1.
            srtIndex++;
            String who = I18n.m_118938_("arena.fantasyweapons.cast.speaker." + line.speaker);
            srt.write(srtIndex + "\n" + stamp(from - srtStart) + " --> " + stamp(to - srtStart)
                    + "\n【" + who + "】" + text + "\n\n");
            // Flushed per cue, so the file holds every line so far even if it is never closed.
            srt.flush();
        } catch (IOException ignored) {
        }
    }

    private static String stamp(long ms) {
        // Negative offsets are written as zero.
        ms = Math.max(0, ms);
        // For example, 3 723 456 ms gives 01:02:03,456. Hours do not wrap.
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%03d",
                ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
