// Stand-in for Mojang's Brigadier ArgumentBuilder: a node with children, a requirement and a command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    protected final CommandNode<S> node;

    protected ArgumentBuilder(CommandNode<S> node) { this.node = node; }

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) { node.children.add(child.node); return getThis(); }
    public T executes(Command<S> command) { node.command = command; return getThis(); }
    public T requires(Predicate<S> requirement) { node.requirement = requirement; return getThis(); }
    /**
     * Returns the same node on each call; Brigadier builds a fresh one.
     */
    public CommandNode<S> build() { return node; }
}
