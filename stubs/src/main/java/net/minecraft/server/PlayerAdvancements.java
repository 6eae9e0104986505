// Stand-in for Minecraft's PlayerAdvancements: one player's progress on each advancement.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public class PlayerAdvancements {
    private final net.minecraft.server.level.ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(net.minecraft.server.level.ServerPlayer player) { this.player = player; }

    /** getOrStartProgress */
    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, AdvancementProgress::new);
    }

    /** award: true when the criterion was newly granted; completing the advancement is announced */
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress p = m_135996_(advancement);
        boolean wasDone = p.m_8193_();
        boolean granted = p.m_8196_(criterion);
        if (granted && !wasDone && p.m_8193_()) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AdvancementEvent.AdvancementEarnEvent(player));
        }
        // The game sends the change to the player's client, which keeps its own copy.
        if (granted && SimpleChannel.link != null && SimpleChannel.link.hasClient(player)) {
            NetworkRegistry.queue(false).add(() -> net.minecraft.client.Minecraft.m_91087_().f_91074_.f_108617_.getAdvancements().update(advancement, criterion));
        }
        return granted;
    }
}
