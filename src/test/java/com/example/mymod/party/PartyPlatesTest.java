/*
 * Checks that PartyPlates.of builds a player's plate from the Ember Throne run records and the
 * mall VIP. A fresh player gets PartyPlate.NONE. After one rank-2 clear and a premium legacy
 * bought without insurance, the shown insignia comes from ember_throne with rank 2 and one clear,
 * and the VIP is the level for 3290.
 */
package com.example.mymod.party;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.kingarmor.boss.EmberThroneRunRecords;
import com.example.mymod.mall.ConscienceMall;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class PartyPlatesTest {
    @Test
    void plateCarriesTheThroneInsigniaAndTheMallVip() {
        Host host = Host.boot(line -> {}, true);
        ServerPlayer player = host.player();
        assertEquals(PartyPlate.NONE, PartyPlates.of(player));

        EmberThroneRunRecords.recordClear(player, 2, false);
        ConscienceMall.premiumLegacy(player, false);
        PartyPlate plate = PartyPlates.of(player);
        PartyInsignia shown = plate.displayed();
        assertEquals("ember_throne", shown.source());
        assertEquals(2, shown.rank());
        assertEquals(1, shown.clears());
        // No insurance was bought, so the spend is the bare 3290, not 3389.
        assertEquals(ConscienceMall.vipLevel(3290), plate.vip());
        assertTrue(plate.vip() > 0);
    }
}
