// Stand-in for Mojang's Brigadier LiteralArgumentBuilder.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    /**
     * Null type marks a literal; Brigadier uses LiteralCommandNode instead.
     */
    protected LiteralArgumentBuilder(String literal) { super(new CommandNode<>(literal, null)); }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }
}
