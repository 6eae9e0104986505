/*
 * Builds the full arena screen state for one player and sends it to EmberArenaClient. Scalar
 * fields come first, then three lists, each decoded through a shared reader that caps its length.
 * Toggles and preset slots are packed as bit masks in options and presets, which option() and
 * preset() test. password() and gone() build the two closed-screen replies with empty lists.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Everything the arena screen needs, for the player who asked: lifecycle,
 * role, toggles, the preset slots, the feed's intensity, the placed units
 * (by entity id), the guest roster, and who is online.
 */
public record EmberArenaStatePacket(boolean open, boolean askPassword,
                                    EmberArenaKinds.Role role, EmberArenaKinds.State state,
                                    int countdown, int winner,
                                    int options, int presets, int intensity,
                                    List<UnitView> units, List<GuestView> guests,
                                    List<PersonView> online) {

    /**
     * entityId names the placed unit's entity, and side and unit say where it stands in the
     * line-up.
     */
    public record UnitView(int entityId, int side, int unit) {
        static UnitView read(FriendlyByteBuf b) {
            return new UnitView(b.m_130242_(), b.m_130242_(), b.m_130242_());
        }

        void write(FriendlyByteBuf b) {
            b.m_130130_(entityId);
            b.m_130130_(side);
            b.m_130130_(unit);
        }
    }

    /**
     * The name is capped at 32 characters. present is sent next to the role for each guest.
     */
    public record GuestView(UUID id, String name, EmberArenaKinds.Role role, boolean present) {
        static GuestView read(FriendlyByteBuf b) {
            return new GuestView(b.m_130259_(), b.m_130136_(32),
                    b.m_130066_(EmberArenaKinds.Role.class), b.readBoolean());
        }

        void write(FriendlyByteBuf b) {
            b.m_130077_(id);
            b.m_130072_(name, 32);
            b.m_130068_(role);
            b.writeBoolean(present);
        }
    }

    public record PersonView(UUID id, String name) {
        static PersonView read(FriendlyByteBuf b) {
            return new PersonView(b.m_130259_(), b.m_130136_(32));
        }

        void write(FriendlyByteBuf b) {
            b.m_130077_(id);
            b.m_130072_(name, 32);
        }
    }

    /**
     * The order matches encode(). The lists are capped at 512 units, 64 guests and 256 online
     * players, and a larger count throws.
     */
    public EmberArenaStatePacket(FriendlyByteBuf b) {
        this(b.readBoolean(), b.readBoolean(), b.m_130066_(EmberArenaKinds.Role.class),
                b.m_130066_(EmberArenaKinds.State.class),
                b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(),
                read(b, 512, UnitView::read),
                read(b, 64, GuestView::read),
                read(b, 256, PersonView::read));
    }

    /** the reply that asks the client for the password */
    public static EmberArenaStatePacket password() {
        // Closed, with askPassword set. winner is -1, intensity 1, and the masks and lists are
        // empty.
        return new EmberArenaStatePacket(false, true, EmberArenaKinds.Role.NONE, EmberArenaKinds.State.EDIT, 0, -1,
                0, 0, 1,
                List.of(), List.of(), List.of());
    }

    /** neither open nor asking for a password */
    public static EmberArenaStatePacket gone() {
        // Same defaults as password() except that askPassword is false.
        return new EmberArenaStatePacket(false, false, EmberArenaKinds.Role.NONE, EmberArenaKinds.State.EDIT, 0, -1,
                0, 0, 1,
                List.of(), List.of(), List.of());
    }

    public boolean preset(int slot) {
        // One bit per slot. With presets = 5 (binary 101), slot 0 and slot 2 are true and slot 1
        // is false. Java masks the shift to 5 bits, so slot 32 would test bit 0 again.
        return (presets & (1 << slot)) != 0;
    }

    public boolean option(EmberArenaKinds.Option option) {
        // The bit is the option's ordinal, so reordering EmberArenaKinds.Option changes which bit
        // each toggle uses. Only the first 32 options fit.
        return (options & (1 << option.ordinal())) != 0;
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(open);
        b.writeBoolean(askPassword);
        b.m_130068_(role);
        b.m_130068_(state);
        b.m_130130_(countdown);
        b.m_130130_(winner);
        b.m_130130_(options);
        b.m_130130_(presets);
        b.m_130130_(intensity);
        // Each list is decoded by read(), which expects a count and then the entries, so the caps
        // there also bound what can be sent.
        b.m_236828_(units, (bb, v) -> v.write(bb));
        b.m_236828_(guests, (bb, v) -> v.write(bb));
        b.m_236828_(online, (bb, v) -> v.write(bb));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> EmberArenaClient.receive(this)));
        c.setPacketHandled(true);
    }

    private static <T> List<T> read(FriendlyByteBuf b, int max, Function<FriendlyByteBuf, T> reader) {
        int size = b.m_130242_();
        // Negative or over-cap counts throw before allocation. The list is returned as an
        // unmodifiable copy.
        if (size < 0 || size > max) throw new IllegalArgumentException("Oversized ember arena state");
        List<T> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) values.add(reader.apply(b));
        return List.copyOf(values);
    }

}
