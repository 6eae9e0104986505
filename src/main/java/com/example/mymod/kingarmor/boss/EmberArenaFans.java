/*
 * Keeps a saved list of finished arena editions in the overworld's saved data and sends a recent
 * slice of it to players. record appends an edition, marks the data dirty and pushes the update
 * through sendAll; the save method writes the list under fixed keys, and load reads it back with
 * the same keys. nextNumber and history read the same list, so edition numbers follow how many
 * editions are stored.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.EmberArenaFansPacket;
import com.example.mymod.networking.ModMessages;
import com.mojang.logging.LogUtils;

import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * The Hall: every crowned edition — who won, the score, the format and the MVP.
 * Stored in the overworld's saved data.
 */
public final class EmberArenaFans extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "fantasyweapons_ember_arena_hall";
    private final java.util.List<EmberArenaFansPacket.Edition> editions = new java.util.ArrayList<>();

    private static EmberArenaFans get(net.minecraft.server.MinecraftServer server) {
        // Gets the data from the overworld's storage under DATA_NAME, building it with load when
        // saved data exists and with the empty constructor otherwise.
        return server.m_129783_().m_8895_().m_164861_(
                EmberArenaFans::load, EmberArenaFans::new, DATA_NAME);
    }

    private static EmberArenaFans load(net.minecraft.nbt.CompoundTag tag) {
        EmberArenaFans data = new EmberArenaFans();
        // 10 = compound tag type
        for (net.minecraft.nbt.Tag t : tag.m_128437_("editions", 10)) {
            net.minecraft.nbt.CompoundTag e = (net.minecraft.nbt.CompoundTag) t;
            // Argument order must match the Edition record, and each key must match the one the
            // save method writes; a key present on only one side reads back as the tag's default
            // (0, false or empty string).
            data.editions.add(new EmberArenaFansPacket.Edition(
                    e.m_128451_("n"), e.m_128451_("champion"), e.m_128451_("wl"), e.m_128451_("wr"),
                    e.m_128461_("format"), e.m_128451_("venue"),
                    e.m_128451_("mvpUnit"), e.m_128451_("mvpSide"), e.m_128457_("mvpDealt"),
                    e.m_128451_("gods"), e.m_128471_("comeback"), e.m_128471_("knight"),
                    e.m_128454_("when")));
        }
        return data;
    }

    @Override
    public net.minecraft.nbt.CompoundTag m_7176_(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (EmberArenaFansPacket.Edition e : editions) {
            net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
            t.m_128405_("n", e.number());
            t.m_128405_("champion", e.champion());
            t.m_128405_("wl", e.winsLeft());
            t.m_128405_("wr", e.winsRight());
            t.m_128359_("format", e.format());
            t.m_128405_("venue", e.venue());
            t.m_128405_("mvpUnit", e.mvpUnit());
            t.m_128405_("mvpSide", e.mvpSide());
            t.m_128350_("mvpDealt", e.mvpDealt());
            t.m_128405_("gods", e.gods());
            t.m_128379_("comeback", e.comeback());
            t.m_128379_("knight", e.knight());
            t.m_128356_("when", e.when());
            list.add(t);
        }
        // Stored under "editions", the same key load reads back with the compound element type.
        tag.m_128365_("editions", list);
        return tag;
    }

    static int nextNumber(net.minecraft.server.MinecraftServer server) {
        // Numbers start at 1: with 3 stored editions this returns 4. record numbers its edition
        // the same way, so this value predicts the number of the next recorded edition.
        return get(server).editions.size() + 1;
    }

    static void record(net.minecraft.server.MinecraftServer server, int champion,
                       int winsLeft, int winsRight, String format, int venue,
                       int mvpUnit, int mvpSide, float mvpDealt, int gods,
                       boolean comeback, boolean knight) {
        EmberArenaFans data = get(server);
        data.editions.add(new EmberArenaFansPacket.Edition(
                data.editions.size() + 1, champion, winsLeft, winsRight, format, venue,
                mvpUnit, mvpSide, mvpDealt, gods, comeback, knight, System.currentTimeMillis()));
        // Without the dirty flag, the added edition would not be written when the world saves.
        data.m_77762_();
        LOGGER.info("ARENA HALL edition {}: champion {} {}:{} comeback {}",
                data.editions.size(), champion, winsLeft, winsRight, comeback);
        sendAll(server);
    }

    static void sendAll(net.minecraft.server.MinecraftServer server) {
        for (net.minecraft.server.level.ServerPlayer player : server.m_6846_().m_11314_()) {
            // Only players that EmberArena reports as watching receive the update.
            if (EmberArena.watching(player)) send(player);
        }
    }

    static void send(net.minecraft.server.level.ServerPlayer player) {
        EmberArenaFans data = get(player.f_8924_);
        java.util.List<EmberArenaFansPacket.Edition> recent = new java.util.ArrayList<>();
        // Walks from the end, so the packet holds at most 48 editions, newest first; with 50
        // stored it sends editions 50 down to 3.
        for (int i = data.editions.size() - 1; i >= 0 && recent.size() < 48; i--) {
            recent.add(data.editions.get(i));
        }
        int titlesLeft = 0;
        int titlesRight = 0;
        // Titles are counted over every stored edition, not only the 48 sent; champion 0 counts as
        // left, 1 as right, and any other value counts for neither.
        for (EmberArenaFansPacket.Edition e : data.editions) {
            if (e.champion() == 0) titlesLeft++;
            else if (e.champion() == 1) titlesRight++;
        }
        ModMessages.sendToPlayer(new EmberArenaFansPacket(recent, titlesLeft, titlesRight), player);
    }

    /** Last champion side (-1 none), their consecutive title count, and the edition total. */
    static int[] history(net.minecraft.server.MinecraftServer server) {
        EmberArenaFans data = get(server);
        int last = data.editions.isEmpty() ? -1 : data.editions.get(data.editions.size() - 1).champion();
        int streak = 0;
        // Counts back from the newest edition while the champion matches: champions 0, 1, 1 give
        // {1, 2, 3}; an empty list gives {-1, 0, 0}.
        for (int i = data.editions.size() - 1; i >= 0; i--) {
            if (data.editions.get(i).champion() != last) break;
            streak++;
        }
        return new int[] { last, streak, data.editions.size() };
    }
}
