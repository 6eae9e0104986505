package com.example.mymod.title;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * One player title: its translation keys, its colour, whether it glows (drawn
 * bold), its auto-mode priority, whether it counts toward the collection, the
 * condition that unlocks it and who may see it.
 */
public record PlayerTitleDefinition(
        String id,
        String nameKey,
        String descriptionKey,
        String unlockHintKey,
        ChatFormatting color,
        boolean bold,
        int priority,
        boolean countsTowardCollection,
        Predicate<ServerPlayer> condition,
        Predicate<ServerPlayer> visibility) {

    public boolean matches(ServerPlayer player) {
        return condition.test(player);
    }

    public boolean visibleTo(ServerPlayer player) {
        return visibility.test(player);
    }

    /** The plain coloured name, as the catalog lists it. */
    public MutableComponent displayName() {
        return Component.m_237115_(nameKey).m_130940_(color);
    }

    /**
     * The name as worn before a player's name: the author title gets its nib, any
     * other title sits in 【brackets】 in its colour, bold when it glows.
     */
    public Component decoratedName() {
        if (PlayerTitleRegistry.AUTHOR_ID.equals(id)) {
            return AuthorTitleStyle.decorate(Component.m_237115_(nameKey));
        }
        MutableComponent name = Component.m_237113_("\u3010")
                .m_7220_(Component.m_237115_(nameKey))
                .m_130946_("\u3011")
                .m_130940_(color);
        return bold ? name.m_130940_(ChatFormatting.BOLD) : name;
    }

    /** The colour as 0xRRGGBB; 0xFFFFFF for a format without one. */
    public int rgbColor() {
        Integer rgb = color.m_126665_();
        return rgb == null ? 0xFFFFFF : rgb;
    }
}
