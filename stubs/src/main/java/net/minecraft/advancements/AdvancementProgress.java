// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement a player holds.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> obtained = new HashSet<>();

    public AdvancementProgress(Advancement advancement) { this.advancement = advancement; }

    /** isDone: every criterion obtained */
    public boolean m_8193_() { return !advancement.criteria().isEmpty() && obtained.containsAll(advancement.criteria()); }
    /** grantProgress */
    public boolean m_8196_(String criterion) { return advancement.criteria().contains(criterion) && obtained.add(criterion); }
}
