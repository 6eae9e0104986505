package com.example.mymod.kingarmor.standard;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.OpenArmyStandardScreenPacket;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The army standard's server side. Used, the standard shows its king's legion on his screen; its
 * raise ("/fwstandard rally" or "dismiss", the command the screen runs) calls the legion beside
 * him or sends it away, and either raise starts the standard's cooldown. The king's legion has
 * one id, kept on him, and a leader of each legion type, of high rank, with its guards.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmyStandard {
    static final String LEGION_ID = "fantasyweapons:legion_id";
    static final String READY_AT = "fantasyweapons:army_standard_ready_at";
    static final long COOLDOWN = 200L;
    static final int GUARDS_PER_LEADER = 2;

    private ArmyStandard() {}

    public static void open(ServerPlayer owner) {
        boolean active = !KingGuardTracker.ownedGuards(owner.m_20148_()).isEmpty();
        ArmyStandardSummonMode mode = active ? ArmyStandardSummonMode.DISMISS : ArmyStandardSummonMode.RALLY;
        ModMessages.sendToPlayer(new OpenArmyStandardScreenPacket(active, legionId(owner).toString(), mode,
                "/fwstandard " + mode.name().toLowerCase(Locale.ROOT), cooldown(owner)), owner);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("fwstandard")
                .then(Commands.m_82127_("rally").executes(context -> raise(context.getSource(), ArmyStandardSummonMode.RALLY)))
                .then(Commands.m_82127_("dismiss").executes(context -> raise(context.getSource(), ArmyStandardSummonMode.DISMISS))));
    }

    private static int raise(CommandSourceStack source, ArmyStandardSummonMode mode) {
        ServerPlayer owner = source.m_81375_();
        // The command is the standard's screen's: it raises nothing for a king who doesn't hold it.
        if (!owner.m_21205_().m_150930_(MyMod.ARMY_STANDARD.get()) && !owner.m_21206_().m_150930_(MyMod.ARMY_STANDARD.get())) {
            source.m_81352_(Component.m_237115_("message.fantasyweapons.army_standard.not_held"));
            return 0;
        }
        int cooldown = cooldown(owner);
        if (cooldown > 0) {
            source.m_81352_(Component.m_237110_("message.fantasyweapons.army_standard.cooldown", (cooldown + 19) / 20));
            return 0;
        }
        // A rally first sends away the legion that stands, then calls it anew beside its king.
        for (Skeleton guard : KingGuardTracker.ownedGuards(owner.m_20148_())) guard.m_146870_();
        if (mode == ArmyStandardSummonMode.RALLY) {
            for (LegionType type : LegionType.values()) {
                for (int place = 0; place <= GUARDS_PER_LEADER; place++) call(owner, type, place);
            }
        }
        owner.getPersistentData().m_128356_(READY_AT, clock(owner) + COOLDOWN);
        source.m_288197_(() -> Component.m_237115_("message.fantasyweapons.army_standard." + mode.name().toLowerCase(Locale.ROOT)), false);
        return 1;
    }

    /** One of the legion: its leader stands first in its row, its guards beside it. */
    private static void call(ServerPlayer owner, LegionType type, int place) {
        Skeleton guard = EntityType.f_20524_.m_20615_(owner.m_9236_());
        CompoundTag data = guard.getPersistentData();
        data.m_128379_("IsKingGuard", true);
        data.m_128362_("OwnerUUID", owner.m_20148_());
        data.m_128359_("LegionType", type.id());
        if (place == 0) {
            data.m_128362_(LEGION_ID, legionId(owner));
            data.m_128405_(LegionManager.RANK, LegionManager.HIGH_RANK);
        }
        guard.m_7678_(owner.m_20185_() + 2 + place, owner.m_20186_(), owner.m_20189_() + 2 * (type.ordinal() - 1),
                owner.m_146908_(), 0.0F);
        owner.m_9236_().m_7967_(guard);
    }

    /** A guard takes no target its relations forbid (its king, his legion), whoever chose it. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onGuardTarget(LivingChangeTargetEvent event) {
        if (event.getNewTarget() != null && LegionRelations.ownerId(event.getEntity()).isPresent()
                && !LegionRelations.canTarget(event.getEntity(), event.getNewTarget())) event.setCanceled(true);
    }

    private static UUID legionId(ServerPlayer owner) {
        CompoundTag data = owner.getPersistentData();
        if (!data.m_128403_(LEGION_ID)) data.m_128362_(LEGION_ID, UUID.randomUUID());
        return data.m_128342_(LEGION_ID);
    }

    private static int cooldown(ServerPlayer owner) {
        return (int) Math.max(0L, owner.getPersistentData().m_128454_(READY_AT) - clock(owner));
    }

    /** The overworld's clock, which runs on in every dimension. */
    private static long clock(ServerPlayer owner) {
        return owner.m_20194_().m_129783_().m_46467_();
    }
}
