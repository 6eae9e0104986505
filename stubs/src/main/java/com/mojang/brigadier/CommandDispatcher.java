// Stand-in for Mojang's Brigadier CommandDispatcher: registers command trees, parses a line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // Registering the same literal twice keeps two nodes and only the first is reachable,
        // unlike Brigadier, which merges them.
        root.children.add(node);
        return node;
    }

    public boolean knows(String line) {
        String first = line.trim().split("\\s+")[0];
        return root.children.stream().anyMatch(n -> n.type == null && n.name.equals(first));
    }

    /** Parses the words against the tree and runs the command at the end. */
    public int execute(String line, S source) throws CommandSyntaxException {
        String[] words = line.trim().split("\\s+");
        CommandNode<S> node = root;
        Map<String, Object> args = new HashMap<>();
        for (String word : words) {
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            // Children are tried in registration order, so an argument may take a word meant for a
            // literal; Brigadier tries a matching literal first.
            for (CommandNode<S> child : List.copyOf(node.children)) {
                if (!child.requirement.test(source)) continue;
                if (child.type == null) {
                    if (child.name.equals(word)) { next = child; break; }
                } else {
                    try {
                        args.put(child.name, child.type.parse(word));
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        failure = e;
                    }
                }
            }
            if (next == null) throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command: " + line);
            node = next;
        }
        if (node.command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        return node.command.run(new CommandContext<>(source, args));
    }
}
