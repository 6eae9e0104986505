// Stand-in for Forge's VanillaGuiOverlay: the vanilla HUD layers, by id.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    VIGNETTE("vignette"), SPYGLASS("spyglass"), HELMET("helmet"), FROSTBITE("frostbite"), PORTAL("portal"),
    HOTBAR("hotbar"), CROSSHAIR("crosshair"), BOSS_EVENT_PROGRESS("boss_event_progress"), PLAYER_HEALTH("player_health"),
    ARMOR_LEVEL("armor_level"), FOOD_LEVEL("food_level"), AIR_LEVEL("air_level"), EXPERIENCE_BAR("experience_bar"), ITEM_NAME("item_name"),
    CHAT_PANEL("chat_panel"), PLAYER_LIST("player_list");

    private final ResourceLocation id;

    VanillaGuiOverlay(String path) { this.id = new ResourceLocation("minecraft", path); }

    public ResourceLocation id() { return id; }

    private NamedGuiOverlay type;
    /** The named overlay this layer is (always the same one). */
    public NamedGuiOverlay type() {
        if (type == null) type = new NamedGuiOverlay(id, (gui, g, pt, w, h) -> {});
        return type;
    }
}
