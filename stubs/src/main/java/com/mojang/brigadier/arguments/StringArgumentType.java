// Stand-in for Mojang's Brigadier StringArgumentType (single words).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
    public static StringArgumentType word() { return new StringArgumentType(); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    /**
     * Any word passes here; Brigadier's word() allows only letters, digits and _ - . +.
     */
    @Override public String parse(String word) { return word; }
}
