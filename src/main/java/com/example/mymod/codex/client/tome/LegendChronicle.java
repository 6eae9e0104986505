package com.example.mymod.codex.client.tome;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * A legend's life story laid out as leaves (single pages) of lines. Each
 * chapter starts a fresh leaf with its title; its text comes from
 * {@code chapter.N.text}, paragraphs split by blank lines, and a paragraph of
 * just {@code ***} is a scene break. Two leaves make a spread.
 */
final class LegendChronicle {
    /** The text column of a page and the lines that fit on it. */
    static final float WIDTH = 232.0f;
    static final int LINES_PER_LEAF = 18;

    enum Kind {
        TITLE,
        TEXT,
        BREAK
    }

    record Line(Kind kind, String text) {
    }

    record Leaf(int chapter, List<Line> lines) {
    }

    private LegendChronicle() {
    }

    static List<Leaf> leaves(Font font, Legends.Legend legend) {
        List<Leaf> leaves = new ArrayList<>();
        for (int chapter = 1; chapter <= legend.chapters(); chapter++) {
            List<Line> lines = new ArrayList<>();
            lines.add(new Line(Kind.TITLE, Component.m_237115_(legend.key("chapter." + chapter + ".title")).getString()));
            String text = Component.m_237115_(legend.key("chapter." + chapter + ".text")).getString();
            for (String paragraph : text.split("\n\\s*\n")) {
                if (paragraph.strip().equals("***")) {
                    lines = add(leaves, chapter, lines, new Line(Kind.BREAK, ""));
                    continue;
                }
                for (FormattedText row : font.m_92865_().m_92414_(Component.m_237113_(paragraph.strip()), (int) WIDTH, Style.f_131099_)) {
                    lines = add(leaves, chapter, lines, new Line(Kind.TEXT, row.getString()));
                }
            }
            leaves.add(new Leaf(chapter, List.copyOf(lines)));
        }
        return leaves;
    }

    /** Adds a line, starting a new leaf of the same chapter when this one is full. */
    private static List<Line> add(List<Leaf> leaves, int chapter, List<Line> lines, Line line) {
        if (lines.size() >= LINES_PER_LEAF) {
            leaves.add(new Leaf(chapter, List.copyOf(lines)));
            lines = new ArrayList<>();
        }
        lines.add(line);
        return lines;
    }

    /** How many spreads the chronicle fills, two leaves to a spread. */
    static int spreads(Font font, Legends.Legend legend) {
        return (leaves(font, legend).size() + 1) / 2;
    }

    /** The chronicle spread (from 0) on which the chapter begins; 0 for an unknown chapter. */
    static int spreadOf(Font font, Legends.Legend legend, int chapter) {
        List<Leaf> leaves = leaves(font, legend);
        for (int i = 0; i < leaves.size(); i++) {
            if (leaves.get(i).chapter() == chapter) return i / 2;
        }
        return 0;
    }
}
