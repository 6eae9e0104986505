package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: the Ember Throne reward shop; it opens the shop screen when asked to, else refreshes an open one. */
public class EmberRewardShopSnapshotPacket {
    private final boolean openScreen;

    public EmberRewardShopSnapshotPacket(boolean openScreen) {
        this.openScreen = openScreen;
    }

    public EmberRewardShopSnapshotPacket(FriendlyByteBuf buf) {
        this.openScreen = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(this.openScreen);
    }

    public boolean openScreen() {
        return this.openScreen;
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> ClientPacketHandler.openEmberRewardShop(this));
        context.setPacketHandled(true);
        return true;
    }
}
