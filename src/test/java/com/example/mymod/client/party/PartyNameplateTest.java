/*
 * Checks a party plate two ways: it comes back equal after a round trip through a FriendlyByteBuf,
 * and PartyNameplate.tooltip turns it into lines that depend on the online flag. The lines helper
 * flattens each tooltip Component with getString, so the assertions compare the strings the test
 * host yields, here the raw keys. The test ends by drawing the online nameplate into a fresh
 * WarpCanvas, which it passes as long as draw does not throw.
 */
package com.example.mymod.client.party;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.party.PartyInsignia;
import com.example.mymod.party.PartyPlate;
import host.Host;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class PartyNameplateTest {
    private static List<String> lines(PartyNameplate.Spec spec) {
        return PartyNameplate.tooltip(spec).stream().map(Component::getString).toList();
    }

    @Test
    void vipAndInsigniaShowOnlineAndTheirPlateCrossesTheWire() {
        Host.boot(line -> {}, false);
        // The second insignia names a source with no matching style, and the online tooltip below
        // has lines only for the ember_throne insignia.
        PartyPlate plate = new PartyPlate(List.of(
                new PartyInsignia(InsigniaStyles.EMBER_THRONE, 3, 7, 2, true),
                new PartyInsignia("unknown_source", 1, 1, 0, false)), 2);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        plate.write(buf);
        // Reading from the same buffer must give back an equal plate, the unknown-source insignia
        // included.
        assertEquals(plate, PartyPlate.read(buf));

        UUID id = UUID.randomUUID();
        PartyNameplate.Spec online = new PartyNameplate.Spec(id, "Dev", Component.m_237119_(), plate, true);
        assertEquals(List.of("Dev", "gui.fantasyweapons.party_plate.vip",
                "gui.fantasyweapons.insignia.ember_throne.rank.3",
                "gui.fantasyweapons.insignia.ember_throne.clears",
                "gui.fantasyweapons.insignia.ember_throne.solo"), lines(online));
        // Same plate, offline: the insignia lines are dropped and only the name and the offline
        // key remain.
        assertEquals(List.of("Dev", "gui.fantasyweapons.party_plate.offline"),
                lines(new PartyNameplate.Spec(id, "Dev", Component.m_237119_(), plate, false)));

        WarpCanvas canvas = new WarpCanvas();
        Minecraft mc = Minecraft.m_91087_();
        // Nothing about the drawn output is asserted; the call only has to complete.
        PartyNameplate.draw(new GuiGraphics(mc), mc.f_91062_, canvas, online, 10, 10, 210, 54, 1);
    }
}
