package com.example.mymod.party;

import com.example.mymod.kingarmor.boss.EmberThroneInsignia;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

/**
 * The one place that knows which parts of the outside world are allowed to
 * add insignia to a party member's plate. Each provider is a plain function
 * over a live server player.
 *
 * <p>Adding a source is a single new entry appended to {@link #PROVIDERS}.
 */
public final class PartyPlates {
    /**
     * Provider order does not decide the display. order() sorts afterwards, and the stable sort
     * keeps provider order only for full ties.
     */
    private static final List<Function<ServerPlayer, Optional<PartyInsignia>>> PROVIDERS = List.of(
            EmberThroneInsignia::of);

    private PartyPlates() {}

    /**
     * Collects every insignia the member holds right now, ordered
     * most-impressive first (see {@link #order}) so the nameplate can simply
     * display the head of the list.
     */
    public static PartyPlate of(ServerPlayer player) {
        // A null player yields the empty plate rather than failing.
        if (player == null) return PartyPlate.NONE;
        List<PartyInsignia> collected = new ArrayList<>();
        for (var provider : PROVIDERS) provider.apply(player).ifPresent(collected::add);
        // vip falls back to 0 when the player's data does not resolve.
        int vip = PlayerDataAccess.get(player).resolve().map(data -> data.conscienceLedger().vip()).orElse(0);
        return new PartyPlate(order(collected), vip);
    }

    /**
     * Orders a collected set so the most impressive insignia is first. Rank is
     * the primary key (highest first) and clear count breaks ties within a
     * rank (highest first).
     */
    static List<PartyInsignia> order(List<PartyInsignia> collected) {
        // The input is copied so the caller's list, even an immutable one, is left untouched.
        List<PartyInsignia> ordered = new ArrayList<>(collected);
        // Example: (rank 2, clears 5), (3, 1), (2, 9) sorts to (3, 1), (2, 9), (2, 5).
        ordered.sort(Comparator.comparingInt(PartyInsignia::rank).reversed()
                .thenComparing(Comparator.comparingInt(PartyInsignia::clears).reversed()));
        return ordered;
    }
}
