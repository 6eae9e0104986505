// Stand-in for Minecraft's ComponentContents: what a component holds besides its style and siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** EMPTY */ ComponentContents f_237124_ = new ComponentContents() {
        @Override public String toString() { return "empty"; }
    };
}
