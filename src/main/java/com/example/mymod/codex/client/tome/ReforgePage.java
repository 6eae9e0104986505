/*
 * Draws the tome's weapon-appearance chapter from the latest WeaponAppearanceSnapshotPacket. A
 * mode 0 snapshot lists the carried weapons on the left spread. Any other mode shows one weapon:
 * its progress bar, level cost and reforge button on the left, and its slots on the right. The
 * constructor reuses the Tome's stored snapshot only when its mode fits the route, and later ones
 * come in through snapshotArrived, which also stamps the time for the changed-slot flash. Every
 * click is passed to the host as appearanceAction with the snapshot's entry and instance ids, so
 * the page itself never changes a weapon.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The armoury: on the appearance spread, the weapons the player carries; on
 * the reforge spread, one weapon's slots with their grades, locks and the
 * reforge button. Everything shown comes from the server's snapshot.
 */
final class ReforgePage extends TomePage {
    /**
     * Height of one weapon or slot row in page units; each box is drawn 4 units shorter than the
     * row, which leaves a gap between rows.
     */
    private static final float ROW = 30.0f;

    /**
     * Null until a snapshot that fits this route arrives; both draw methods check it before
     * reading anything.
     */
    @Nullable
    private WeaponAppearanceSnapshotPacket snapshot;
    /** When the last reforge result arrived, for the flash of changed slots. */
    private float arrivedAt = -100.0f;

    ReforgePage(Tome tome, Route route) {
        super(tome, route);
        WeaponAppearanceSnapshotPacket known = tome.reforge;
        // Mode 0 (selection) is reused only on the appearance route and any other mode only on the
        // reforge route; for example, a reforge snapshot left on the tome is ignored when the
        // weapon list opens, so the list shows its loading line until a fresh one arrives.
        if (known != null && (known.mode() == 0) == (route.kind() == Route.Kind.APPEARANCE)) snapshot = known;
    }

    @Override
    void shown() {
        // Only the appearance route asks for the weapon list on showing, sending OPEN with an
        // empty entry id, no instance and slot -1; the reforge route sends nothing here.
        if (route.kind() == Route.Kind.APPEARANCE) {
            tome.host.appearanceAction("", WeaponAppearanceService.Action.OPEN, null, -1);
        }
    }

    void snapshotArrived(WeaponAppearanceSnapshotPacket snapshot) {
        this.snapshot = snapshot;
        // Stamped with the page clock so drawRight can fade the outline of changed slots over the
        // next 20 time units.
        arrivedAt = time();
    }

    /**
     * Colour of an open slot's option name in drawRight, chosen by that slot's grade.
     */
    static int rarityColor(AppearanceRarity rarity) {
        return switch (rarity) {
            case MING -> 0xC5BDAC;
            case YAO -> 0x8FB8FF;
            case JI -> 0xFFB84D;
        };
    }

    @Override
    Component headLeft() {
        // Breadcrumb of the codex name and the appearance chapter name, the same on both spreads
        // this page serves.
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                Component.m_237115_("item.fantasyweapons.codex"), tome.chapterName(Route.Tab.APPEARANCE));
    }

    @Override
    Component headRight() {
        // Only a mode 1 snapshot puts the weapon's name here; before any snapshot, and in list
        // mode, the chapter name shows instead.
        return snapshot != null && snapshot.mode() == 1 ? snapshot.stack().m_41786_() : tome.chapterName(Route.Tab.APPEARANCE);
    }

    private Optional<WeaponAppearanceDefinition> definition() {
        // Empty before any snapshot; otherwise whatever the registry holds for the snapshot's
        // entry id.
        return snapshot == null ? Optional.empty() : WeaponAppearanceRegistry.get(snapshot.entryId());
    }

    @Override
    void drawLeft(GuiGraphics graphics) {
        // Before the first snapshot the left spread shows only a loading line, and drawRight draws
        // nothing.
        if (snapshot == null) {
            centered(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.loading"), 182, 170, TomeDraw.small, TomeInk.MUTED, 1);
            return;
        }
        if (snapshot.mode() == 0) {
            weapons(graphics, snapshot.candidates());
            return;
        }
        Optional<WeaponAppearanceDefinition> definition = definition();
        // Needs both the definition and the stack's stored data; if either is absent, the left
        // spread shows only its heads.
        Optional<WeaponAppearanceData> data = definition.flatMap(d -> WeaponAppearanceData.read(snapshot.stack(), d));
        if (data.isEmpty()) return;
        centeredBold(graphics, snapshot.stack().m_41786_(), 182, 70, 1.5f, chapter().ink, 1);
        // The next slot's progress; full once every slot is open.
        float share = data.get().allSlotsUnlocked() ? 1 : data.get().progress() / 100.0f;
        HudPainter p = paint(graphics);
        TomeDraw.roundedRect(p, 92, 100, 272, 106, 3, 0x1A1419, 0.95f);
        // The fill spans 180 units from x 92, so a share of 0.4 ends at 92 + 72 = 164; a share of
        // 0 skips the fill altogether.
        if (share > 0) TomeDraw.roundedRect(p, 92, 100, 92 + 180 * share, 106, 3, chapter().glow, 1, chapter().ink, 1);
        end(p);
        centered(graphics, Component.m_237110_("codex.fantasyweapons.tome.appearance.levels",
                snapshot.experienceLevels(), snapshot.reforgeCost()), 182, 116, TomeDraw.small, TomeInk.TEXT, 1);
        // An empty key means no message; a pending confirmation shows it in orange, and otherwise
        // it uses the chapter glow.
        if (!snapshot.messageKey().isEmpty()) {
            centered(graphics, Component.m_237115_(snapshot.messageKey()), 182, 260, TomeDraw.small,
                    snapshot.confirmRequired() ? 0xE58C6E : chapter().glow, 1);
        }
        // While the server asks for confirmation, the same button sends CONFIRM_REFORGE in warning
        // style in place of REFORGE in primary style.
        boolean confirm = snapshot.confirmRequired();
        // True when the levels cover the cost; for example, 4 levels against a cost of 5 is false.
        // It is handed to button along with the action.
        boolean affordable = snapshot.experienceLevels() >= snapshot.reforgeCost();
        WeaponAppearanceService.Action action = confirm
                ? WeaponAppearanceService.Action.CONFIRM_REFORGE : WeaponAppearanceService.Action.REFORGE;
        button(graphics, "appearance:reforge", 62, 288, 302, 306,
                Component.m_237115_(confirm ? "codex.fantasyweapons.tome.appearance.confirm"
                        : "codex.fantasyweapons.tome.appearance.reforge"),
                confirm ? ButtonStyle.WARNING : ButtonStyle.PRIMARY, affordable,
                () -> tome.host.appearanceAction(snapshot.entryId(), action, snapshot.instanceId(), -1), List.of());
    }

    /**
     * One row per candidate from y 58, 30 units apart, and each row is a hit area that sends
     * SELECT with that weapon's entry and instance ids.
     */
    private void weapons(GuiGraphics graphics, List<WeaponAppearanceSnapshotPacket.Candidate> candidates) {
        if (candidates.isEmpty()) {
            centered(graphics, Component.m_237115_("codex.fantasyweapons.tome.appearance.none"), 182, 170, TomeDraw.small, TomeInk.MUTED, 1);
            return;
        }
        float y = 58;
        for (WeaponAppearanceSnapshotPacket.Candidate candidate : candidates) {
            // The hit id is keyed by the instance id, so each row's hover easing carries over from
            // frame to frame.
            String hit = "weapon:" + candidate.instanceId();
            float hover = tome.hits.hover(hit);
            HudPainter p = paint(graphics);
            // The row tints toward the chapter wash, from 0.3 at rest to 0.9 when fully hovered.
            TomeDraw.roundedRect(p, 62, y, 302, y + ROW - 4, 4, TomeDraw.mix(0x17161C, chapter().wash, 0.3f + 0.6f * hover), 0.95f);
            end(p);
            text(graphics, fit(candidate.stack().m_41786_(), 220, 1), 72, y + 5, 1, TomeInk.TEXT, 1);
            text(graphics, Component.m_237110_("codex.fantasyweapons.tome.appearance.slot", candidate.inventorySlot()),
                    72, y + 16, TomeDraw.small, TomeInk.MUTED, 1);
            tome.hits.add(hit, 62, y, 302, y + ROW - 4, () -> tome.host.appearanceAction(candidate.entryId(),
                    WeaponAppearanceService.Action.SELECT, candidate.instanceId(), -1));
            y += ROW;
        }
    }

    @Override
    void drawRight(GuiGraphics graphics) {
        // Nothing is drawn on the right in list mode or before any snapshot.
        if (snapshot == null || snapshot.mode() == 0) return;
        Optional<WeaponAppearanceDefinition> definition = definition();
        Optional<WeaponAppearanceData> read = definition.flatMap(d -> WeaponAppearanceData.read(snapshot.stack(), d));
        if (read.isEmpty()) return;
        WeaponAppearanceData data = read.get();
        // The flash is 1 on arrival and falls linearly to 0 over 20 units; 5 units after arrival
        // it is 0.75. It never goes negative.
        float flash = Math.max(0, 1 - (time() - arrivedAt) / 20.0f);
        float y = 58;
        // The loop runs over the definition's slot count, so slots that are still shut get rows
        // too.
        for (int slot = 0; slot < definition.get().slotCount(); slot++) {
            AppearanceSlotDefinition slotDefinition = definition.get().slot(slot);
            // Slots below the unlocked count are open; the rest show only their title and a
            // padlock.
            boolean open = slot < data.unlockedCount();
            // Bit n of the mask marks slot n, so a mask of 0b101 flashes slots 0 and 2; the shift
            // binds tighter than the &.
            boolean changed = (snapshot.changedMask() & 1 << slot) != 0;
            HudPainter p = paint(graphics);
            TomeDraw.roundedRect(p, 338, y, 578, y + ROW - 4, 4, 0x17161C, 0.95f);
            if (changed && flash > 0) TomeDraw.roundedOutline(p, 338, y, 578, y + ROW - 4, 4, 1, chapter().glow, flash);
            if (!open) TomeGlyphs.padlock(p, 560, y + 12, 4, true, 0x5F5A53, 1);
            end(p);
            text(graphics, Component.m_237115_(slotDefinition.titleKey()), 346, y + 4, TomeDraw.small, TomeInk.MUTED, 1);
            if (open) {
                int color = rarityColor(data.rarity(slot));
                // An option id the slot definition does not know is shown as "?".
                Component option = slotDefinition.option(data.optionId(slot))
                        .<Component>map(o -> Component.m_237115_(o.nameKey())).orElse(Component.m_237113_("?"));
                text(graphics, fit(option, 170, 1), 346, y + 13, 1, color, 1);
                // Only open, reforgeable slots get the lock toggle.
                if (slotDefinition.reforgeable()) {
                    // A copy of the loop counter, because the lambda can only capture an
                    // effectively final variable.
                    int index = slot;
                    boolean locked = data.isLocked(slot);
                    // The label reads unlock while the slot is locked; the button sends
                    // TOGGLE_LOCK with this slot's index.
                    button(graphics, "appearance:lock:" + slot, 530, y + 5, 572, y + ROW - 9,
                            Component.m_237115_(locked ? "codex.fantasyweapons.tome.appearance.unlock"
                                    : "codex.fantasyweapons.tome.appearance.lock"),
                            ButtonStyle.OUTLINE, true, () -> tome.host.appearanceAction(snapshot.entryId(),
                                    WeaponAppearanceService.Action.TOGGLE_LOCK, snapshot.instanceId(), index), List.of());
                }
            }
            y += ROW;
        }
    }
}
