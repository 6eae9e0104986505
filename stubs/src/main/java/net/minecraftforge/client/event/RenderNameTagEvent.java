// Stand-in for Forge's RenderNameTagEvent: only what this mod calls.
package net.minecraftforge.client.event;

public class RenderNameTagEvent extends net.minecraftforge.eventbus.api.Event {
}
