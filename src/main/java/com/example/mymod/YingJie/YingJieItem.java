package com.example.mymod.YingJie;

import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.networking.BingJieEffectPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Ying Jie (应劫) relic. Used, it raises the Bing Jie (冰界) field around the player with all
 * its layers, and BingJieHandler runs it until its end time. One field at a time: a use while a
 * field is up, or while the ascension rite seals the arts, fails.
 */
public class YingJieItem extends Item {
    private static final int FIELD_TICKS = 200;
    /** The full field: BingJieHandler heals and stops lethal hits from five layers on. */
    private static final int LAYERS = 5;

    public YingJieItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        CompoundTag data = player.getPersistentData();
        if (data.m_128441_("mymod:bing_jie_active_until") || !YingJieAscension.canUseAbilities(player)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        long endTime = level.m_46467_() + FIELD_TICKS;
        Vec3 center = player.m_20182_();
        data.m_128356_("mymod:bing_jie_active_until", endTime);
        data.m_128347_("mymod:bing_jie_center_x", center.f_82479_);
        data.m_128347_("mymod:bing_jie_center_y", center.f_82480_);
        data.m_128347_("mymod:bing_jie_center_z", center.f_82481_);
        data.m_128405_("mymod:bing_jie_dao_consumed", LAYERS);
        // The handler sends the same packet, inactive, when the field ends.
        ModMessages.sendToAllAround(new BingJieEffectPacket(player.m_20148_(), center, LAYERS, true, endTime, 0),
                level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 64.0D);
        return InteractionResultHolder.m_19096_(stack);
    }
}
