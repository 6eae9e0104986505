// Stand-in for Forge's RenderLivingEvent: only what this mod calls.
package net.minecraftforge.client.event;

public abstract class RenderLivingEvent extends net.minecraftforge.eventbus.api.Event {
}
