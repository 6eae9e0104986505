/*
 * Runs a scripted screenshot session for the codex Tome when the preview environment variable is
 * set. The first title-screen init opens PreviewScreen directly, or, in world mode, first creates
 * a creative world and lets onClientTick open the screen once a player and level exist.
 * PreviewScreen steps through a list of shots. For each shot it sizes the window, builds a Tome,
 * ticks it for a set count, saves the framebuffer as a PNG and moves to the next shot. After the
 * last shot, finish either calls m_91395_ at once or leaves the world, and onClientTick later
 * deletes the world. The static fields started, worldStage, worldWait and worldOut carry that
 * sequence across the event handlers.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.client.CodexDefinitionLoader;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;
import com.example.mymod.title.TitleScreenAction;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Development capture hooks kept behind environment variables.
 *
 * <p>{@code FW_CODEX_PREVIEW} names an output directory; when set, the title screen is replaced with
 * the codex preview screen. {@code FW_CODEX_PREVIEW_WORLD} first creates a fresh creative world,
 * captures inside it and deletes that world afterwards.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TomePreview {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_CODEX_PREVIEW";
    /**
     * Level name used both when creating the preview world and in deleteWorld, so deletion only
     * ever targets a save with this exact name.
     */
    private static final String WORLD = "zz_fw_codex_preview";

    /**
     * Init.Post fires on every title-screen initialisation, and this latch keeps any later one
     * from starting a second run in the same session.
     */
    private static boolean started;
    /**
     * Stages: 0 means no world mode. 1 means the world was requested and the screen is waiting for
     * a player and level. 2 means shots are being captured inside the world. 3 means worldWait is
     * counting down after leaving. 4 means done, and it matches no branch in onClientTick.
     */
    private static int worldStage;
    /**
     * Ticks left in stage 3. finish sets it to 40, and onClientTick decrements it.
     */
    private static int worldWait;
    /**
     * Kept in a field because in world mode the PreviewScreen is opened later from onClientTick,
     * not from this handler.
     */
    private static Path worldOut;

    private TomePreview() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Both checks come before the environment lookup, so screens other than the title screen,
        // and every title screen after the first run, cost nothing.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        // Set before any work is handed off, so a title screen that re-initialises while the world
        // is being created cannot start a second run.
        started = true;
        Minecraft minecraft = Minecraft.m_91087_();
        String world = System.getenv("FW_CODEX_PREVIEW_WORLD");
        // Any non-blank value of the world variable selects world mode; its actual content is
        // never read.
        if (world != null && !world.isBlank()) {
            worldOut = Path.of(dir);
            worldStage = 1;
            // A leftover save with the same name is removed first, so creation always starts from
            // an empty folder.
            minecraft.m_6937_(() -> {
                try {
                    deleteWorld(minecraft);
                    // Creative, peaceful, not hardcore and with commands allowed. The world
                    // options use a fixed seed with no structures and no bonus chest, so every run
                    // generates the same terrain.
                    LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.f_244649_);
                    // The dimensions come from the world preset keyed f_226438_, looked up in the
                    // world-preset registry supplied to the callback.
                    minecraft.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20260929L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                            .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                } catch (Exception exception) {
                    LOGGER.error("Codex preview could not create its world", exception);
                    minecraft.m_91395_();
                }
            });
            // Returning here leaves the title screen in place. The PreviewScreen appears only when
            // onClientTick sees stage 1 with a loaded player and level.
            return;
        }
        // Without world mode the preview screen replaces the title screen directly, and no level
        // is loaded while shots are taken.
        minecraft.m_6937_(() -> minecraft.m_91152_(new PreviewScreen(Path.of(dir))));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only end-phase ticks count, and nothing runs while worldStage is 0, so ordinary sessions
        // are untouched.
        if (event.phase != TickEvent.Phase.END || worldStage == 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Runs on every end tick of a world run, so any change to this option field during the run
        // is undone by the next tick.
        minecraft.f_91066_.f_92126_ = false;
        // The hand-off waits until both f_91074_ and f_91073_ are set and no screen other than a
        // PauseScreen is open.
        if (worldStage == 1 && minecraft.f_91074_ != null && minecraft.f_91073_ != null
            && (minecraft.f_91080_ == null || minecraft.f_91080_ instanceof PauseScreen)) {
            worldStage = 2;
            minecraft.m_91152_(new PreviewScreen(worldOut));
        } else if (worldStage == 3 && --worldWait <= 0) {
            // Stage 4 is set before deletion so this branch runs once; stage 4 matches neither
            // branch afterwards.
            worldStage = 4;
            deleteWorld(minecraft);
            LOGGER.info("Codex preview finished: {}", worldOut);
            minecraft.m_91395_();
        }
    }

    /**
     * Checks that the save exists with m_78255_, opens it with m_78260_ and calls m_78311_ on the
     * access. Try-with-resources closes the access even if deletion throws, and any failure is
     * only logged. It is called both before creating the world and after the run.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Codex preview could not delete {}", WORLD, exception);
        }
    }

    /**
     * name becomes the PNG file name. width and height are applied to the window before setup
     * runs. ticks is the number of screen ticks before capture. The mouse values are in Tome
     * coordinates, converted with guiX/guiY, and a negative value means the pointer is parked
     * off-screen. setup builds the Tome state for the shot.
     */
    private record Shot(String name, int width, int height, int ticks,
                        float mouseX, float mouseY, Consumer<PreviewScreen> setup) {}

    private static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    /**
     * The script addresses chronicle spreads as 1 + n and the first spread after the chronicle as
     * 1 + lifeSpreads(). The count depends on the current font, so it is recomputed when each
     * shot's setup runs.
     */
    private static int lifeSpreads() {
        return LegendChronicle.spreads(font(), Legends.NEW_KING);
    }

    /**
     * Linear search that returns the first matching leaf index, or 0 when nothing matches, so a
     * missing marker falls back to the first leaf instead of failing. Callers halve the index, so
     * leaf 7 gives spread 1 + 7 / 2 = 4.
     */
    private static int firstLeaf(Predicate<LegendChronicle.Leaf> test) {
        List<LegendChronicle.Leaf> leaves = LegendChronicle.leaves(font(), Legends.NEW_KING);
        for (int i = 0; i < leaves.size(); i++) {
            if (test.test(leaves.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /** Drives the {@link Tome} through a fixed list of shots and saves each one as a PNG. */
    private static final class PreviewScreen extends Screen implements TomeHost {
        /**
         * Fixed identity returned by playerId(), so each run presents the same player to the Tome.
         */
        private static final UUID PLAYER = UUID.fromString("2b7c1e90-3d4f-4a6e-8b21-94c8d0e5f7a3");

        private final Path out;
        /**
         * Filled once by script() through add(); the order of the add calls is the capture order,
         * not the numeric prefix of the names.
         */
        private final List<Shot> shots = new ArrayList<>();
        /**
         * Each element is {tick, Runnable}, registered by at() during a shot's setup and cleared
         * by next() before the following setup.
         */
        private final List<Object[]> actions = new ArrayList<>();
        /**
         * Read as a field initialiser, which runs before the constructor body, so it is already
         * set when script() calls add().
         */
        private final String only = System.getenv("FW_CODEX_PREVIEW_ONLY");
        /**
         * Concept levels by entry id. conceptAction can raise them, and since fresh() never resets
         * this map, a change carries into later shots.
         */
        private final Map<String, Integer> levels = new HashMap<>();
        /**
         * Keys take the form entryId + "#" + attunement, matching the string built in
         * conceptEnabled.
         */
        private final Set<String> disabled = new HashSet<>();
        private Tome tome;
        /**
         * -1 until m_7856_ starts the first shot. Once it reaches shots.size(), tick and render
         * return early.
         */
        private int index = -1;
        private int waited;
        /**
         * Set by the tick that reaches the shot's tick count and consumed by the very next render,
         * which saves the frame.
         */
        private boolean capture;
        private boolean confirmNext;
        /**
         * Only shot 29 sets this to false, and nothing sets it back, so every shot captured after
         * that one also sees the gentleman legend as unmet.
         */
        private boolean gentlemanMet = true;

        PreviewScreen(Path out) {
            super(Component.m_237113_("Codex preview"));
            this.out = out;
            // Fixed concept levels shown by the preview.
            levels.put("fantasyweapons:custom_sword", 4);
            levels.put("fantasyweapons:guardian_charm", 6);
            levels.put("fantasyweapons:ochokochi", 2);
            levels.put("fantasyweapons:victory", 6);
            levels.put("fantasyweapons:golden_rush", 1);
            levels.put("fantasyweapons:starlight_set", 3);
            levels.put("fantasyweapons:guanlan", 5);
            disabled.add("fantasyweapons:custom_sword#2"); // One attunement shown as disabled.
            // The shot list is complete before m_7856_ first runs, because the constructor fills
            // it.
            script();
        }

        /**
         * Most shots use a 1600×900 window. Shot names and numbers are arbitrary labels, and the
         * 36/37 and 26–30 shots run after 44 because of where they are added.
         */
        private void script() {
            int w = 1600;
            int h = 900;
            add("01_home", w, h, 24, -1, -1, s -> s.fresh(false));
            // Same home page as 01, but the opening is kept and the frame is taken only 5 ticks
            // in.
            add("02_opening", w, h, 5, -1, -1, s -> s.fresh(true));
            add("03_shelf_weapon", w, h, 20, 200, 160,
                s -> s.show(Route.shelf(CodexCategory.WEAPON), Route.home()));
            add("04_shelf_equipment", w, h, 20, -1, -1,
                s -> s.show(Route.shelf(CodexCategory.EQUIPMENT), Route.home()));
            add("05_entry_artifact", w, h, 24, -1, -1, s -> s.entry("fantasyweapons:custom_sword", 0));
            add("06_entry_text", w, h, 20, -1, -1, s -> s.entry("fantasyweapons:custom_sword", 1));
            add("07_entry_reveal", w, h, 30, -1, -1, s -> s.entry("fantasyweapons:baoshi_body", 0));
            add("08_entry_set", w, h, 20, -1, -1, s -> s.entry("fantasyweapons:starlight_set", 0));
            add("08b_entry_kings_set", w, h, 20, -1, -1, s -> s.entry("fantasyweapons:kings_set", 0));
            add("09_entry_mythic", w, h, 20, -1, -1, s -> s.entry("fantasyweapons:ying_jie", 0));
            // At tick 10 an entry is pushed onto the weapon shelf, so the capture at tick 14 lands
            // 4 ticks after the page change began.
            add("10_turn", w, h, 14, -1, -1, s -> {
                s.show(Route.shelf(CodexCategory.WEAPON), Route.home());
                s.at(10, () -> s.tome.push(Route.entry("fantasyweapons:custom_sword",
                    CodexCategory.WEAPON, 0)));
            });
            add("11_concept_shelf", w, h, 20, -1, -1, s -> s.show(Route.conceptShelf(), Route.home()));
            add("12_concept", w, h, 20, -1, -1,
                s -> s.show(Route.concept("fantasyweapons:custom_sword"), Route.home(), Route.conceptShelf()));
            add("13_concept_guardian", w, h, 20, -1, -1,
                s -> s.show(Route.concept("fantasyweapons:guardian_charm"), Route.home(), Route.conceptShelf()));
            add("14_armoury", w, h, 20, -1, -1, s -> s.show(Route.appearance(""), Route.home()));
            add("15_reforge", w, h, 20, 460, 150, s -> s.reforge(false, 0, false));
            // changedMask 12 is 0b1100, which flags slots 2 and 3. critical makes reforgeSnapshot
            // unlock only 4 slots and report slot 3.
            add("16_reforge_result", w, h, 8, -1, -1, s -> s.reforge(false, 12, true));
            add("17_reforge_confirm", w, h, 20, -1, -1, s -> s.reforge(true, 0, false));
            // Trident with three unlocked slots and nothing flagged as changed.
            add("17b_reforge_judgment", w, h, 20, -1, -1, s -> s.reforgeJudgment(0, 3));
            // Two unlocked slots, with mask 2 (0b10) flagging slot 1 as changed.
            add("17c_reforge_judgment_two", w, h, 8, -1, -1, s -> s.reforgeJudgment(2, 2));
            add("18_titles", w, h, 20, -1, -1, s -> s.show(Route.titles(), Route.home()));
            // Shots 18d, 18e and 18f share the same setup and differ only in capture tick (40, 66,
            // 84), so they show one title page at three moments.
            add("18d_title_author", w, h, 40, -1, -1, s -> {
                s.titleFocus = "author";
                s.show(Route.titles(), Route.home());
            });
            add("18e_title_author_strike", w, h, 66, -1, -1, s -> {
                s.titleFocus = "author";
                s.show(Route.titles(), Route.home());
            });
            add("18f_title_author_rewrite", w, h, 84, -1, -1, s -> {
                s.titleFocus = "author";
                s.show(Route.titles(), Route.home());
            });
            add("18b_mall", w, h, 24, -1, -1, s -> {
                s.mallState = 1;
                s.show(Route.mall(), Route.home());
            });
            // mallState 0 makes mall() return MallView.EMPTY, and the pointer hovers at (180,
            // 290).
            add("18c_mall_new", w, h, 24, 180, 290, s -> {
                s.mallState = 0;
                s.show(Route.mall(), Route.home());
            });
            // Same setup as shot 01; next() resizes the window to 1280×720 before this setup runs.
            add("19_home_720p", 1280, 720, 20, -1, -1, s -> s.fresh(false));
            add("20_entry_4x3", 1024, 768, 20, -1, -1, s -> s.entry("fantasyweapons:ochokochi", 0));
            add("21_click_tab", w, h, 24, -1, -1, s -> {
                s.fresh(false);
                // The click fires at tick 4, 12 units below the concept tab's y position and at x
                // 616, in Tome coordinates.
                s.clickAt(4, 616, Tome.tabY(Route.Tab.CONCEPT) + 12);
            });
            // Click at tick 4, go back at tick 16, capture at tick 30, so the frame shows the
            // state 14 ticks after returning.
            add("22_click_star_then_back", w, h, 30, -1, -1, s -> {
                s.show(Route.shelf(CodexCategory.WEAPON), Route.home());
                s.clickAt(4, 100, 150);
                s.at(16, () -> s.tome.back());
            });
            add("23_legends_index", w, h, 30, 460, 120,
                s -> s.show(Route.legends(0), Route.home()));
            add("24_legend_king", w, h, 40, -1, -1,
                s -> s.show(Route.legend("new_king", 0), Route.home(), Route.legends(0)));
            add("24a_legends_commanders", w, h, 30, -1, -1,
                s -> s.show(Route.legends(1), Route.home()));
            add("24b_legend_jinjun", w, h, 40, -1, -1,
                s -> s.show(Route.legend("jinjun", 0), Route.home(), Route.legends(1)));
            add("24c_legend_jinjun_skills", w, h, 20, -1, -1,
                s -> s.show(Route.legend("jinjun", 1), Route.home(), Route.legends(1)));
            add("24d_legend_yueshen_skills", w, h, 20, -1, -1,
                s -> s.show(Route.legend("yueshen", 2), Route.home(), Route.legends(1)));
            add("24e_legend_huguan_skills", w, h, 20, -1, -1,
                s -> s.show(Route.legend("huguan", 1), Route.home(), Route.legends(1)));
            // First spread after the new king's chronicle.
            add("25_legend_king_skills", w, h, 20, -1, -1,
                s -> s.show(Route.legend("new_king", 1 + lifeSpreads()),
                    Route.home(), Route.legends(0)));
            add("31_chronicle_opening", w, h, 30, -1, -1,
                s -> s.show(Route.legend("new_king", 1), Route.home(), Route.legends(0)));
            // Selects the spread holding the first leaf whose text contains that character. With
            // no such leaf, firstLeaf yields 0 and this becomes spread 1.
            add("32_chronicle_burnt", w, h, 30, -1, -1,
                s -> s.show(Route.legend("new_king", 1 + firstLeaf(
                    leaf -> leaf.lines().stream().anyMatch(line -> line.text().indexOf('\u2587') >= 0)) / 2),
                    Route.home(), Route.legends(0)));
            add("33_chronicle_break", w, h, 20, -1, -1,
                s -> s.show(Route.legend("new_king", 1 + firstLeaf(
                    leaf -> leaf.lines().stream().anyMatch(line -> line.kind() == LegendChronicle.Kind.BREAK)) / 2),
                    Route.home(), Route.legends(0)));
            add("34_chronicle_chapter6", w, h, 20, -1, -1,
                s -> s.show(Route.legend("new_king",
                    1 + LegendChronicle.spreadOf(font(), Legends.NEW_KING, 6)), Route.home(), Route.legends(0)));
            // Uses spreads() without the +1, so this is one spread earlier than shot 25.
            add("35_chronicle_epilogue", w, h, 40, -1, -1,
                s -> s.show(Route.legend("new_king", lifeSpreads()),
                    Route.home(), Route.legends(0)));
            add("38_chronicle_victory", w, h, 20, -1, -1, s -> s.show(
                Route.legend("new_king", 1 + firstLeaf(
                    leaf -> leaf.lines().stream().anyMatch(line -> line.text().contains("勝利！")
                        || line.text().contains("\"Victory!\""))) / 2),
                Route.home(), Route.legends(0)));
            add("39_chronicle_epilogue_start", w, h, 20, -1, -1, s -> s.show(
                Route.legend("new_king", 1 + LegendChronicle.spreadOf(font(), Legends.NEW_KING, 8)),
                Route.home(), Route.legends(0)));
            add("40_knight_chronicle_opening", w, h, 20, -1, -1, s -> s.show(
                Route.legend("gentleman", 1), Route.home(), Route.legends(0)));
            add("41_knight_chronicle_helm", w, h, 20, -1, -1, s -> s.show(
                Route.legend("gentleman", 1 + LegendChronicle.spreadOf(font(), Legends.GENTLEMAN, 2)),
                Route.home(), Route.legends(0)));
            add("42_knight_chronicle_windmill", w, h, 20, -1, -1, s -> s.show(
                Route.legend("gentleman", 1 + LegendChronicle.spreadOf(font(), Legends.GENTLEMAN, 5)),
                Route.home(), Route.legends(0)));
            add("43_knight_chronicle_last", w, h, 20, -1, -1, s -> s.show(
                Route.legend("gentleman", 1 + LegendChronicle.spreadOf(font(), Legends.GENTLEMAN, 6)),
                Route.home(), Route.legends(0)));
            add("44_knight_chronicle_end", w, h, 40, -1, -1, s -> s.show(
                Route.legend("gentleman", LegendChronicle.spreads(font(), Legends.GENTLEMAN)),
                Route.home(), Route.legends(0)));
            add("36_chronicle_read_hover", w, h, 30, 560, 161,
                s -> s.show(Route.legend("new_king", 0), Route.home(), Route.legends(0)));
            add("37_chronicle_footer_click", w, h, 30, -1, -1, s -> {
                s.show(Route.legend("new_king", 0), Route.home(), Route.legends(0));
                s.clickAt(4, 458, 325);
            });
            add("26_legend_knight", w, h, 40, 470, 268,
                s -> s.show(Route.legend("gentleman", 0), Route.home(), Route.legends(0)));
            add("27_legend_knight_skills", w, h, 20, -1, -1,
                s -> s.show(Route.legend("gentleman", 2), Route.home(), Route.legends(0)));
            // k is copied into the effectively final spread so each lambda keeps its own value.
            // The loop produces three shots at 1 + spreads + 0, 1 and 2.
            for (int k = 0; k < 3; k++) {
                int spread = k;
                add("28_knight_skills_" + k, w, h, 20, -1, -1,
                    s -> s.show(Route.legend("gentleman",
                        1 + LegendChronicle.spreads(font(), Legends.GENTLEMAN) + spread),
                        Route.home(), Route.legends(0)));
            }
            add("28_legend_knight_turned", w, h, 30, -1, -1, s -> {
                s.show(Route.legend("gentleman", 0), Route.home(), Route.legends(0));
                // The pattern match skips the turn if the current page is not a LegendPage, so the
                // shot still completes.
                s.at(2, () -> {
                    // Turn the legend page at tick 2.
                    TomePage current = s.tome.page();
                    if (current instanceof LegendPage legend) legend.turn(140.0F);
                });
            });
            // Clears the flag before show, so legendMet already reports the gentleman legend as
            // unmet when the index is built.
            add("29_legends_locked", w, h, 30, -1, -1, s -> {
                s.gentlemanMet = false;
                s.show(Route.legends(0), Route.home());
            });
            add("30_legend_king_720p", 1280, 720, 30, -1, -1,
                s -> s.show(Route.legend("new_king", 0), Route.home(), Route.legends(0)));
        }

        /**
         * Skips any shot whose name fails the filter, so filtered shots never reach setup or
         * capture.
         */
        private void add(String name, int width, int height, int ticks, float mouseX, float mouseY,
                         Consumer<PreviewScreen> setup) {
            // The filter is split on commas and each part is stripped; a shot is kept if its name
            // contains any part. "18,24b" keeps 18_titles, 18b–18f and 24b. An empty part between
            // commas, as in "a,,b", matches every name.
            if (only == null || only.isBlank()
                || Arrays.stream(only.split(",")).anyMatch(part -> name.contains(part.strip()))) {
                shots.add(new Shot(name, width, height, ticks, mouseX, mouseY, setup));
            }
        }

        /**
         * Ticks are compared against waited after it has been incremented, so the first tick that
         * can fire is 1 and tick 0 never runs.
         */
        private void at(int tick, Runnable action) {
            actions.add(new Object[]{tick, action});
        }

        /**
         * The lambda reads the tome field and converts coordinates when it fires, so it acts on
         * whichever Tome is current at that tick. Button 0 is used.
         */
        private void clickAt(int tick, float x, float y) {
            at(tick, () -> tome.mouseClicked(tome.guiX(x), tome.guiY(y), 0));
        }

        /**
         * Every call builds a new Tome, discarding any earlier one, from the tag-based expected
         * set, synthetic discoveries, loaded definitions, this file's category rule and the MYTHIC
         * set.
         */
        private void fresh(boolean opening) {
            tome = Tome.open(this, f_96541_, expected(), discoveries(),
                CodexDefinitionLoader.load(f_96541_.m_91098_()), TomePreview::category,
                MYTHIC::contains);
            tome.setMuted(true);
            if (!opening) {
                tome.skipOpening();
            }
            // Titles start empty and arrive only through titleAction, when the Tome issues an OPEN
            // action.
            tome.titles = null;
        }

        /**
         * Always starts from a fresh Tome. trail supplies the pages beneath route, in the order
         * given.
         */
        private void show(Route route, Route... trail) {
            fresh(false);
            tome.show(route, trail);
        }

        private void entry(String id, int spread) {
            fresh(false);
            CodexCategory category = category(id);
            tome.show(Route.entry(id, category, spread), Route.home(), Route.shelf(category));
        }

        /**
         * The snapshot is stored on the Tome before show, so the page can read it. It is also
         * passed to snapshotArrived when the current page turns out to be a ReforgePage.
         */
        private void reforge(boolean confirm, int changedMask, boolean critical) {
            fresh(false);
            confirmNext = confirm;
            tome.reforge = reforgeSnapshot(changedMask, critical, confirm);
            tome.show(Route.reforge("fantasyweapons:ochokochi"), Route.home(), Route.appearance(""));
            if (tome.page() instanceof ReforgePage reforge) {
                reforge.snapshotArrived(tome.reforge);
            }
        }

        /**
         * Builds a trident stack from seed 11 with every grade 2 and slot 0 locked, then
         * overwrites each unlocked slot's option. It sends the same instance id as the trident
         * candidate in selection().
         */
        private void reforgeJudgment(int changedMask, int unlocked) {
            fresh(false);
            confirmNext = false;
            String id = "fantasyweapons:thunder_trident";
            ItemStack stack = appearanceStack(id, unlocked, new int[]{2, 2, 2}, 1, 11L);
            WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(id).orElseThrow();
            WeaponAppearanceData data = WeaponAppearanceData.read(stack, definition).orElseThrow();
            // Slot 0 takes option 0, slot 1 option 1 and slot 2 option 3. This needs each slot's
            // option list to be long enough for that index.
            for (int slot = 0; slot < data.unlockedCount(); slot++) {
                data.setOption(slot, definition.slot(slot).options().get(
                    slot == 1 ? 1 : slot == 2 ? 3 : 0));
            }
            data.save(stack);
            tome.reforge = new WeaponAppearanceSnapshotPacket(
                (byte) 1, true, id, List.of(), UUID.nameUUIDFromBytes(new byte[]{4}), stack, 18, 2,
                false, false, changedMask, -1, "");
            tome.show(Route.reforge(id), Route.home(), Route.appearance(""));
            if (tome.page() instanceof ReforgePage reforge) {
                reforge.snapshotArrived(tome.reforge);
            }
        }

        /**
         * Loaded when PreviewScreen is initialised. A missing tag file gives an empty set, so no
         * entry counts as mythic.
         */
        private static final Set<String> MYTHIC = Set.copyOf(tag("mythic_items"));
        private static List<String> tag(String name) {
            // Reads the tag from the classpath. Its values are copied verbatim as strings.
            try (InputStream stream = TomePreview.class.getResourceAsStream("/data/fantasyweapons/tags/items/" + name + ".json")) {
                // A missing resource or an IOException yields an empty list; other parse failures
                // propagate to the caller.
                if (stream == null) return List.of();
                JsonObject json = new Gson().fromJson(
                    new InputStreamReader(stream, StandardCharsets.UTF_8), JsonObject.class);
                List<String> values = new ArrayList<>();
                json.getAsJsonArray("values").forEach(value -> values.add(value.getAsString()));
                return values;
            } catch (IOException exception) {
                return List.of();
            }
        }

        /**
         * The LinkedHashSet keeps tag order and drops duplicates. Tag items that belong to a group
         * are replaced by one entry id per group, appended after the ungrouped ids.
         */
        private static Set<String> expected() {
            Set<String> ids = new LinkedHashSet<>();
            for (String id : tag("codex_entries")) {
                if (CodexEntries.groupForItem(id).isEmpty()) ids.add(id);
            }
            CodexEntries.GROUPS.forEach(group -> ids.add(group.entryId()));
            return ids;
        }

        /**
         * Built from expected(), so it follows the same order.
         */
        private static List<CodexDiscovery> discoveries() {
            List<CodexDiscovery> list = new ArrayList<>();
            // A few entries stay undiscovered and two stay unread.
            Set<String> missing = Set.of("fantasyweapons:white_ash", "fantasyweapons:mirror_shield",
                "fantasyweapons:watcher_helmet", "fantasyweapons:lilith_telescope");
            Set<String> unread = Set.of("fantasyweapons:baoshi_body", "fantasyweapons:tianshu_edict_sword");
            CodexDiscoverySource[] sources = CodexDiscoverySource.values();
            // day starts at 1 and rises by 2 for each discovered id (1, 3, 5 …). Skipped ids do
            // not advance it.
            int day = 1;
            for (String id : expected()) {
                if (missing.contains(id)) continue;
                // The dimension is the nether when day % 5 == 0 and the biome is the cherry grove
                // when day % 3 == 0. Day 15 gets both, day 9 only the cherry grove. The source
                // cycles through the enum by day % count, and the last argument is false for the
                // unread ids.
                list.add(new CodexDiscovery(id, day, day % 5 == 0 ? "minecraft:the_nether" : "minecraft:overworld",
                    day % 3 == 0 ? "minecraft:cherry_grove" : "minecraft:plains",
                    sources[day % sources.length], !unread.contains(id)));
                day += 2;
            }
            return list;
        }

        /**
         * Passed as both focus fields of the title packet. Shots assign it before show, and the
         * value persists into later shots.
         */
        private String titleFocus = "throne";

        /**
         * Ten literal rows plus the author entry inserted at index 0, eleven in all. Row colours
         * are parsed as hex, so "E03A3A" becomes 0xE03A3A. The first flag is set only when row[3]
         * is "1" and the id length is even: "throne" (6) yes, "stargazer" (9) no. Every row shares
         * the same description and unlock text.
         */
        private TitleCatalogPacket titles() {
            List<TitleCatalogPacket.Entry> entries = new ArrayList<>();
            String[][] data = {
                {"high_seer", "高維俯視者", "FFB84D", "1", "1"},
                {"heavenly_father", "天父", "E8E0C8", "0", "0"},
                {"perfect", "完美者", "9FD8FF", "0", "0"},
                {"mother", "母親", "FF9FB0", "0", "0"},
                {"crown_breaker", "擊碎神的冠冕", "E05050", "0", "0"},
                {"high_god", "高神", "FFD35A", "1", "0"},
                {"throne", "王座之上的王座", "E03A3A", "1", "0"},
                {"stargazer", "觀星者", "8FB8FF", "1", "0"},
                {"lone_king", "孤王", "C9A06A", "1", "0"},
                {"first_light", "初光", "FFF2B0", "1", "0"}
            };
            for (String[] row : data) {
                entries.add(new TitleCatalogPacket.Entry(row[0], Component.m_237113_(row[1]),
                    Component.m_237113_("惡意抵達極境，神鎧未曾加身；你獨越三軍，令王座向更高的王座俯首。"),
                    Component.m_237113_("在極限模式與惡意三級中，單人全程不裝備任何已完成神化的登神防具，通關烽火王座。"),
                    Integer.parseInt(row[2], 16), row[3].equals("1") && row[0].length() % 2 == 0, true,
                    row[3].equals("1"), row[4].equals("1")));
            }
            // The author title is listed first.
            entries.add(0, new TitleCatalogPacket.Entry("author",
                Component.m_237115_("title.fantasyweapons.author.name"),
                Component.m_237115_("title.fantasyweapons.author.description"),
                Component.m_237115_("title.fantasyweapons.author.unlock"),
                0xF1D59A, true, false, true, true));
            // Built each time titleAction asks, so the current titleFocus is the one sent.
            return new TitleCatalogPacket(true, false, titleFocus, titleFocus, entries);
        }

        /**
         * Deterministic for a given seed: the same arguments give the same stack on every call.
         */
        private static ItemStack appearanceStack(String entryId, int unlocked, int[] grades, int lockMask, long seed) {
            WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(entryId).orElseThrow();
            RandomSource random = RandomSource.m_216335_(seed);
            WeaponAppearanceData data = WeaponAppearanceData.create(definition, random);
            // Unlocks slots until the requested count is reached. It never reduces a count that is
            // already higher.
            while (data.unlockedCount() < unlocked) {
                data.unlockNext(definition, random);
            }
            // Only unlocked slots that have a matching grade are set; slots beyond grades.length
            // keep their random option.
            for (int slot = 0; slot < data.unlockedCount() && slot < grades.length; slot++) {
                if (!definition.slot(slot).reforgeable()) continue;
                // grades holds AppearanceRarity ordinals, so each value must be a valid index. If
                // no option has that rarity, the random option stays.
                AppearanceRarity wanted = AppearanceRarity.values()[grades[slot]];
                for (AppearanceOption option : definition.slot(slot).options()) {
                    if (option.rarity() == wanted) {
                        data.setOption(slot, option);
                        break;
                    }
                }
                // Slot n receives n + 1 misses: slot 0 gets one, slot 4 gets five.
                for (int miss = 0; miss < slot + 1; miss++) {
                    data.incrementJiMisses(slot);
                }
                // Bit n of lockMask locks slot n, so 0b10000 locks only slot 4 and 0b00010 only
                // slot 1.
                data.setLocked(slot, (lockMask & (1 << slot)) != 0);
            }
            // Progress is 44 while some slot is still locked and 0 once all are unlocked.
            data.setProgress(data.allSlotsUnlocked() ? 0 : 44);
            ItemStack stack = CodexArchive.stack(entryId);
            data.save(stack);
            return stack;
        }

        /**
         * Four candidates, each with its own seed and a UUID derived from a single byte. Byte 1
         * and byte 4 match the instance ids used by reforgeSnapshot and reforgeJudgment.
         */
        private WeaponAppearanceSnapshotPacket selection() {
            List<WeaponAppearanceSnapshotPacket.Candidate> candidates = List.of(
                new WeaponAppearanceSnapshotPacket.Candidate("fantasyweapons:ochokochi",
                    UUID.nameUUIDFromBytes(new byte[]{1}), 2,
                    appearanceStack("fantasyweapons:ochokochi", 5, new int[]{0, 0, 1, 2, 2}, 0b10000, 3L)),
                new WeaponAppearanceSnapshotPacket.Candidate("fantasyweapons:victory",
                    UUID.nameUUIDFromBytes(new byte[]{2}), 0,
                    appearanceStack("fantasyweapons:victory", 3, new int[]{1, 0, 2}, 0, 5L)),
                new WeaponAppearanceSnapshotPacket.Candidate("fantasyweapons:ying_jie",
                    UUID.nameUUIDFromBytes(new byte[]{3}), 14,
                    appearanceStack("fantasyweapons:ying_jie", 2, new int[]{0, 1}, 0, 9L)),
                new WeaponAppearanceSnapshotPacket.Candidate("fantasyweapons:thunder_trident",
                    UUID.nameUUIDFromBytes(new byte[]{4}), 5,
                    appearanceStack("fantasyweapons:thunder_trident", 2, new int[]{2, 2}, 0, 11L))
            );
            // Built anew on each call, so the candidate stacks are regenerated every time the
            // armoury is opened.
            return new WeaponAppearanceSnapshotPacket((byte) 0, true,
                "fantasyweapons:all_appearance_entries", candidates, new UUID(0L, 0L),
                ItemStack.f_41583_, 18, 3, false, false, 0, -1, "");
        }

        /**
         * Same ochokochi seed and grades as its selection candidate, with slot 1 locked.
         */
        private WeaponAppearanceSnapshotPacket reforgeSnapshot(int changedMask, boolean critical,
                                                               boolean confirm) {
            // critical unlocks 4 slots instead of 5, so the reported slot 3 is the last unlocked
            // one.
            ItemStack stack = appearanceStack("fantasyweapons:ochokochi", critical ? 4 : 5,
                new int[]{0, 0, 1, 2, 2}, 0b00010, 3L);
            // The message key is chosen with confirm first, then critical, and otherwise it is
            // empty.
            return new WeaponAppearanceSnapshotPacket((byte) 1, true, "fantasyweapons:ochokochi",
                List.of(), UUID.nameUUIDFromBytes(new byte[]{1}), stack, 18, 0, critical, confirm,
                changedMask, critical ? 3 : -1,
                confirm
                    ? "message.fantasyweapons.appearance.confirm_extreme_reforge"
                    : critical ? "message.fantasyweapons.appearance.slot_unlocked" : "");
        }

        /**
         * Only the first call does anything: the index guard keeps any later call from recreating
         * the directory or restarting the script.
         */
        @Override
        protected void m_7856_() {
            if (index >= 0) return;
            try {
                // A failure is only logged; the run continues, and each save then logs its own
                // error.
                Files.createDirectories(out);
            } catch (IOException exception) {
                LOGGER.error("Codex preview cannot create {}", out, exception);
            }
            next();
        }

        /**
         * Each tick advances the Tome, counts the tick, fires any action registered for that tick,
         * and arms capture once the shot's tick count is reached.
         */
        @Override
        public void m_86600_() {
            if (index < 0 || index >= shots.size() || tome == null) {
                return;
            }
            if (f_96541_.m_91265_() != null) {
                return; // Wait while a loading overlay is shown.
            }
            // The Tome ticks before actions fire, so an action at tick n sees a Tome already
            // ticked n times in this shot.
            tome.tick();
            waited++;
            // Every action with an equal tick runs. Two actions sharing a tick run in registration
            // order.
            for (Object[] action : actions) {
                if ((Integer) action[0] == waited) {
                    ((Runnable) action[1]).run();
                }
            }
            // With ticks 14, capture is armed on the 14th tick and stays armed until the next
            // render clears it.
            if (waited >= shots.get(index).ticks()) {
                capture = true;
            }
        }

        /**
         * The chosen shot's setup for the next frame runs from here, because a successful or
         * failed save is followed by next().
         */
        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (index < 0 || index >= shots.size() || tome == null) {
                return;
            }
            Shot shot = shots.get(index);
            // Shot coordinates go through guiX/guiY. A negative coordinate becomes -1000, which
            // keeps the pointer off the page.
            int x = shot.mouseX() < 0 ? -1000 : (int) Math.round(tome.guiX(shot.mouseX()));
            int y = shot.mouseY() < 0 ? -1000 : (int) Math.round(tome.guiY(shot.mouseY()));
            // The captured frame is rendered at partial tick 0.
            tome.render(graphics, x, y, capture ? 0.0F : partialTick);
            if (!capture) {
                return;
            }
            capture = false;
            // m_280262_ is called on the graphics after the Tome draws and before the framebuffer
            // is read.
            graphics.m_280262_();
            // try-with-resources closes the NativeImage whether or not writing succeeds.
            try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                image.m_85066_(out.resolve(shot.name() + ".png"));
                LOGGER.info("Codex preview saved {}", shot.name());
            } catch (IOException exception) {
                LOGGER.error("Codex preview failed to save {}", shot.name(), exception);
            }
            // Reached after both success and failure, so one unwritable shot does not stall the
            // run.
            next();
        }

        /**
         * Advances to the next shot, or calls finish once the list is exhausted.
         */
        private void next() {
            index++;
            waited = 0;
            // Must happen before setup, because setup registers the new shot's actions through
            // at().
            actions.clear();
            // index stays at or past shots.size(), so tick and render return early while finish
            // winds down.
            if (index >= shots.size()) {
                TomePreview.finish(f_96541_, out);
                return;
            }
            Shot shot = shots.get(index);
            Window window = f_96541_.m_91268_();
            // The window is resized only when its size differs, so consecutive shots of the same
            // size keep it as is.
            if (window.m_85441_() != shot.width() || window.m_85442_() != shot.height()) {
                window.m_166447_(shot.width(), shot.height());
            }
            // Runs last, after the size is set, so layout inside the Tome uses the shot's
            // dimensions.
            shot.setup().accept(this);
        }

        @Override
        public boolean m_6913_() {
            return true;
        }

        // TomeHost

        @Override
        public int conceptLevel(String entryId) {
            // Ids not in the map report level 0.
            return levels.getOrDefault(entryId, 0);
        }

        @Override
        public boolean conceptEnabled(String entryId, int attunement) {
            // Custom sword at level 4: attunement 2 is listed as disabled, 3 is enabled, and 5
            // exceeds the level.
            return attunement <= conceptLevel(entryId) && !disabled.contains(entryId + "#" + attunement);
        }

        @Override
        public int conceptIngredients(ConceptDeconstructionDefinition definition) {
            // Two for any id containing "custom_sword", zero for every other id.
            return definition.entryId().contains("custom_sword") ? 2 : 0;
        }

        @Override
        public boolean conceptPrerequisiteMissing(String entryId) {
            return false;
        }

        @Override
        public void conceptAction(String entryId, ConceptDeconstructionService.Action action, int attunement) {
            // merge starts a missing id at 1. Other actions are ignored, and raised levels persist
            // across shots.
            if (action == ConceptDeconstructionService.Action.FUSE) {
                levels.merge(entryId, 1, Integer::sum);
            }
        }

        @Override
        public boolean guardianEffectSetting() {
            return true;
        }

        @Override
        public boolean suppressionSetting() {
            return false;
        }

        @Override
        public boolean guanlanCircular() {
            return false;
        }

        @Override
        public void revealEntry(String entryId) {}

        @Override
        public boolean doriaSanctuary() {
            return true;
        }

        private boolean loneKingShown = true;
        private int mallState = 1; // 0 new, 1 loaded

        @Override
        public MallView mall() {
            // mallState 0 gives the empty view; any other value gives one fixed populated view.
            return mallState == 0
                ? MallView.EMPTY
                : new MallView(3739, 132, 18, 2, true, true, 48213, 37L, 5, true);
        }

        @Override
        public void mallRefund() {}

        @Override
        public void openMonthlyCard() {}

        @Override
        public boolean loneKingAuraUnlocked() {
            return true;
        }

        @Override
        public boolean loneKingAuraShown() {
            return loneKingShown;
        }

        @Override
        public void toggleLoneKingAura() {
            // Stored on the screen, not the Tome, so the toggle survives fresh() into later shots.
            loneKingShown = !loneKingShown;
        }

        @Override
        public void openDoriaResonance() {}

        @Override
        public void titleAction(TitleScreenAction action, String titleId) {
            if (action == TitleScreenAction.OPEN) {
                // The title packet is built when the deferred task runs, and the tome field read
                // then is the current Tome.
                f_96541_.m_6937_(() -> tome.applyTitles(titles()));
            }
        }

        @Override
        public void appearanceAction(String entryId, WeaponAppearanceService.Action action,
                                     @Nullable UUID instanceId, int slot) {
            if (action == WeaponAppearanceService.Action.OPEN) {
                // Non-OPEN actions are ignored, so reforge requests change nothing in the preview.
                f_96541_.m_6937_(() -> tome.applyAppearance(selection()));
            }
        }

        @Override
        public List<ItemStack> inventory() {
            return List.of();
        }

        @Override
        public boolean legendMet(String advancementId) {
            // Only advancement ids containing "gentleman" depend on the flag; every other legend
            // is reported as met.
            return gentlemanMet || !advancementId.contains("gentleman");
        }

        @Override
        public void close() {}

        @Override
        public @Nullable UUID playerId() {
            return PLAYER;
        }
    }

    /**
     * Group entries are equipment even if a weapon tag also lists them. Weapon tag membership is
     * checked before equipment, and anything else falls back to ITEM.
     */
    static CodexCategory category(String id) {
        if (CodexEntries.groupForEntry(id).isPresent()) return CodexCategory.EQUIPMENT;
        if (WEAPONS.contains(id)) return CodexCategory.WEAPON;
        if (EQUIPMENT.contains(id)) return CodexCategory.EQUIPMENT;
        return CodexCategory.ITEM;
    }

    /**
     * Loading these tags initialises PreviewScreen, which also loads MYTHIC. A missing tag file
     * leaves the set empty, so every ungrouped id falls back to ITEM.
     */
    private static final Set<String> WEAPONS = Set.copyOf(PreviewScreen.tag("codex_weapons"));
    private static final Set<String> EQUIPMENT = Set.copyOf(PreviewScreen.tag("codex_equipment"));

    /**
     * In world mode this only starts the shutdown. The countdown, deletion and the final m_91395_
     * happen in onClientTick.
     */
    private static void finish(Minecraft minecraft, Path out) {
        if (worldStage == 2) {
            worldStage = 3;
            worldWait = 40; // Ticks to wait before deleting the world and stopping.
            // If no level is present the countdown still starts, and deleteWorld runs anyway.
            if (minecraft.f_91073_ != null) {
                // Leave the world so it is saved before being deleted.
                minecraft.f_91073_.m_7462_();
                minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
            }
            return;
        }
        // Without world mode the run ends here, right after the last shot.
        LOGGER.info("Codex preview finished: {}", out);
        minecraft.m_91395_();
    }
}
