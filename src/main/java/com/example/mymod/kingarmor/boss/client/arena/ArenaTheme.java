/*
 * Five venue palettes, each assigning one block to each of fifteen fixed stand roles such as
 * risers, side-coloured seats and bands, lanterns and box parts. Callers read a palette's role
 * fields and turn blocks into placeable states through state. now() picks the palette from the
 * running series' venue number. It keeps returning the last pick after the series ends, and THRONE
 * before any series.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.networking.EmberTournamentPacket;

import java.util.Locale;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Block palettes for the arena's stands, chosen by the series venue. */
public enum ArenaTheme {
    /**
     * Blocks are given in role order. One block may fill several roles within a palette.
     */
    THRONE(Blocks.f_50735_, Blocks.f_152559_, Blocks.f_50734_,
            Blocks.f_50387_, Blocks.f_50301_, Blocks.f_50298_, Blocks.f_152555_,
            Blocks.f_50108_, Blocks.f_50105_, Blocks.f_50291_, Blocks.f_50681_,
            Blocks.f_50745_, Blocks.f_50385_, Blocks.f_50683_, Blocks.f_50708_),
    KINGDOM(Blocks.f_50222_, Blocks.f_50470_, Blocks.f_50225_,
            Blocks.f_50471_, Blocks.f_50504_, Blocks.f_50501_, Blocks.f_50741_,
            Blocks.f_50108_, Blocks.f_50105_, Blocks.f_50098_, Blocks.f_50681_,
            Blocks.f_50742_, Blocks.f_50399_, Blocks.f_50681_, Blocks.f_50411_),
    NETHER(Blocks.f_50197_, Blocks.f_50452_, Blocks.f_50712_,
            Blocks.f_50138_, Blocks.f_50655_, Blocks.f_50656_, Blocks.f_50730_,
            Blocks.f_50451_, Blocks.f_50692_, Blocks.f_50706_, Blocks.f_50682_,
            Blocks.f_50655_, Blocks.f_50412_, Blocks.f_50684_, Blocks.f_50412_),
    END(Blocks.f_50443_, Blocks.f_50492_, Blocks.f_50441_, Blocks.f_50492_,
            Blocks.f_50301_, Blocks.f_50298_, Blocks.f_50443_, Blocks.f_50096_,
            Blocks.f_50097_, Blocks.f_50104_, Blocks.f_50489_,
            Blocks.f_50492_, Blocks.f_50469_, Blocks.f_50489_, Blocks.f_50648_),
    OCEAN(Blocks.f_50378_, Blocks.f_50379_, Blocks.f_50377_,
            Blocks.f_50377_, Blocks.f_50587_, Blocks.f_50584_, Blocks.f_50378_,
            Blocks.f_50108_, Blocks.f_50105_, Blocks.f_50103_, Blocks.f_50386_,
            Blocks.f_50379_, Blocks.f_50385_, Blocks.f_50386_, Blocks.f_50384_);

    // Roles are fixed, materials follow the venue.
    final Block riser, wall, trim, aisle, seatLeft, seatRight, seatGeneral, bandLeft, bandRight, bandGeneral,
            /**
             * Every constant supplies all fifteen roles, so callers can read any field without
             * checking for a theme-specific gap.
             */
            lantern, boxSeat, boxRoof, cap, slab;

    ArenaTheme(Block riser, Block wall, Block trim, Block aisle, Block seatLeft, Block seatRight,
               Block seatGeneral, Block bandLeft, Block bandRight, Block bandGeneral, Block lantern,
               Block boxSeat, Block boxRoof, Block cap, Block slab) {
        this.riser = riser;
        this.wall = wall;
        this.trim = trim;
        this.aisle = aisle;
        this.seatLeft = seatLeft;
        this.seatRight = seatRight;
        this.seatGeneral = seatGeneral;
        this.bandLeft = bandLeft;
        this.bandRight = bandRight;
        this.bandGeneral = bandGeneral;
        this.lantern = lantern;
        this.boxSeat = boxSeat;
        this.boxRoof = boxRoof;
        this.cap = cap;
        this.slab = slab;
    }

    /**
     * Returns the default state of the block passed in. The block need not belong to this theme.
     */
    BlockState state(Block block) {
        return block.m_49966_();
    }

    /**
     * Lower-case constant name, so NETHER gives "nether".
     */
    String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The last palette chosen. It outlives the series and starts as THRONE.
     */
    private static ArenaTheme now = THRONE;

    static ArenaTheme now() {
        EmberTournamentPacket s = ArenaSeries.state();
        if (ArenaSeries.active() && s != null) {
            // Any venue number wraps onto the five palettes: 7 gives index 2 (NETHER) and -1 gives
            // index 4 (OCEAN).
            now = values()[Math.floorMod(s.venue(), values().length)];
        }
        return now;
    }
}
