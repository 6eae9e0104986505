package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A beat of the Spirit Fox hunt for the client to draw: the fox's path (from, to) over some
 * ticks, and the points it aims at, cuts or shoots (a negative id in struck marks a miss).
 */
public record FoxHuntPacket(Kind kind, int entityId, Vec3 from, Vec3 to, List<Vec3> points, int[] struck, int ticks) {
    public enum Kind { DASH, BACK, AIM, LOCK, CUT, SHEATHE, VANISH, VOLLEY }

    public FoxHuntPacket(FriendlyByteBuf buf) {
        this(buf.m_130066_(Kind.class), buf.m_130242_(), readVec(buf), readVec(buf),
                buf.m_236845_(FoxHuntPacket::readVec), buf.m_130100_(), buf.m_130242_());
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void writeVec(FriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.f_82479_);
        buf.writeDouble(v.f_82480_);
        buf.writeDouble(v.f_82481_);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(kind);
        buf.m_130130_(entityId);
        writeVec(buf, from);
        writeVec(buf, to);
        buf.m_236828_(points, FoxHuntPacket::writeVec);
        buf.m_130089_(struck);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.playFoxHunt(this)));
        context.setPacketHandled(true);
    }
}
