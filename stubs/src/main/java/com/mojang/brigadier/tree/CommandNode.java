// Stand-in for Mojang's Brigadier CommandNode: a literal or an argument, its children and command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
    public final String name;
    public final ArgumentType<?> type;
    public final List<CommandNode<S>> children = new ArrayList<>();
    public Command<S> command;
    public Predicate<S> requirement = s -> true;

    public CommandNode(String name, ArgumentType<?> type) { this.name = name; this.type = type; }
}
