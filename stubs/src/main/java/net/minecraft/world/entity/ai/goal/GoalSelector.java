// Stand-in for Minecraft's GoalSelector: only what this mod calls. It keeps the goals it is given.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {
    private final List<Goal> goals = new ArrayList<>();

    public List<Goal> goals() { return goals; }
}
