/*
 * Holds the fixed content of the codex's legend pages and draws the skill sigils shown on them.
 * Skill, Arm and Legend records carry each legend's lang-key stem, colours, puppet factory, arms
 * and skills, and five Legend constants are gathered in ALL, where get finds one by id. Which
 * skills a page lists is not fixed: visibleSkills and skillSpreads re-read arenaKnown on every
 * call, so the same Legend can report a different skill count once the local player has entered
 * the ember arena. The puppet factories build a fresh entity each time they are called. glyph
 * paints any Glyph with HudPainter and TomeDraw primitives, scaling every offset by the radius r.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingUnitFactory;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;
import com.example.mymod.title.PlayerTitleRegistry;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Static data behind the codex's legend pages: each legend's identity, arms and skills, plus the
 * glyphs drawn for those skills.
 */
final class Legends {

    /** Run modes a skill appears in, as bit flags. */
    static final int DUNGEON = 1;
    /**
     * The flags are distinct powers of two, so a skill's modes can combine them with |, for
     * example DUNGEON | ARENA | LEGION = 1 | 4 | 8 = 13, and a single mode is tested with a
     * bitwise &.
     */
    static final int HARDCORE = 2;
    static final int ARENA = 4;
    static final int LEGION = 8;

    /**
     * One skill entry; key is the stem for its name, tag and desc lang keys, quote is an optional
     * message key, and modes is a set of the flag bits above (0 for skills not split by mode).
     */
    record Skill(String key, Glyph glyph, boolean ultimate, @Nullable String quote, int modes) {
        /** A skill with no mode flags. */
        Skill(String key, Glyph glyph, boolean ultimate, @Nullable String quote) {
            // Used by the new-king and gentleman tables, whose skills all carry 0 and so are never
            // treated as arena-only.
            this(key, glyph, ultimate, quote, 0);
        }

        /**
         * Same as the four-argument form with no quote.
         */
        Skill(String key, Glyph glyph, boolean ultimate) {
            this(key, glyph, ultimate, null, 0);
        }

        /**
         * Used by the champion tables; every skill built here has a null quote.
         */
        static Skill of(String key, Glyph glyph, boolean ultimate, int modes) {
            return new Skill(key, glyph, ultimate, null, modes);
        }

        /**
         * Only an exact match counts, so a skill with modes ARENA (4) is arena-only while DUNGEON
         * | ARENA (5) or 0 is not.
         */
        boolean arenaOnly() {
            return modes == ARENA;
        }
    }

    /** Every run mode, in flag order. */
    static final int[] MODES = {DUNGEON, HARDCORE, ARENA, LEGION};

    /** Skills shown per spread. */
    static final int SKILLS_PER_SPREAD = 4;

    /**
     * True when the local player is an author or has entered the ember arena at least once; until
     * then arena-only skills stay hidden.
     */
    static boolean arenaKnown() {
        // When the client's f_91074_ is null the author check is skipped and only the arena flag
        // decides; the method takes no arguments and reads client state on each call, so its
        // answer can change during a session.
        Minecraft mc = Minecraft.m_91087_();
        return (mc.f_91074_ != null && PlayerTitleRegistry.isAuthor(mc.f_91074_.m_20148_()))
                || EmberArenaClient.everEntered();
    }

    /** What an arm is: something wielded, or something ridden. */
    enum ArmKind {
        WEAPON,
        MOUNT
    }

    /**
     * An arm fills only the fields its kind needs: item arms set item, part arms set glyph and
     * part, mount arms set model and modelHeight; the factories below leave every other field null
     * or 0f.
     */
    record Arm(String key, ArmKind kind, @Nullable Supplier<Item> item, @Nullable Glyph glyph,
               @Nullable Function<Level, LivingEntity> model, float modelHeight, @Nullable List<String> part) {
        /**
         * The supplier is stored, not resolved, so the item is looked up only when stack or
         * Legend.armName calls get.
         */
        static Arm item(String key, Supplier<Item> item) {
            return new Arm(key, ArmKind.WEAPON, item, null, null, 0f, null);
        }

        /** A weapon shown by a glyph and the model part path it sits on. */
        static Arm part(String key, Glyph glyph, List<String> path) {
            // The path lists model part names from the root outward, as in waist, torso,
            // right_arm, lance for the gentleman.
            return new Arm(key, ArmKind.WEAPON, null, glyph, null, 0f, path);
        }

        /**
         * The model function is called with a Level to build a fresh entity, and height is the
         * value the page pairs with it, 3.1f for the steed.
         */
        static Arm mount(String key, Function<Level, LivingEntity> model, float height) {
            return new Arm(key, ArmKind.MOUNT, null, null, model, height, null);
        }

        /**
         * Builds a new stack on every call; part and mount arms have no item and get the shared
         * ItemStack.f_41583_ constant instead.
         */
        ItemStack stack() {
            return item == null ? ItemStack.f_41583_ : new ItemStack(item.get());
        }
    }

    /** Page background style. */
    enum Paper {
        PLAIN,
        ASHES,
        ROSE
    }

    /**
     * One codex page set; ink, ember and hand are 0xRRGGBB colours, chapters is a count, and modes
     * is true only for the three champions, whose skills carry mode flags.
     */
    record Legend(String id, String advancement, int ink, int ember, float height, float head,
                  String quote, Function<Level, LivingEntity> puppet, List<Arm> arms, List<Skill> skills, int chapters,
                  Paper paper, int hand, boolean modes) {
        Legend(String id, String advancement, int ink, int ember, float height, float head,
               String quote, Function<Level, LivingEntity> puppet, List<Arm> arms, List<Skill> skills, int chapters,
               Paper paper, int hand) {
            // The new king and gentleman use this form, so their modes flag is false.
            this(id, advancement, ink, ember, height, head, quote, puppet, arms, skills, chapters, paper, hand, false);
        }

        /** The skills shown to this reader; arena-only ones are left out until the arena is known. */
        List<Skill> visibleSkills() {
            // Once the arena is known the stored list is returned unchanged, so callers must not
            // modify it.
            if (arenaKnown()) return skills;
            // Builds a new list each call, keeping the original order minus arena-only skills; for
            // huguan this drops snipe and duel, leaving 7 of 9.
            return skills.stream().filter(s -> !s.arenaOnly()).toList();
        }

        Component name() {
            // Built from key("name"), for the new king the key is
            // codex.fantasyweapons.legend.new_king.name.
            return Component.m_237115_(key("name"));
        }

        Component epithet() {
            return Component.m_237115_(key("epithet"));
        }

        /** Lang key under this legend's codex prefix. */
        String key(String part) {
            // part is appended after a dot, so key("arm.steed.role") for the gentleman yields
            // codex.fantasyweapons.legend.gentleman.arm.steed.role.
            return "codex.fantasyweapons.legend." + id + "." + part;
        }

        /** Item arms use the item's own name; the others use the legend's lang key. */
        Component armName(Arm arm) {
            // Part and mount arms have a null item and fall through to arm.<key>.name; item arms
            // call the supplier here, so the registry item must exist by the time a page is drawn.
            return arm.item() != null
                    ? Component.m_237115_(arm.item().get().m_5524_())
                    : Component.m_237115_(key("arm." + arm.key() + ".name"));
        }

        Component armRole(Arm arm) {
            // Every arm, item arms included, takes its role text from the legend's own key.
            return Component.m_237115_(key("arm." + arm.key() + ".role"));
        }

        Component skillName(Skill skill) {
            // Skill keys sit under skill.<key>, so a legend may reuse a key such as duel or vault
            // that another legend also uses without the texts clashing.
            return Component.m_237115_(key("skill." + skill.key() + ".name"));
        }

        Component skillTag(Skill skill) {
            return Component.m_237115_(key("skill." + skill.key() + ".tag"));
        }

        Component skillText(Skill skill) {
            return Component.m_237115_(key("skill." + skill.key() + ".desc"));
        }

        int skillSpreads() {
            // Rounds up by adding SKILLS_PER_SPREAD - 1 before dividing; jinjun has 13 skills,
            // giving (13 + 3) / 4 = 4 spreads once the arena is known and (12 + 3) / 4 = 3 before,
            // while an empty list gives 0.
            return (visibleSkills().size() + SKILLS_PER_SPREAD - 1) / SKILLS_PER_SPREAD;
        }
    }

    /**
     * The new king's skills carry no mode flags, so all 12 always show, giving (12 + 3) / 4 = 3
     * spreads; the first three arms reuse the item suppliers the puppet also equips.
     */
    static final Legend NEW_KING = new Legend(
            "new_king",
            "fantasyweapons:boss_battles/ember_throne_first_clear",
            0xF0A457, 0xE0643C, 2.35f, 1.95f,
            "message.fantasyweapons.new_king.champion_second.second",
            Legends::newKing,
            List.of(Arm.item("victory", MyMod.VICTORY), Arm.item("ochokochi", MyMod.Ochokochi),
                    Arm.item("blazing_sun", MyMod.BLAZING_SUN), Arm.item("spirit_fox", MyMod.SPIRIT_FOX),
                    Arm.item("moon_rite", MyMod.MOON_RITE)),
            List.of(
                    new Skill("crown", Glyph.CROWN, false, "message.fantasyweapons.new_king.address.king"),
                    new Skill("chest", Glyph.CUIRASS, false),
                    new Skill("legs", Glyph.CONQUEST, false),
                    new Skill("boots", Glyph.BASTION, false),
                    new Skill("armies", Glyph.ARMIES, false, "message.fantasyweapons.new_king.lone_king.absorbed"),
                    new Skill("meteor", Glyph.METEOR, true, "message.fantasyweapons.new_king.lone_king.challenge"),
                    new Skill("victory", Glyph.GREATSWORD, true),
                    new Skill("cavalry", Glyph.HORSESHOE, true),
                    new Skill("stomp", Glyph.STOMP, true),
                    new Skill("leap", Glyph.SUN, false),
                    new Skill("moon_rite", Glyph.MOON, false, "message.fantasyweapons.new_king.champion_first.yueshen"),
                    new Skill("spirit_fox", Glyph.FOX, false, "message.fantasyweapons.new_king.champion_first.huguan")
            ),
            8, Paper.ASHES, 0xD6E6FF);

    /**
     * The gentleman's weapon is a part arm located by model path and the steed is a mount arm with
     * its own puppet, so neither has an item stack; its 11 skills give 3 spreads.
     */
    static final Legend GENTLEMAN = new Legend(
            "gentleman",
            "fantasyweapons:boss_battles/gentleman_first_clear",
            0xF08A9C, 0xE8C66A, 3.2f, 2.2f,
            "gentleman.line.salute",
            Legends::knight,
            List.of(Arm.part("lance", Glyph.LANCE, List.of("waist", "torso", "right_arm", "lance")),
                    Arm.mount("steed", Legends::steed, 3.1f)),
            List.of(
                    new Skill("prayer", Glyph.CANDLE, false, "gentleman.line.prayer_begin"),
                    new Skill("old_horse", Glyph.HORSESHOE, false, "gentleman.line.steed_first"),
                    new Skill("bless", Glyph.BLESS, false, "gentleman.line.bless"),
                    new Skill("court", Glyph.COURT, true, "gentleman.line.court"),
                    new Skill("ride", Glyph.RIDE, true, "gentleman.line.ride"),
                    new Skill("windmill", Glyph.WINDMILL, false, "gentleman.line.charge"),
                    new Skill("lady", Glyph.DUEL, false, "gentleman.line.challenge"),
                    new Skill("helm", Glyph.HELM, false, "gentleman.line.helm"),
                    new Skill("trial", Glyph.TRIAL, false, "gentleman.line.trial"),
                    new Skill("vow", Glyph.ROSE, true, "gentleman.line.vow"),
                    new Skill("chosen", Glyph.LANCE, false, "gentleman.line.chosen_parry")
            ),
            6, Paper.ROSE, 0xF7B9C8);

    /**
     * The three champions share the new king's first-clear advancement id, written here once for
     * their three tables.
     */
    private static final String THRONE = "fantasyweapons:boss_battles/ember_throne_first_clear";

    /**
     * Short aliases that keep the champion skill tables on one line each; D | A | LG equals 13 and
     * H | A equals 6.
     */
    private static final int D = DUNGEON;
    private static final int H = HARDCORE;
    private static final int A = ARENA;
    private static final int LG = LEGION;

    /** The three old-kingdom champions, each shown as a champion puppet with per-mode skills. */
    static final Legend JINJUN = new Legend(
            "jinjun", THRONE,
            0xE8B85A, 0xF07A3A, 2.9f, 2.25f,
            "codex.fantasyweapons.legend.jinjun.quote",
            level -> champion(level, OldKingdomLegionKind.JINJUN),
            List.of(Arm.item("blazing_sun", MyMod.BLAZING_SUN), Arm.item("shield", () -> Items.f_42740_)),
            List.of(
                    Skill.of("meteor", Glyph.METEOR, true, D | A | LG),
                    Skill.of("cavalry", Glyph.HORSESHOE, true, D | A | LG),
                    Skill.of("sun_leap", Glyph.SUN, false, D | A),
                    Skill.of("warden", Glyph.BASTION, false, D | A | LG),
                    Skill.of("barrage", Glyph.ARMIES, true, H | A),
                    Skill.of("shield_bash", Glyph.SHIELD, false, H | A),
                    Skill.of("charge", Glyph.CONQUEST, false, H | A),
                    Skill.of("sweep", Glyph.SWEEP, false, H | A),
                    Skill.of("hook", Glyph.HOOK, false, H | A),
                    Skill.of("intercept", Glyph.DASH, false, H | A),
                    Skill.of("taunt", Glyph.ROAR, false, H | A),
                    Skill.of("vault", Glyph.VAULT, false, H | A),
                    Skill.of("duel", Glyph.EYE, false, A)),
            0, Paper.PLAIN, 0xF0D49A, true);

    /**
     * Among yueshen's 12 skills only duel is exactly ARENA; grace is LEGION only and stays
     * visible, so the page shows 11 or 12 skills and 3 spreads either way.
     */
    static final Legend YUESHEN = new Legend(
            "yueshen", THRONE,
            0xB8A4F0, 0x8FC4FF, 2.9f, 2.25f,
            "codex.fantasyweapons.legend.yueshen.quote",
            level -> champion(level, OldKingdomLegionKind.YUESHEN),
            List.of(Arm.item("moon_rite", MyMod.MOON_RITE), Arm.item("shield", () -> Items.f_42740_)),
            List.of(
                    Skill.of("moon_rite", Glyph.MOON, false, D | A),
                    Skill.of("curse", Glyph.CURSE, false, D | A),
                    Skill.of("blessing", Glyph.BLESS, false, D | A | LG),
                    Skill.of("rescue", Glyph.CANDLE, false, D | A),
                    Skill.of("full_moon", Glyph.FULL_MOON, true, H | A | LG),
                    Skill.of("veil", Glyph.VEIL, true, H | A),
                    Skill.of("moon_step", Glyph.STEP, false, H | A),
                    Skill.of("mirror", Glyph.MIRROR, false, H | A),
                    Skill.of("wheel", Glyph.WHEEL, false, H | A),
                    Skill.of("swap", Glyph.SWAP, false, H | A),
                    Skill.of("grace", Glyph.CROWN, false, LG),
                    Skill.of("duel", Glyph.EYE, false, A)),
            0, Paper.PLAIN, 0xD8CCFF, true);

    /**
     * Huguan has two arena-only skills, snipe and duel, so hiding them drops the page from 9
     * skills and 3 spreads to 7 skills and 2.
     */
    static final Legend HUGUAN = new Legend(
            "huguan", THRONE,
            0xF08A52, 0xFFD27A, 2.9f, 2.25f,
            "codex.fantasyweapons.legend.huguan.quote",
            level -> champion(level, OldKingdomLegionKind.HUGUAN),
            List.of(Arm.item("spirit_fox", MyMod.SPIRIT_FOX), Arm.item("sword", () -> Items.f_42383_)),
            List.of(
                    Skill.of("fox_bow", Glyph.BOW, false, D | A | LG),
                    Skill.of("escape", Glyph.FOX, false, D | A),
                    Skill.of("five_arrows", Glyph.ARROWS, true, D | A | LG),
                    Skill.of("parry", Glyph.PARRY, false, H | A | LG),
                    Skill.of("shadow", Glyph.DASH, false, H | A | LG),
                    Skill.of("zigzag", Glyph.ZIGZAG, false, H | A),
                    Skill.of("vault", Glyph.VAULT, true, H | A),
                    Skill.of("snipe", Glyph.SNIPE, false, A),
                    Skill.of("duel", Glyph.EYE, false, A)),
            0, Paper.PLAIN, 0xFFC9A0, true);

    /**
     * Must stay below the five constants: static fields initialise in source order, so placing it
     * earlier would hand List.of null entries, which it rejects with an exception during class
     * initialisation.
     */
    static final List<Legend> ALL = List.of(NEW_KING, JINJUN, YUESHEN, HUGUAN, GENTLEMAN);

    /**
     * Only static members are used; no instance is ever made.
     */
    private Legends() {
    }

    @Nullable
    static Legend get(String id) {
        // A linear scan in ALL order returning the first match; ids are assumed unique, as a
        // duplicate would be shadowed by the earlier entry.
        for (Legend legend : ALL) {
            if (legend.id().equals(id)) {
                return legend;
            }
        }
        // Unknown ids, and a null id since equals(null) is false, end up here, so callers must
        // handle a null result.
        return null;
    }

    private static LivingEntity newKing(Level level) {
        // A new boss entity is built and dressed on every call, with the king's armour in the four
        // armour slots and VICTORY in the main hand.
        NewKingBossEntity king = new NewKingBossEntity(ModEntityTypes.NEW_KING_BOSS.get(), level);
        king.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        king.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        king.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        king.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        king.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.VICTORY.get()));
        return king;
    }

    private static LivingEntity knight(Level level) {
        // The entity type's m_20615_ may yield null here, and this factory then returns null too,
        // so anything calling a Legend's puppet has to allow for a null entity.
        GentlemanKnightEntity knight = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
        if (knight == null) {
            return null;
        }
        // Look and stance are set on every new knight so the puppet always shows the same pose,
        // not whatever the entity would start with.
        knight.setLook(GentlemanKnightEntity.Look.BLESSED);
        knight.setStance(GentlemanKnightEntity.Stance.STAND);
        return knight;
    }

    private static LivingEntity champion(Level level, OldKingdomLegionKind kind) {
        // Each champion page passes its own OldKingdomLegionKind through a lambda, as this method
        // takes two arguments and cannot serve as a Function<Level, LivingEntity> on its own.
        return NewKingUnitFactory.championPuppet(level, kind);
    }

    private static LivingEntity steed(Level level) {
        // As with the knight, a null from m_20615_ is passed straight back to the caller.
        GentlemanSteedEntity steed = ModEntityTypes.GENTLEMAN_STEED.get().m_20615_(level);
        if (steed == null) {
            return null;
        }
        steed.setLook(GentlemanSteedEntity.Look.BLESSED);
        return steed;
    }

    // --- skill glyphs ------------------------------------------------------------------

    /** Vector sigils drawn for skills, arms and tabs, built from the painter's primitives. */
    enum Glyph {
        HELM_TAB, ARMIES, CONQUEST, METEOR, GREATSWORD, HORSESHOE, STOMP,
        SUN, MOON, FOX, CROWN, CUIRASS, BASTION, CANDLE, BLESS, COURT, RIDE, WINDMILL, DUEL,
        HELM, TRIAL, ROSE, LANCE,
        CURSE, FULL_MOON, VEIL, STEP, MIRROR, WHEEL, SWAP,
        BOW, ARROWS, PARRY, DASH, ZIGZAG, VAULT, SNIPE, EYE, SHIELD, SWEEP, HOOK, ROAR
    }

    static void glyph(HudPainter g, Glyph glyph, float cx, float cy, float r, int rgb, float alpha) {
        // Stroke width scales with the radius but never drops below 0.6, so r = 8 gives 1.04 while
        // r = 4 would give 0.52 and is raised to 0.6; every case multiplies its offsets by r, with
        // smaller y higher on the page, as ARMIES's raised middle banner shows.
        float w = Math.max(0.6f, r * 0.13f);
        // Every Glyph constant currently has a case; a constant added without one falls to default
        // and draws nothing.
        switch (glyph) {
            case HELM_TAB -> {
                // visor with a crest
                float[] xs = {cx - r * 0.62f, cx - r * 0.62f, cx - r * 0.35f, cx + r * 0.35f, cx + r * 0.62f, cx + r * 0.62f};
                float[] ys = {cy + r * 0.80f, cy - r * 0.20f, cy - r * 0.62f, cy - r * 0.62f, cy - r * 0.20f, cy + r * 0.80f};
                TomeDraw.closedStroke(g, xs, ys, 6, w * 1.3f, rgb, alpha);
                g.line(cx - r * 0.45f, cy + r * 0.05f, cx + r * 0.45f, cy + r * 0.05f, w * 1.2f, rgb, alpha);
                g.line(cx, cy + r * 0.05f, cx, cy + r * 0.80f, w, rgb, alpha * 0.8f);
                g.line(cx, cy - r * 0.62f, cx + r * 0.25f, cy - r * 0.95f, w * 1.4f, rgb, alpha);
                g.line(cx + r * 0.25f, cy - r * 0.95f, cx + r * 0.70f, cy - r * 0.85f, w * 1.1f, rgb, alpha * 0.8f);
            }
            case ARMIES -> {
                // three banners of the commanded ranks
                for (int i = -1; i <= 1; i++) {
                    float x = cx + i * r * 0.6f;
                    float top = cy - r * (i == 0 ? 0.95f : 0.7f);
                    g.line(x, top, x, cy + r * 0.9f, w, rgb, alpha);
                    g.tri(x, top, rgb, alpha, x + r * 0.42f, top + r * 0.18f, rgb, alpha, x, top + r * 0.38f, rgb, alpha);
                }
            }
            case CROWN -> {
                // three-pointed crown with a band and a jewel
                float[] xs = {cx - r * 0.8f, cx - r * 0.8f, cx - r * 0.4f, cx, cx + r * 0.4f, cx + r * 0.8f, cx + r * 0.8f};
                float[] ys = {cy + r * 0.55f, cy - r * 0.55f, cy - r * 0.05f, cy - r * 0.80f, cy - r * 0.05f, cy - r * 0.55f, cy + r * 0.55f};
                TomeDraw.closedStroke(g, xs, ys, 7, w * 1.3f, rgb, alpha);
                g.line(cx - r * 0.8f, cy + r * 0.30f, cx + r * 0.8f, cy + r * 0.30f, w, rgb, alpha * 0.8f);
                g.disc(cx, cy - r * 0.80f, r * 0.12f, rgb, alpha);
                g.diamond(cx, cy + r * 0.05f, r * 0.16f, rgb, alpha);
            }
            case CUIRASS -> {
                // breastplate outline with a centre ridge
                float[] xs = {cx - r * 0.75f, cx - r * 0.35f, cx, cx + r * 0.35f, cx + r * 0.75f, cx + r * 0.60f, cx, cx - r * 0.60f};
                float[] ys = {cy - r * 0.55f, cy - r * 0.80f, cy - r * 0.55f, cy - r * 0.80f, cy - r * 0.55f, cy + r * 0.55f, cy + r * 0.85f, cy + r * 0.55f};
                TomeDraw.closedStroke(g, xs, ys, 8, w * 1.3f, rgb, alpha);
                g.line(cx, cy - r * 0.50f, cx, cy + r * 0.70f, w, rgb, alpha * 0.7f);
                // An arc from 0.2 to π - 0.2 radians spans the lower half, since positive sine
                // moves down the page.
                g.ring(cx, cy + r * 0.05f, r * 0.45f, w * 0.8f, 0.2, Math.PI - 0.2, rgb, alpha * 0.6f);
            }
            case BASTION -> {
                // tower on a base, capped
                g.rect(cx - r * 0.28f, cy - r * 0.75f, cx + r * 0.28f, cy + r * 0.45f, rgb, alpha * 0.85f);
                g.rect(cx - r * 0.80f, cy + r * 0.50f, cx + r * 0.80f, cy + r * 0.72f, rgb, alpha);
                g.rect(cx - r * 0.45f, cy - r * 0.92f, cx + r * 0.45f, cy - r * 0.72f, rgb, alpha);
            }
            case CONQUEST -> {
                // Three upward chevrons at y = cy + 0.55r, cy + 0.05r and cy - 0.45r, with alpha
                // rising 0.55, 0.75, 0.95 so the top one is strongest.
                for (int i = 0; i < 3; i++) {
                    float y = cy + r * 0.55f - i * r * 0.5f;
                    g.line(cx - r * 0.7f, y + r * 0.3f, cx, y - r * 0.2f, w * 1.3f, rgb, alpha * (0.55f + 0.2f * i));
                    g.line(cx, y - r * 0.2f, cx + r * 0.7f, y + r * 0.3f, w * 1.3f, rgb, alpha * (0.55f + 0.2f * i));
                }
            }
            case METEOR -> {
                // The head sits lower right and three parallel streaks run to the upper left,
                // offset 0.18r apart across the trail, with the middle streak brighter at 0.9
                // against 0.5.
                g.disc(cx + r * 0.35f, cy + r * 0.35f, r * 0.32f, rgb, alpha);
                for (int i = -1; i <= 1; i++) {
                    g.line(cx + r * 0.2f + i * r * 0.18f, cy + r * 0.2f - i * r * 0.18f,
                            cx - r * 0.75f + i * r * 0.18f, cy - r * 0.75f - i * r * 0.18f, w, rgb, alpha * (i == 0 ? 0.9f : 0.5f));
                }
            }
            case GREATSWORD -> {
                // blade, crossguard, grip and pommel
                g.line(cx, cy - r * 0.95f, cx, cy + r * 0.45f, w * 2.2f, rgb, alpha);
                g.line(cx - r * 0.55f, cy + r * 0.45f, cx + r * 0.55f, cy + r * 0.45f, w * 1.4f, rgb, alpha);
                g.line(cx, cy + r * 0.45f, cx, cy + r * 0.90f, w * 1.3f, rgb, alpha);
                g.disc(cx, cy + r * 0.95f, r * 0.12f, rgb, alpha);
            }
            case HORSESHOE -> {
                // horseshoe with dark nail holes
                g.ring(cx, cy - r * 0.05f, r * 0.62f, w * 2f, Math.PI * 0.95, Math.PI * 2.05, rgb, alpha);
                g.line(cx - r * 0.62f, cy, cx - r * 0.5f, cy + r * 0.75f, w * 2f, rgb, alpha);
                g.line(cx + r * 0.62f, cy, cx + r * 0.5f, cy + r * 0.75f, w * 2f, rgb, alpha);
                for (int i = 0; i < 3; i++) {
                    // Holes at 1.15π, 1.5π and 1.85π sit on the arc itself, drawn in the fixed
                    // colour 0x101014 rather than rgb, so they stay dark whatever ink is passed.
                    double a = Math.PI * (1.15 + 0.35 * i);
                    g.disc(cx + (float) Math.cos(a) * r * 0.62f, cy - r * 0.05f + (float) Math.sin(a) * r * 0.62f, w * 0.7f, 0x101014, alpha);
                }
            }
            case STOMP -> {
                // The shaft ends in a downward-pointing head at cy + 0.35r, and the two arcs above
                // the impact point at cy + 0.6r spread at 0.55r and a fainter 0.9r.
                g.line(cx, cy - r * 0.9f, cx, cy + r * 0.1f, w * 1.8f, rgb, alpha);
                g.tri(cx - r * 0.3f, cy - r * 0.05f, rgb, alpha, cx + r * 0.3f, cy - r * 0.05f, rgb, alpha,
                        cx, cy + r * 0.35f, rgb, alpha);
                g.ring(cx, cy + r * 0.6f, r * 0.55f, w, Math.PI, Math.PI * 2, rgb, alpha * 0.8f);
                g.ring(cx, cy + r * 0.6f, r * 0.9f, w * 0.8f, Math.PI * 1.1, Math.PI * 1.9, rgb, alpha * 0.5f);
            }
            case SUN -> {
                g.disc(cx, cy, r * 0.36f, rgb, alpha);
                // Eight rays at steps of π/4, that is 45 degrees apart, each running from 0.55r to
                // 0.92r outside a core of radius 0.36r.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    g.line(cx + (float) Math.cos(a) * r * 0.55f, cy + (float) Math.sin(a) * r * 0.55f,
                            cx + (float) Math.cos(a) * r * 0.92f, cy + (float) Math.sin(a) * r * 0.92f, w * 1.2f, rgb, alpha);
                }
            }
            case MOON -> {
                // crescent crossed by a thin stroke
                g.ring(cx, cy, r * 0.72f, w * 2.6f, Math.PI * 0.55, Math.PI * 1.95, rgb, alpha);
                g.line(cx + r * 0.20f, cy - r * 0.90f, cx - r * 0.60f, cy + r * 0.85f, w * 0.8f, rgb, alpha * 0.6f);
            }
            case FOX -> {
                // fox head with ears and eyes
                float[] xs = {cx - r * 0.85f, cx - r * 0.45f, cx, cx + r * 0.45f, cx + r * 0.85f, cx};
                float[] ys = {cy - r * 0.85f, cy - r * 0.30f, cy - r * 0.35f, cy - r * 0.30f, cy - r * 0.85f, cy + r * 0.85f};
                TomeDraw.closedStroke(g, xs, ys, 6, w * 1.3f, rgb, alpha);
                g.disc(cx - r * 0.28f, cy - r * 0.05f, r * 0.10f, rgb, alpha);
                g.disc(cx + r * 0.28f, cy - r * 0.05f, r * 0.10f, rgb, alpha);
            }
            case CANDLE -> {
                // candle with a flame and a faint halo
                g.rect(cx - r * 0.20f, cy - r * 0.05f, cx + r * 0.20f, cy + r * 0.85f, rgb, alpha * 0.85f);
                g.tri(cx - r * 0.24f, cy - r * 0.20f, rgb, alpha, cx + r * 0.24f, cy - r * 0.20f, rgb, alpha,
                        cx, cy - r * 0.95f, rgb, alpha);
                // A faint arc over the flame at alpha 0.4, spanning 1.1π to 1.9π.
                g.ring(cx, cy - r * 0.45f, r * 0.55f, w * 0.6f, Math.PI * 1.1, Math.PI * 1.9, rgb, alpha * 0.4f);
            }
            case BLESS -> {
                // pennant on a staff with rays above
                g.line(cx - r * 0.30f, cy + r * 0.95f, cx - r * 0.30f, cy - r * 0.60f, w * 1.2f, rgb, alpha);
                g.tri(cx - r * 0.30f, cy - r * 0.45f, rgb, alpha, cx + r * 0.50f, cy - r * 0.25f, rgb, alpha,
                        cx - r * 0.30f, cy + r * 0.05f, rgb, alpha);
                for (int i = 0; i < 5; i++) {
                    // Five rays centred on straight up, -π/2, spaced 0.45 radians, so they fan 0.9
                    // radians to each side of the staff top at (cx - 0.3r, cy - 0.62r).
                    double a = -Math.PI / 2 + (i - 2) * 0.45;
                    g.line(cx - r * 0.30f + (float) Math.cos(a) * r * 0.30f, cy - r * 0.62f + (float) Math.sin(a) * r * 0.30f,
                            cx - r * 0.30f + (float) Math.cos(a) * r * 0.55f, cy - r * 0.62f + (float) Math.sin(a) * r * 0.55f,
                            w * 0.8f, rgb, alpha * 0.8f);
                }
            }
            case COURT -> {
                // circling arrow around a pennant
                g.ring(cx, cy, r * 0.85f, w, 0.3, Math.PI * 1.75, rgb, alpha * 0.8f);
                // The arrowhead sits on the ring's end at angle 1.75π, where cos and sin are about
                // ±0.707, putting the base point near (cx + 0.60r, cy - 0.60r) before the small
                // offsets.
                g.tri(cx + r * 0.85f * (float) Math.cos(Math.PI * 1.75) + r * 0.25f,
                        cy + r * 0.85f * (float) Math.sin(Math.PI * 1.75), rgb, alpha,
                        cx + r * 0.85f * (float) Math.cos(Math.PI * 1.75) - r * 0.10f,
                        cy + r * 0.85f * (float) Math.sin(Math.PI * 1.75) - r * 0.30f, rgb, alpha,
                        cx + r * 0.85f * (float) Math.cos(Math.PI * 1.75) - r * 0.15f,
                        cy + r * 0.85f * (float) Math.sin(Math.PI * 1.75) + r * 0.20f, rgb, alpha);
                g.line(cx - r * 0.15f, cy + r * 0.55f, cx - r * 0.15f, cy - r * 0.50f, w * 1.2f, rgb, alpha);
                g.tri(cx - r * 0.15f, cy - r * 0.50f, rgb, alpha, cx + r * 0.42f, cy - r * 0.32f, rgb, alpha,
                        cx - r * 0.15f, cy - r * 0.08f, rgb, alpha);
            }
            case RIDE -> {
                // a smaller horseshoe under three chevrons
                glyph(g, Glyph.HORSESHOE, cx, cy + r * 0.2f, r * 0.7f, rgb, alpha);
                for (int i = 0; i < 3; i++) {
                    // Chevron peaks at cx - 0.45r, cx and cx + 0.45r, all pointing up to cy -
                    // 0.85r.
                    float x = cx - r * 0.45f + i * r * 0.45f;
                    g.line(x - r * 0.15f, cy - r * 0.62f, x, cy - r * 0.85f, w, rgb, alpha * 0.8f);
                    g.line(x, cy - r * 0.85f, x + r * 0.15f, cy - r * 0.62f, w, rgb, alpha * 0.8f);
                }
            }
            case WINDMILL -> {
                // four sails around a hub
                for (int i = 0; i < 4; i++) {
                    // Sails point along the diagonals, starting at π/4 and turning π/2 each time;
                    // each sail triangle runs from 0.3r on its spar to the tip, with its third
                    // point 0.5 radians further round at 0.62r.
                    double a = Math.PI / 4 + i * Math.PI / 2;
                    float ex = cx + (float) Math.cos(a) * r * 0.85f;
                    float ey = cy + (float) Math.sin(a) * r * 0.85f;
                    g.line(cx, cy, ex, ey, w * 1.1f, rgb, alpha);
                    double b = a + 0.5;
                    g.tri(cx + (float) Math.cos(a) * r * 0.3f, cy + (float) Math.sin(a) * r * 0.3f, rgb, alpha * 0.6f,
                            ex, ey, rgb, alpha * 0.6f,
                            cx + (float) Math.cos(b) * r * 0.62f, cy + (float) Math.sin(b) * r * 0.62f, rgb, alpha * 0.6f);
                }
                g.disc(cx, cy, r * 0.14f, rgb, alpha);
            }
            case DUEL -> {
                // a rose struck through
                g.line(cx - r * 0.85f, cy + r * 0.85f, cx + r * 0.85f, cy - r * 0.85f, w * 1.2f, rgb, alpha * 0.8f);
                glyph(g, Glyph.ROSE, cx, cy, r * 0.62f, rgb, alpha);
            }
            case HELM -> {
                // rounded helm with a brim and faceplate
                g.ring(cx, cy + r * 0.25f, r * 0.62f, w * 2.2f, Math.PI, Math.PI * 2, rgb, alpha);
                g.line(cx - r * 0.95f, cy + r * 0.30f, cx - r * 0.25f, cy + r * 0.30f, w * 1.4f, rgb, alpha);
                g.line(cx + r * 0.25f, cy + r * 0.30f, cx + r * 0.95f, cy + r * 0.30f, w * 1.4f, rgb, alpha);
                g.ring(cx, cy + r * 0.30f, r * 0.25f, w, 0.0, Math.PI, rgb, alpha);
                g.ring(cx, cy + r * 0.25f, r * 0.95f, w * 0.6f, Math.PI * 1.15, Math.PI * 1.85, rgb, alpha * 0.5f);
            }
            case TRIAL -> {
                g.circle(cx, cy, r * 0.80f, w * 0.7f, rgb, alpha * 0.5f);
                for (int i = 0; i < 3; i++) {
                    // Diamonds at -π/2, π/6 and 5π/6 put one at the top and one at the lower left
                    // and lower right of the circle.
                    double a = -Math.PI / 2 + i * Math.PI * 2 / 3;
                    g.diamond(cx + (float) Math.cos(a) * r * 0.80f, cy + (float) Math.sin(a) * r * 0.80f, r * 0.26f, rgb, alpha);
                }
                g.diamondOutline(cx, cy, r * 0.25f, 0, w, rgb, alpha * 0.7f);
            }
            case ROSE -> {
                // five petals, a dark centre, stem and leaf
                for (int i = 0; i < 5; i++) {
                    // Petal centres start at straight up and step 2π/5; each petal's radius equals
                    // its offset, 0.36r, so neighbouring petals overlap around the dark centre at
                    // cy - 0.1r.
                    double a = Math.PI * 2 * i / 5 - Math.PI / 2;
                    g.disc(cx + (float) Math.cos(a) * r * 0.36f, cy - r * 0.10f + (float) Math.sin(a) * r * 0.36f, r * 0.36f, rgb, alpha * 0.85f);
                }
                g.disc(cx, cy - r * 0.10f, r * 0.30f, 0x101014, alpha * 0.5f);
                g.line(cx, cy + r * 0.35f, cx, cy + r * 0.95f, w * 1.1f, rgb, alpha);
                g.tri(cx, cy + r * 0.62f, rgb, alpha, cx + r * 0.40f, cy + r * 0.45f, rgb, alpha, cx + r * 0.15f, cy + r * 0.78f, rgb, alpha);
            }
            case CURSE -> {
                g.circle(cx, cy, r * 0.82f, w, rgb, alpha * 0.8f);
                for (int i = 0; i < 5; i++) {
                    // Five evenly spaced points on the circle, each joined inward to 0.35r by a
                    // spoke and marked with a small diamond.
                    double a = -Math.PI / 2 + i * Math.PI * 2 / 5;
                    float x = cx + (float) Math.cos(a) * r * 0.82f;
                    float y = cy + (float) Math.sin(a) * r * 0.82f;
                    g.line(x, y, cx + (float) Math.cos(a) * r * 0.35f, cy + (float) Math.sin(a) * r * 0.35f, w, rgb, alpha * 0.7f);
                    g.diamond(x, y, r * 0.13f, rgb, alpha);
                }
                g.disc(cx, cy, r * 0.16f, rgb, alpha);
            }
            case FULL_MOON -> {
                g.disc(cx + r * 0.15f, cy + r * 0.15f, r * 0.55f, rgb, alpha);
                // A small disc in the fixed dark colour at alpha 0.35 shades the right side of the
                // moon; the streaks to the upper left follow the same offset pattern as METEOR.
                g.disc(cx + r * 0.32f, cy, r * 0.12f, 0x101014, alpha * 0.35f);
                for (int i = -1; i <= 1; i++) {
                    g.line(cx - r * 0.35f + i * r * 0.20f, cy - r * 0.35f - i * r * 0.20f,
                            cx - r * 0.90f + i * r * 0.20f, cy - r * 0.90f - i * r * 0.20f, w * 0.8f, rgb, alpha * 0.5f);
                }
            }
            case VEIL -> {
                // An upper-half dome over a base line at cy + 0.45r, with a fainter inner arc and
                // a diamond inside.
                g.ring(cx, cy + r * 0.45f, r * 0.85f, w * 1.6f, Math.PI, Math.PI * 2, rgb, alpha);
                g.ring(cx, cy + r * 0.45f, r * 0.55f, w * 0.8f, Math.PI * 1.1, Math.PI * 1.9, rgb, alpha * 0.5f);
                g.line(cx - r * 0.95f, cy + r * 0.45f, cx + r * 0.95f, cy + r * 0.45f, w * 1.2f, rgb, alpha);
                g.diamond(cx, cy - r * 0.15f, r * 0.14f, rgb, alpha);
            }
            case STEP -> {
                // an arc, a landing point and a fading trail between them
                g.ring(cx - r * 0.30f, cy + r * 0.10f, r * 0.50f, w * 1.8f, Math.PI * 0.6, Math.PI * 1.9, rgb, alpha * 0.6f);
                g.disc(cx + r * 0.55f, cy - r * 0.45f, r * 0.20f, rgb, alpha);
                for (int i = 0; i < 3; i++) {
                    // k takes 0, 1/3 and 2/3, placing dots from (cx - 0.1r, cy - 0.05r) toward the
                    // landing disc with alpha 0.4, about 0.53 and about 0.67, brightening toward
                    // it.
                    float k = i / 3f;
                    g.disc(cx - r * 0.10f + k * r * 0.55f, cy - r * 0.05f - k * r * 0.35f, r * 0.06f, rgb, alpha * (0.4f + k * 0.4f));
                }
            }
            case MIRROR -> {
                // The incoming line is drawn at alpha 0.6 and the reflected one at 0.9, meeting at
                // (cx + 0.2r, cy) inside the arc.
                g.ring(cx - r * 0.10f, cy, r * 0.70f, w * 2.2f, Math.PI * 1.35, Math.PI * 2.65, rgb, alpha);
                g.line(cx - r * 0.95f, cy - r * 0.40f, cx + r * 0.20f, cy, w, rgb, alpha * 0.6f);
                g.line(cx + r * 0.20f, cy, cx - r * 0.95f, cy + r * 0.40f, w, rgb, alpha * 0.9f);
            }
            case WHEEL -> {
                // Two equal arcs half a turn apart, each leaving a gap of about 0.35π, around a
                // central hub.
                g.ring(cx, cy, r * 0.75f, w * 2f, 0.2, Math.PI * 0.85, rgb, alpha);
                g.ring(cx, cy, r * 0.75f, w * 2f, Math.PI + 0.2, Math.PI * 1.85, rgb, alpha);
                g.disc(cx, cy, r * 0.14f, rgb, alpha);
            }
            case SWAP -> {
                g.disc(cx - r * 0.6f, cy, r * 0.20f, rgb, alpha);
                g.disc(cx + r * 0.6f, cy, r * 0.20f, rgb, alpha);
                // The upper arc runs 1.15π to 1.85π and the lower 0.15π to 0.85π; the arrowheads
                // sit at the upper right and lower left, so the two arcs read as one rotation
                // between the discs.
                g.ring(cx, cy, r * 0.60f, w, Math.PI * 1.15, Math.PI * 1.85, rgb, alpha * 0.8f);
                g.ring(cx, cy, r * 0.60f, w, Math.PI * 0.15, Math.PI * 0.85, rgb, alpha * 0.8f);
                g.tri(cx + r * 0.45f, cy - r * 0.55f, rgb, alpha, cx + r * 0.20f, cy - r * 0.72f, rgb, alpha, cx + r * 0.25f, cy - r * 0.40f, rgb, alpha);
                g.tri(cx - r * 0.45f, cy + r * 0.55f, rgb, alpha, cx - r * 0.20f, cy + r * 0.72f, rgb, alpha, cx - r * 0.25f, cy + r * 0.40f, rgb, alpha);
            }
            case BOW -> {
                // The bow's arc is centred right of cx, so the limb curves on the left; the string
                // meets at (cx - 0.45r, cy), where the arrow starts and runs right to its head at
                // cx + 0.95r.
                g.ring(cx + r * 0.35f, cy, r * 0.85f, w * 1.6f, Math.PI * 0.62, Math.PI * 1.38, rgb, alpha);
                g.line(cx - r * 0.05f, cy - r * 0.78f, cx - r * 0.45f, cy, w * 0.6f, rgb, alpha * 0.8f);
                g.line(cx - r * 0.45f, cy, cx - r * 0.05f, cy + r * 0.78f, w * 0.6f, rgb, alpha * 0.8f);
                g.line(cx - r * 0.45f, cy, cx + r * 0.90f, cy, w, rgb, alpha);
                g.tri(cx + r * 0.95f, cy, rgb, alpha, cx + r * 0.70f, cy - r * 0.14f, rgb, alpha, cx + r * 0.70f, cy + r * 0.14f, rgb, alpha);
            }
            case ARROWS -> {
                for (int i = -2; i <= 2; i++) {
                    // Five arrows at -π/2 + i·0.32 for i = -2 to 2; x spreads by 0.95r but y by
                    // 1.4r from cy + 0.55r, so the centre arrow's tip lands at (cx, cy - 0.85r)
                    // and all leave from (cx, cy + 0.85r).
                    double a = -Math.PI / 2 + i * 0.32;
                    float ex = cx + (float) Math.cos(a) * r * 0.95f;
                    float ey = cy + r * 0.55f + (float) Math.sin(a) * r * 1.4f;
                    g.line(cx, cy + r * 0.85f, ex, ey, w * 0.8f, rgb, alpha * (i == 0 ? 1f : 0.75f));
                    g.disc(ex, ey, r * 0.09f, rgb, alpha);
                }
            }
            case PARRY -> {
                // Two crossed strokes, the second dimmer at 0.8, with a star over the crossing
                // point.
                g.line(cx - r * 0.80f, cy + r * 0.80f, cx + r * 0.60f, cy - r * 0.60f, w * 1.5f, rgb, alpha);
                g.line(cx + r * 0.80f, cy + r * 0.80f, cx - r * 0.60f, cy - r * 0.60f, w * 1.5f, rgb, alpha * 0.8f);
                g.star(cx, cy, 4, r * 0.40f, r * 0.08f, 0, rgb, alpha);
            }
            case DASH -> {
                g.line(cx - r * 0.90f, cy + r * 0.25f, cx + r * 0.90f, cy - r * 0.25f, w * 1.8f, rgb, alpha);
                for (int i = 0; i < 3; i++) {
                    // Speed lines at y = cy + 0.30r, 0.47r and 0.64r below centre, each ending a
                    // little further right than the last.
                    float y = cy + r * 0.55f + i * r * 0.17f - r * 0.25f;
                    g.line(cx - r * 0.90f, y, cx - r * 0.20f + i * r * 0.15f, y - r * 0.20f, w * 0.6f, rgb, alpha * 0.5f);
                }
            }
            case ZIGZAG -> {
                float[] xs = {cx - r * 0.85f, cx - r * 0.30f, cx + r * 0.25f, cx + r * 0.80f};
                float[] ys = {cy + r * 0.50f, cy - r * 0.30f, cy + r * 0.40f, cy - r * 0.50f};
                // Three segments join the four points, and dots mark only the last three points,
                // not the start.
                for (int i = 0; i < 3; i++) {
                    g.line(xs[i], ys[i], xs[i + 1], ys[i + 1], w * 1.2f, rgb, alpha);
                }
                for (int i = 1; i < 4; i++) {
                    g.disc(xs[i], ys[i], r * 0.10f, rgb, alpha);
                }
            }
            case VAULT -> {
                g.rect(cx - r * 0.75f, cy + r * 0.55f, cx - r * 0.15f, cy + r * 0.80f, rgb, alpha);
                g.ring(cx + r * 0.10f, cy + r * 0.55f, r * 0.65f, w * 1.1f, Math.PI * 1.05, Math.PI * 1.95, rgb, alpha * 0.8f);
                g.disc(cx + r * 0.10f, cy - r * 0.10f, r * 0.13f, rgb, alpha);
                // Three faint lines fan from the disc to cy + 0.75r at x offsets -0.45r, 0 and
                // +0.45r.
                for (int i = -1; i <= 1; i++) {
                    g.line(cx + r * 0.10f, cy - r * 0.10f, cx + r * 0.10f + i * r * 0.45f, cy + r * 0.75f, w * 0.6f, rgb, alpha * 0.6f);
                }
            }
            case SNIPE -> {
                // A crosshair whose four arms stop 0.30r from the centre, leaving room for the
                // small centre dot.
                g.circle(cx, cy, r * 0.62f, w, rgb, alpha);
                g.line(cx - r * 0.95f, cy, cx - r * 0.30f, cy, w, rgb, alpha);
                g.line(cx + r * 0.30f, cy, cx + r * 0.95f, cy, w, rgb, alpha);
                g.line(cx, cy - r * 0.95f, cx, cy - r * 0.30f, w, rgb, alpha);
                g.line(cx, cy + r * 0.30f, cx, cy + r * 0.95f, w, rgb, alpha);
                g.disc(cx, cy, r * 0.10f, rgb, alpha);
            }
            case EYE -> {
                // The upper lid is an arc of a ring centred below at cy + 0.55r and the lower lid
                // an arc of one centred above, so they meet at the corners; the pupil uses the
                // fixed dark colour.
                g.ring(cx, cy + r * 0.55f, r * 0.95f, w * 1.2f, Math.PI * 1.22, Math.PI * 1.78, rgb, alpha);
                g.ring(cx, cy - r * 0.55f, r * 0.95f, w * 1.2f, Math.PI * 0.22, Math.PI * 0.78, rgb, alpha);
                g.disc(cx, cy, r * 0.26f, rgb, alpha);
                g.disc(cx, cy, r * 0.10f, 0x101014, alpha * 0.7f);
            }
            case SHIELD -> {
                // A flat top at cy - 0.8r, straight sides down to cy + 0.1r and a point at cy +
                // 0.9r, crossed by a faint vertical and horizontal bar.
                float[] xs = {cx - r * 0.70f, cx + r * 0.70f, cx + r * 0.70f, cx, cx - r * 0.70f};
                float[] ys = {cy - r * 0.80f, cy - r * 0.80f, cy + r * 0.10f, cy + r * 0.90f, cy + r * 0.10f};
                TomeDraw.closedStroke(g, xs, ys, 5, w * 1.4f, rgb, alpha);
                g.line(cx, cy - r * 0.70f, cx, cy + r * 0.75f, w, rgb, alpha * 0.6f);
                g.line(cx - r * 0.60f, cy - r * 0.15f, cx + r * 0.60f, cy - r * 0.15f, w, rgb, alpha * 0.6f);
            }
            case SWEEP -> {
                g.ring(cx, cy, r * 0.75f, w * 1.4f, 0.4, Math.PI * 1.85, rgb, alpha);
                // The arrowhead sits at the arc's start angle of 0.4 radians, about (cx + 0.69r,
                // cy + 0.29r) since cos 0.4 ≈ 0.921 and sin 0.4 ≈ 0.389.
                g.tri(cx + r * 0.75f * (float) Math.cos(0.4) + r * 0.20f, cy + r * 0.75f * (float) Math.sin(0.4) - r * 0.10f, rgb, alpha,
                        cx + r * 0.75f * (float) Math.cos(0.4) - r * 0.20f, cy + r * 0.75f * (float) Math.sin(0.4) - r * 0.15f, rgb, alpha,
                        cx + r * 0.75f * (float) Math.cos(0.4), cy + r * 0.75f * (float) Math.sin(0.4) + r * 0.25f, rgb, alpha);
                g.line(cx - r * 0.35f, cy + r * 0.35f, cx + r * 0.35f, cy - r * 0.35f, w * 1.3f, rgb, alpha);
            }
            case HOOK -> {
                g.line(cx - r * 0.85f, cy + r * 0.85f, cx + r * 0.25f, cy - r * 0.25f, w * 0.7f, rgb, alpha * 0.7f);
                // The hook's arc runs from 0.9π to 2.3π, sweeping 1.4π around a centre at (cx +
                // 0.45r, cy - 0.25r), with the barb triangle at the left of its opening.
                g.ring(cx + r * 0.45f, cy - r * 0.25f, r * 0.32f, w * 1.6f, Math.PI * 0.9, Math.PI * 2.3, rgb, alpha);
                g.tri(cx + r * 0.10f, cy - r * 0.15f, rgb, alpha, cx + r * 0.25f, cy - r * 0.55f, rgb, alpha,
                        cx + r * 0.0f, cy - r * 0.40f, rgb, alpha);
            }
            case ROAR -> {
                // An upward arrow flanked by two pairs of arcs, one pair around angle 0 on the
                // right and one around π on the left, each with a brighter inner arc at 0.55r and
                // a fainter outer one at 0.85r.
                g.line(cx, cy + r * 0.90f, cx, cy - r * 0.60f, w * 1.4f, rgb, alpha);
                g.tri(cx - r * 0.20f, cy - r * 0.55f, rgb, alpha, cx + r * 0.20f, cy - r * 0.55f, rgb, alpha,
                        cx, cy - r * 0.95f, rgb, alpha);
                g.ring(cx, cy - r * 0.20f, r * 0.55f, w * 0.8f, -0.6, 0.6, rgb, alpha * 0.8f);
                g.ring(cx, cy - r * 0.20f, r * 0.85f, w * 0.7f, -0.5, 0.5, rgb, alpha * 0.5f);
                g.ring(cx, cy - r * 0.20f, r * 0.55f, w * 0.8f, Math.PI - 0.6, Math.PI + 0.6, rgb, alpha * 0.8f);
                g.ring(cx, cy - r * 0.20f, r * 0.85f, w * 0.7f, Math.PI - 0.5, Math.PI + 0.5, rgb, alpha * 0.5f);
            }
            case LANCE -> {
                // The shaft runs from lower left to upper right; the first triangle is the point
                // past its end and the second, slightly dimmer at 0.85, lies across the shaft
                // lower down.
                g.line(cx - r * 0.75f, cy + r * 0.90f, cx + r * 0.60f, cy - r * 0.75f, w * 1.3f, rgb, alpha);
                g.tri(cx + r * 0.60f, cy - r * 0.75f, rgb, alpha, cx + r * 0.95f, cy - r * 0.98f, rgb, alpha, cx + r * 0.75f, cy - r * 0.55f, rgb, alpha);
                g.tri(cx + r * 0.25f, cy - r * 0.35f, rgb, alpha * 0.85f, cx - r * 0.35f, cy - r * 0.55f, rgb, alpha * 0.85f, cx - r * 0.05f, cy + r * 0.0f, rgb, alpha * 0.85f);
            }
            // Draws nothing, so an unhandled constant leaves an empty slot on the page rather than
            // failing.
            default -> {
            }
        }
    }
}
