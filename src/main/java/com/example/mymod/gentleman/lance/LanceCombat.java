package com.example.mymod.gentleman.lance;

import com.example.mymod.combat.DamageTraits;
import com.example.mymod.stasisarmor.StasisArmorHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Combat rules of the lance. While its bearer holds court, the court shields them: it takes half
 * of every hit first, and the stasis armour then absorbs from what is left (the stasis handler
 * stands aside for court holders).
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class LanceCombat {

    static final float COURT_SHARE = 0.5F;

    private LanceCombat() {}

    /** True while the player holds an open Court of Honor. */
    public static boolean courtShielding(ServerPlayer player) {
        return CourtOfHonor.inCourt(player.m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !courtShielding(player)
                || DamageTraits.unmitigable(event.getSource())) return;
        float amount = event.getAmount() * COURT_SHARE;
        event.setAmount(StasisArmorHandler.absorbAfterCourt(player, event.getSource(), amount));
    }
}
