// Stand-in for Minecraft's ClientAdvancements: the client's own copy of its player's advancement progress, as the server sends it.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;

public class ClientAdvancements {
    /** The game's listener: the advancement tree's five callbacks, the progress and the selected tab. */
    public interface Listener {
        void onAddAdvancementRoot(Advancement advancement);
        void onRemoveAdvancementRoot(Advancement advancement);
        void onAddAdvancementTask(Advancement advancement);
        void onRemoveAdvancementTask(Advancement advancement);
        void onAdvancementsCleared();
        void onUpdateAdvancementProgress(Advancement advancement, AdvancementProgress progress);
        void onSelectedTabChanged(Advancement advancement);
    }

    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    private Listener listener;

    /** update: a criterion the server granted arrives (the game's packet carries every change of a tick) */
    public void update(Advancement advancement, String criterion) {
        AdvancementProgress p = progress.computeIfAbsent(advancement, AdvancementProgress::new);
        p.m_8196_(criterion);
        if (listener != null) listener.onUpdateAdvancementProgress(advancement, p);
    }

    /** setListener: the new listener hears the progress held so far */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (listener != null) progress.forEach(listener::onUpdateAdvancementProgress);
    }
}
