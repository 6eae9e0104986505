package com.example.mymod.client;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * The tooltip of a legendary item: a short summary with a "hold shift" hint,
 * or, with shift held, the full detail. Lines are numbered translation keys
 * ({@code prefix.0}, {@code prefix.1}, ...).
 */
public final class LegendaryTooltip {
    private LegendaryTooltip() {
    }

    /**
     * Adds {@code key.detail.N} with shift held, else {@code key.summary.N} and
     * the shift hint.
     *
     * @return whether the detail was shown
     */
    public static boolean summaryOrDetail(List<Component> tooltip, String key) {
        if (ClientTooltipContext.hasShiftDown()) {
            lines(tooltip, key + ".detail");
            return true;
        }
        lines(tooltip, key + ".summary");
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_info").m_130940_(ChatFormatting.DARK_GRAY));
        return false;
    }

    /**
     * Adds {@code prefix.0}, {@code prefix.1}, ... while the language has them; a
     * language without any numbered line gets the prefix itself as one line.
     */
    public static void lines(List<Component> tooltip, String prefix) {
        Language language = Language.m_128107_();
        int i = 0;
        while (language.m_6722_(prefix + "." + i)) {
            tooltip.add(Component.m_237115_(prefix + "." + i).m_130940_(ChatFormatting.GRAY));
            i++;
        }
        if (i == 0) tooltip.add(Component.m_237115_(prefix).m_130940_(ChatFormatting.GRAY));
    }
}
