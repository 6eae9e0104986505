package com.example.mymod.codex.client.tome;

/**
 * The inks of the tome: each chapter writes in its own ink, with a brighter
 * glow and a dark wash for filled areas (all 0xRRGGBB).
 */
final class TomeInk {
    /** Paper, body text and the book's leather. */
    static final int PAPER = 0x1A1820;
    static final int TEXT = 0xECE5D4;
    static final int MUTED = 0x928B7D;
    static final int LEATHER = 0x2A1E1A;

    private TomeInk() {
    }

    enum Chapter {
        ARCHIVE(0xD9B26A, 0xFFE2A8, 0x2A2418),
        LEGEND(0xD0654A, 0xFFB08C, 0x2C1A17),
        CONCEPT(0x8FA8E8, 0xC8D6FF, 0x1A1E2C),
        APPEARANCE(0xC48BE0, 0xEBC8FF, 0x241A2C),
        TITLE(0xE0C070, 0xFFF0B8, 0x2A2516),
        MALL(0xF08AA0, 0xFFC8D4, 0x2C1A20);

        final int ink;
        final int glow;
        final int wash;

        Chapter(int ink, int glow, int wash) {
            this.ink = ink;
            this.glow = glow;
            this.wash = wash;
        }
    }
}
