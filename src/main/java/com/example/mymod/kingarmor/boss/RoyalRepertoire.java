package com.example.mymod.kingarmor.boss;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * The King shows his whole kit: moves he was able to use but passed over grow more likely, a
 * move he just used grows less so.
 */
public final class RoyalRepertoire {
    private final EnumMap<RoyalDuelMove, Integer> passedOver = new EnumMap<>(RoyalDuelMove.class);

    /** Weight factor of a move: 1 plus 0.15 for each time it was passed over, capped at 1.6. */
    public double multiplier(RoyalDuelMove move) {
        return Math.min(1.6, 1.0 + 0.15 * passedOver.getOrDefault(move, 0));
    }

    /** The committed move starts over; the others that were legal were passed over once more. */
    public void committed(RoyalDuelMove move, Set<RoyalDuelMove> legal) {
        for (RoyalDuelMove other : legal) {
            if (other != move) passedOver.merge(other, 1, Integer::sum);
        }
        passedOver.remove(move);
    }

    /** Weighted random pick: roll is 0..1; NONE when nothing has weight. */
    public static RoyalDuelMove pick(Map<RoyalDuelMove, Double> scores, double roll) {
        double total = 0;
        for (double weight : scores.values()) total += Math.max(0, weight);
        if (total <= 0) return RoyalDuelMove.NONE;
        double at = roll * total;
        RoyalDuelMove last = RoyalDuelMove.NONE;
        for (Map.Entry<RoyalDuelMove, Double> entry : scores.entrySet()) {
            double weight = Math.max(0, entry.getValue());
            if (weight <= 0) continue;
            last = entry.getKey();
            if (at < weight) return last;
            at -= weight;
        }
        return last;
    }
}
