/*
 * Names one page of the tome as a value made of a kind, a string id whose meaning depends on the
 * kind (entry id, weapon id, legend slot or empty), an int index (entry or legend spread, legends
 * page, otherwise 0) and a category. Tab lists the book's tabs with their chapter ink and label
 * key. Tab.route() gives a tab's landing route and tab() maps any route back, so for every tab t,
 * t.route().tab() is t. chapter() follows that mapping to pick the ink a page draws in.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.codex.CodexCategory;

/**
 * Where the tome has turned to.
 */
record Route(Route.Kind kind, String entryId, int index, CodexCategory category) {

    /** The tabs of the book, each with its chapter ink and label key. */
    enum Tab {
        /**
         * Home and the three shelf tabs share the archive ink, so only tab() tells them apart.
         */
        HOME(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.tome.tab.home"),
        WEAPON(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.category.weapon.label"),
        EQUIPMENT(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.category.equipment.label"),
        ITEM(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.category.item.label"),
        LEGENDS(TomeInk.Chapter.LEGEND, "codex.fantasyweapons.tome.tab.legends"),
        CONCEPT(TomeInk.Chapter.CONCEPT, "codex.fantasyweapons.tome.tab.concept"),
        APPEARANCE(TomeInk.Chapter.APPEARANCE, "codex.fantasyweapons.tome.tab.appearance"),
        TITLES(TomeInk.Chapter.TITLE, "codex.fantasyweapons.tome.tab.titles"),
        MALL(TomeInk.Chapter.MALL, "codex.fantasyweapons.tome.tab.mall");

        final TomeInk.Chapter chapter;
        final String labelKey;

        Tab(TomeInk.Chapter chapter, String labelKey) {
            this.chapter = chapter;
            this.labelKey = labelKey;
        }

        /** Landing on a tab means: its shelf, first page. */
        Route route() {
            // This switch names every constant and has no default, so a new Tab constant will not
            // compile until its landing route is added; appearance lands with an empty weapon id
            // and legends on page 0.
            return switch (this) {
                case HOME -> Route.home();
                case WEAPON -> Route.shelf(CodexCategory.WEAPON);
                case EQUIPMENT -> Route.shelf(CodexCategory.EQUIPMENT);
                case ITEM -> Route.shelf(CodexCategory.ITEM);
                case CONCEPT -> Route.conceptShelf();
                case APPEARANCE -> Route.appearance("");
                case TITLES -> Route.titles();
                case LEGENDS -> Route.legends(0);
                case MALL -> Route.mall();
            };
        }
    }

    /**
     * SHELF and ENTRY are the only kinds whose category decides the tab; the other factories fill
     * category with WEAPON.
     */
    enum Kind {
        HOME,
        SHELF,
        ENTRY,
        CONCEPT_SHELF,
        CONCEPT,
        APPEARANCE,
        REFORGE,
        TITLES,
        LEGENDS,
        LEGEND,
        MALL
    }

    static Route home() {
        return new Route(Kind.HOME, "", 0, CodexCategory.WEAPON);
    }

    static Route shelf(CodexCategory category) {
        return new Route(Kind.SHELF, "", 0, category);
    }

    /**
     * The category is the shelf to return to, and it also picks which of the three shelf tabs the
     * entry wears; the spread is kept in index.
     */
    static Route entry(String entryId, CodexCategory backTo, int spread) {
        return new Route(Kind.ENTRY, entryId, spread, backTo);
    }

    static Route conceptShelf() {
        return new Route(Kind.CONCEPT_SHELF, "", 0, CodexCategory.WEAPON);
    }

    static Route concept(String entryId) {
        return new Route(Kind.CONCEPT, entryId, 0, CodexCategory.WEAPON);
    }

    static Route appearance(String weaponId) {
        return new Route(Kind.APPEARANCE, weaponId, 0, CodexCategory.WEAPON);
    }

    static Route reforge(String weaponId) {
        return new Route(Kind.REFORGE, weaponId, 0, CodexCategory.WEAPON);
    }

    static Route titles() {
        return new Route(Kind.TITLES, "", 0, CodexCategory.WEAPON);
    }

    static Route legends(int page) {
        return new Route(Kind.LEGENDS, "", page, CodexCategory.WEAPON);
    }

    /**
     * The slot is kept in the entryId component and the spread in index.
     */
    static Route legend(String slot, int spread) {
        return new Route(Kind.LEGEND, slot, spread, CodexCategory.WEAPON);
    }

    static Route mall() {
        return new Route(Kind.MALL, "", 0, CodexCategory.WEAPON);
    }

    /** Which tab this route wears — pages draw inside that tab's chapter. */
    Tab tab() {
        return switch (kind) {
            case HOME -> Tab.HOME;
            // The inner switch covers exactly three categories with no default, so a further
            // CodexCategory constant would stop this from compiling.
            case SHELF, ENTRY -> switch (category) {
                case WEAPON -> Tab.WEAPON;
                case EQUIPMENT -> Tab.EQUIPMENT;
                case ITEM -> Tab.ITEM;
            };
            case CONCEPT_SHELF, CONCEPT -> Tab.CONCEPT;
            case APPEARANCE, REFORGE -> Tab.APPEARANCE;
            case TITLES -> Tab.TITLES;
            case LEGENDS, LEGEND -> Tab.LEGENDS;
            case MALL -> Tab.MALL;
        };
    }

    TomeInk.Chapter chapter() {
        return tab().chapter;
    }
}
