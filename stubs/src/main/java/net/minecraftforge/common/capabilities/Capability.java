// Stand-in for Forge's Capability: only what this mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

public final class Capability<T> {
    private final String name;

    Capability(String name) { this.name = name; }

    public String getName() { return name; }

    /** The holder when asked for this capability, an empty optional otherwise. */
    @SuppressWarnings("unchecked")
    public <R> LazyOptional<R> orEmpty(Capability<R> asked, LazyOptional<T> instance) {
        return this == asked ? (LazyOptional<R>) instance : LazyOptional.empty();
    }
}
