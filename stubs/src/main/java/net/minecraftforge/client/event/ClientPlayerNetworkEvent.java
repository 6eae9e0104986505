// Stand-in for Forge's ClientPlayerNetworkEvent: only what this mod calls.
package net.minecraftforge.client.event;

public abstract class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
}
