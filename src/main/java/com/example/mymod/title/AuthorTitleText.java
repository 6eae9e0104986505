package com.example.mymod.title;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;

/**
 * Finds and removes the author title's components, recognised by their
 * {@link AuthorTitleStyle#MARK} insertion, inside a {@link Component}.
 */
public final class AuthorTitleText {

    private AuthorTitleText() {}

    /** True when any part of the component carries the title mark. */
    public static boolean carriesTitle(Component component) {
        // Checks this part's own insertion first, then its siblings depth-first.
        if (AuthorTitleStyle.MARK.equals(component.m_7383_().m_131189_())) {
            return true;
        }
        for (Component sibling : component.m_7360_()) {
            if (carriesTitle(sibling)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A copy of the component without the marked parts and without the single
     * plain space that follows them.
     */
    public static MutableComponent strip(Component component) {
        // One flag is shared by the whole walk, so a mark arms the drop for the next literal
        // visited in order. A marked root yields null, replaced by an empty component.
        MutableComponent out = strip(component, new boolean[] {false});
        return out != null ? out : Component.m_237119_();
    }

    private static MutableComponent strip(Component component, boolean[] dropLeadingSpace) {
        if (AuthorTitleStyle.MARK.equals(component.m_7383_().m_131189_())) {
            dropLeadingSpace[0] = true;
            return null;
        }
        ComponentContents contents = component.m_214077_();
        // Only a leaf literal exactly " " is dropped, and at most one per mark.
        if (dropLeadingSpace[0] && contents instanceof LiteralContents literal
                && literal.f_237368_().equals(" ") && component.m_7360_().isEmpty()) {
            dropLeadingSpace[0] = false;
            return null;
        }
        // Any non-empty content disarms the flag, so a space not directly after the mark survives.
        // Empty containers leave it armed.
        if (contents != ComponentContents.f_237124_) {
            dropLeadingSpace[0] = false;
        }

        // Rebuilt with the same contents and style, keeping only siblings that survive stripping.
        MutableComponent out = MutableComponent.m_237204_(contents).m_6270_(component.m_7383_());
        for (Component sibling : component.m_7360_()) {
            MutableComponent kept = strip(sibling, dropLeadingSpace);
            if (kept != null) {
                out.m_7220_(kept);
            }
        }
        return out;
    }
}
