/*
 * Asks the client to play one of seven visual effects at given positions. Every effect shares the
 * same payload: two points, a direction and a float. Some types reuse those slots for whole
 * numbers: the judgment-fall family and the moon-rite slash indices are packed into pos2, the fox
 * strike's number travels in direction's first component, and the charge level travels in size.
 * The factories pack these values and handle unpacks them, so the two must agree per type.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientEffectManager;
import com.example.mymod.kingarmor.boss.client.MoonRitePoses;
import com.example.mymod.kingarmor.relic.client.MoonRiteVisualRenderer;
import com.example.mymod.kingarmor.relic.client.RelicAccentRenderer;
import com.example.mymod.kingarmor.relic.client.SpiritFoxAmbushRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class PlayEffectPacket
{
    private final EffectType type;
    /**
     * For JUDGMENTFALL_IMPACT and MOON_RITE_SLASH this holds integers rather than a position.
     */
    private final Vec3 pos1;
    private final Vec3 pos2;
    /**
     * Sonic boom scale, or for MOON_RITE_CHARGE the charge level.
     */
    private final float size;
    private final Vec3 direction;

    public enum EffectType
    {
        SUPERLIGHT_TELEPORT_IMPACT,
        CHAIN_LIGHTNING,
        SONIC_BOOM,
        JUDGMENTFALL_IMPACT,
        MOON_RITE_SLASH,
        MOON_RITE_CHARGE,
        SPIRIT_FOX_STRIKE
    }

    public PlayEffectPacket(EffectType type, Vec3 pos1, Vec3 pos2, Vec3 direction, float size)
    {
        this.type = type;
        this.pos1 = pos1;
        this.pos2 = pos2;
        this.size = size;
        this.direction = direction;
    }

    /**
     * Single-point form; pos2 and direction take Vec3.f_82478_ and size is 1.0.
     */
    public PlayEffectPacket(EffectType type, Vec3 pos)
    {
        this(type, pos, Vec3.f_82478_, Vec3.f_82478_, 1.0f);
    }

    /**
     * Two-point form, used for effects such as chain lightning that run from one point to another;
     * direction and size take the defaults.
     */
    public PlayEffectPacket(EffectType type, Vec3 startPos, Vec3 endPos)
    {
        this(type, startPos, endPos, Vec3.f_82478_, 1.0f);
    }

    public static PlayEffectPacket createSonicBoom(Vec3 pos, Vec3 dir, float size)
    {
        return new PlayEffectPacket(EffectType.SONIC_BOOM, pos, Vec3.f_82478_, dir, size);
    }

    public static PlayEffectPacket createJudgmentfallImpact(Vec3 pos, Vec3 dir)
    {
        return PlayEffectPacket.createJudgmentfallImpact(pos, dir, 0);
    }

    public static PlayEffectPacket createJudgmentfallImpact(Vec3 pos, Vec3 dir, int family)
    {
        // Family is stored in pos2's first component; for example, family 2 is sent as pos2 (2, 0,
        // 0) and read back from there in handle.
        return new PlayEffectPacket(EffectType.JUDGMENTFALL_IMPACT, pos, new Vec3(family, 0.0, 0.0), dir, 1.0f);
    }

    public static PlayEffectPacket createMoonRiteSlash(Vec3 pos, Vec3 dir, int slash,
                                                       int finisher) {
        // Slash index goes in pos2's first component and finisher in its second, so slash 1 with
        // finisher 0 becomes pos2 (1, 0, 0).
        return new PlayEffectPacket(EffectType.MOON_RITE_SLASH, pos, new Vec3(slash, finisher, 0.0),
                dir, 1.0f);
    }

    /**
     * Reads the enum, nine doubles and a float in the same order as toBytes writes them.
     */
    public PlayEffectPacket(FriendlyByteBuf buf)
    {
        this.type = buf.m_130066_(EffectType.class);
        this.pos1 = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.pos2 = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.direction = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        this.size = buf.readFloat();
    }

    public void toBytes(FriendlyByteBuf buf)
    {
        buf.m_130068_(this.type);
        buf.writeDouble(this.pos1.f_82479_);
        buf.writeDouble(this.pos1.f_82480_);
        buf.writeDouble(this.pos1.f_82481_);
        buf.writeDouble(this.pos2.f_82479_);
        buf.writeDouble(this.pos2.f_82480_);
        buf.writeDouble(this.pos2.f_82481_);
        buf.writeDouble(this.direction.f_82479_);
        buf.writeDouble(this.direction.f_82480_);
        buf.writeDouble(this.direction.f_82481_);
        buf.writeFloat(this.size);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier)
    {
        NetworkEvent.Context context = contextSupplier.get();
        // One case per EffectType constant; each unpacks its values from the shared slots before
        // calling its renderer.
        context.enqueueWork(() -> {
            switch (type)
            {
                case MOON_RITE_CHARGE -> {
                    // The level comes from size truncated to int and passed through Mth.m_14045_
                    // with the bounds 1 and 3, and the same level drives both the accent and the
                    // pose.
                    int level = Mth.m_14045_((int) this.size, 1, 3);
                    RelicAccentRenderer.add(this.pos1, this.direction, level, false);
                    MoonRitePoses.charge(this.pos1, level);
                }
                case SPIRIT_FOX_STRIKE -> SpiritFoxAmbushRenderer.add(this.pos1, this.pos2,
                        (int) this.direction.f_82479_);
                case SUPERLIGHT_TELEPORT_IMPACT -> ClientEffectManager.playTeleportImpact(this.pos1);
                case CHAIN_LIGHTNING -> ClientEffectManager.playChainLightning(this.pos1, this.pos2);
                case SONIC_BOOM -> ClientEffectManager.createSonicBoom(this.pos1, this.direction, this.size);
                case JUDGMENTFALL_IMPACT -> {
                    // Recovers the family packed by createJudgmentfallImpact from pos2's first
                    // component.
                    int family = Mth.m_14107_(this.pos2.f_82479_);
                    ClientEffectManager.createJudgmentfallImpact(this.pos1, this.direction, family);
                }
                case MOON_RITE_SLASH -> MoonRiteVisualRenderer.addSlash(this.pos1, this.direction,
                        Mth.m_14107_(this.pos2.f_82479_), Mth.m_14107_(this.pos2.f_82480_));
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
