/*
 * Sends the arena damage table to EmberArenaStatsView on the client. Each row carries a unit's
 * side, unit, index, members, standing, dealt, taken and healed totals, kills and up to eight top
 * skills. Unlike the other arena packets, the rows are written and read inline rather than by
 * methods on the records. The two loops must stay in step, field for field.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.client.arena.EmberArenaStatsView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** the damage table, one row per unit with its top skills */
public record EmberArenaStatsPacket(List<RowView> rows) {

    /**
     * key is limited to 32 characters on the wire.
     */
    public record SkillView(String key, float amount) {}

    public record RowView(int side, int unit, int index, int members,
                          int standing, float dealt, float taken, float healed, int kills,
                          List<SkillView> skills) {}

    public EmberArenaStatsPacket(FriendlyByteBuf buf) {
        this(readRows(buf));
    }

    /**
     * At most 256 rows decode, and each row may hold 0 to 8 skills. Either limit being exceeded
     * throws IllegalArgumentException.
     */
    private static List<RowView> readRows(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        if (size < 0 || size > 256) throw new IllegalArgumentException("Oversized ember arena stats");
        List<RowView> rows = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Local reads keep the wire order explicit, because the record's component order
            // differs only in that the skills come last.
            int side = buf.m_130242_();
            int unit = buf.m_130242_();
            int index = buf.m_130242_();
            int members = buf.m_130242_();
            int standing = buf.m_130242_();
            float dealt = buf.readFloat();
            float taken = buf.readFloat();
            float healed = buf.readFloat();
            int kills = buf.m_130242_();
            int skillCount = buf.m_130242_();
            if (skillCount < 0 || skillCount > 8) {
                throw new IllegalArgumentException("Oversized ember arena stats");
            }
            List<SkillView> skills = new ArrayList<>(skillCount);
            for (int k = 0; k < skillCount; k++) {
                skills.add(new SkillView(buf.m_130136_(32), buf.readFloat()));
            }
            // Each row's skill list is copied so the decoded record cannot be altered.
            rows.add(new RowView(side, unit, index, members,
                    standing, dealt, taken, healed, kills, List.copyOf(skills)));
        }
        return List.copyOf(rows);
    }

    /**
     * Writes in the exact order readRows reads. Neither rows nor skills are capped here, so a row
     * with 9 skills or a table of 257 rows encodes but throws on decode.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(rows.size());
        for (RowView row : rows) {
            buf.m_130130_(row.side);
            buf.m_130130_(row.unit);
            buf.m_130130_(row.index);
            buf.m_130130_(row.members);
            buf.m_130130_(row.standing);
            buf.writeFloat(row.dealt);
            buf.writeFloat(row.taken);
            buf.writeFloat(row.healed);
            buf.m_130130_(row.kills);
            // The skill count precedes the skills so the reader can bound its loop.
            buf.m_130130_(row.skills.size());
            for (SkillView skill : row.skills) {
                buf.m_130072_(skill.key, 32);
                buf.writeFloat(skill.amount);
            }
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> EmberArenaStatsView.receive(this)));
        c.setPacketHandled(true);
    }
}
