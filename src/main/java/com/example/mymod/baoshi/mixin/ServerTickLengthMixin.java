package com.example.mymod.baoshi.mixin;

import com.example.mymod.kingarmor.boss.EmberArenaTime;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/** Replaces the {@code 50L} tick length in {@code MinecraftServer.runServer} with the
 *  value from {@link EmberArenaTime#tickMillis}. */
@Mixin(MinecraftServer.class)
abstract class ServerTickLengthMixin {

    /**
     * Matches every 50L literal in runServer, not one chosen occurrence. The vanilla value is
     * handed to tickMillis, which decides the result.
     */
    @ModifyConstant(method = "runServer", constant = @Constant(longValue = 50L))
    private long fw$arenaTickLength(long vanilla) {
        return EmberArenaTime.tickMillis(vanilla);
    }
}
