/*
 * Carries one client request for the arena to the server: an action plus two ints, a position with
 * yaw, a subject id and a short text. The static factories fill only the slots their action uses
 * and zero the rest, so every packet has the same layout on the wire. The buffer constructor and
 * encode() mirror each other field for field. On arrival, handle() hands the packet to
 * EmberArena.handle on the server's work queue.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberArena;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Every action the client can ask of the arena — one small message, the
 * action, and the few values that action needs.
 */
public record EmberArenaActionPacket(Action action, int a, int b,
                                     Vec3 at, float yaw, UUID subject, String text) {

    /**
     * Both ends decode the action with this same enum, so client and server must share its
     * constants in the same order.
     */
    public enum Action {
        REQUEST, UNLOCK, OPEN,
        PLACE, REMOVE,
        START, RESET,
        CLEAR,
        OPTION,
        INVITE, REVOKE, SPECTATE, LEAVE,
        SAVE, LOAD,
        INTENSITY,
        DIRECTOR_MOVE,
        SERIES
    }

    /** placeholder subject for actions that name no player */
    private static final UUID NOBODY = new UUID(0, 0);

    /**
     * Reads in exactly the order encode() writes: action, a, b, the three coordinates, yaw,
     * subject, then text capped at 64 characters.
     */
    public EmberArenaActionPacket(FriendlyByteBuf buf) {
        this(buf.m_130066_(Action.class), buf.m_130242_(), buf.m_130242_(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readFloat(), buf.m_130259_(), buf.m_130136_(64));
    }

    public static EmberArenaActionPacket of(Action action) {
        return new EmberArenaActionPacket(action, 0, 0, Vec3.f_82478_, 0F, NOBODY, "");
    }

    /**
     * Side and unit ride in a and b; the position is the zero vector and the yaw is 0.
     */
    public static EmberArenaActionPacket of(Action action, int side, int unit) {
        return new EmberArenaActionPacket(action, side, unit, Vec3.f_82478_, 0F, NOBODY, "");
    }

    public static EmberArenaActionPacket place(int side, int unit, Vec3 pos, float yaw) {
        return new EmberArenaActionPacket(Action.PLACE, side, unit, pos, yaw, NOBODY, "");
    }

    /** the view point rides {@link #at}/{@link #yaw} — no subject, no side, nothing else. */
    public static EmberArenaActionPacket directorMove(Vec3 pos, float yaw) {
        return new EmberArenaActionPacket(Action.DIRECTOR_MOVE, 0, 0, pos, yaw, NOBODY, "");
    }

    /**
     * The role ordinal is carried in a, while b stays 0, so the server must read a role from a,
     * not a side, for these actions.
     */
    public static EmberArenaActionPacket subject(Action action, UUID subject, int roleOrdinal) {
        return new EmberArenaActionPacket(action, roleOrdinal, 0, Vec3.f_82478_, 0F, subject, "");
    }

    /** the passphrase rides in text. */
    public static EmberArenaActionPacket unlock(String password) {
        // Text is encoded with a 64-character cap, so a longer passphrase fails to encode rather
        // than being cut short.
        return new EmberArenaActionPacket(Action.UNLOCK, 0, 0, Vec3.f_82478_, 0F, NOBODY, password);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130130_(a);
        buf.m_130130_(b);
        buf.writeDouble(at.f_82479_);
        buf.writeDouble(at.f_82480_);
        buf.writeDouble(at.f_82481_);
        buf.writeFloat(yaw);
        buf.m_130077_(subject);
        buf.m_130072_(text, 64);
    }

    /**
     * The sender is captured before the work is queued. When getSender() returns null, the queued
     * task does nothing, and the packet is still marked handled.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        ServerPlayer player = c.getSender();
        c.enqueueWork(() -> {
            if (player != null) EmberArena.handle(player, this);
        });
        c.setPacketHandled(true);
    }
}
