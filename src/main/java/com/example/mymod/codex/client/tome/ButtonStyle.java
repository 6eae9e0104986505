package com.example.mymod.codex.client.tome;

/**
 * How a tome button is dressed: filled in the chapter's ink, outlined, or a
 * warning red.
 */
enum ButtonStyle {
    PRIMARY,
    OUTLINE,
    WARNING
}
