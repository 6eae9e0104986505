// Stand-in for Mojang's Brigadier RequiredArgumentBuilder.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.tree.CommandNode;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    /**
     * Brigadier makes an ArgumentCommandNode in build(), not here.
     */
    private RequiredArgumentBuilder(String name, ArgumentType<T> type) { super(new CommandNode<>(name, type)); }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) { return new RequiredArgumentBuilder<>(name, type); }

    @Override protected RequiredArgumentBuilder<S, T> getThis() { return this; }
}
