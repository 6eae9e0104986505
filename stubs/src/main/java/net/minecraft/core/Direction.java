// Stand-in for Minecraft's Direction: only what this mod calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x, y, z;

    Direction(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    /** getStepX */ public int m_122429_() { return x; }
    /** getStepY */ public int m_122430_() { return y; }
    /** getStepZ */ public int m_122431_() { return z; }
    /** getNearest */
    public static Direction m_122372_(double dx, double dy, double dz) {
        Direction best = NORTH;
        // Starting at negative infinity makes a zero vector give DOWN, the first direction, unlike
        // Minecraft, which starts at Float.MIN_VALUE and gives NORTH.
        double most = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            double dot = dx * d.x + dy * d.y + dz * d.z;
            if (dot > most) { most = dot; best = d; }
        }
        return best;
    }

    /** The faces of one plane. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final java.util.List<Direction> faces;
        Plane(Direction... faces) { this.faces = java.util.List.of(faces); }

        @Override public java.util.Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
