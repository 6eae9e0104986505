/*
 * On the server, the encounter writes its state into synced data fields (phase, masks, counts,
 * champion health, reinforcement, warning, epilogue flag), and clients read them for the HUD and
 * music. Only the encounter id and the epilogue flag are saved to disk. beginDuelPresentation
 * records the move, its start tick, its target and the yaw. The capture methods add time-stamped
 * entries to one synced compound tag; old entries are dropped each time a new one is added. The
 * Victory echo is a single entry in that same tag, counted as current for 80 ticks.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The New King. The encounter drives him (LoneKingAbilityDirector, NewKingCombatAi); the entity
 * carries the encounter's state to the client for the HUD and music, and the duel presentation
 * that NewKingDuelVfx draws.
 */
public class NewKingBossEntity extends Monster implements BossFactionEntity {
    /**
     * Each accessor is registered on this class through define, in the order these fields are
     * declared.
     */
    private static final EntityDataAccessor<Byte> PHASE = define(EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> CHAMPION_MASK = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ARMY_MASK = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SOLDIERS = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CONQUEST = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> REVIVES = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPEDITION_COUNT = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPEDITION_KILLS = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPEDITION_TICKS = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> EXPEDITION_ARRIVED = define(EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> REINFORCEMENT_KIND = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> WARNING = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> EPILOGUE_NPC = define(EntityDataSerializers.f_135035_);
    // champion health in thousandths of max, one per OldKingdomLegionKind
    private static final EntityDataAccessor<Integer> JINJUN_HEALTH = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> YUESHEN_HEALTH = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> HUGUAN_HEALTH = define(EntityDataSerializers.f_135028_);
    // the duel move on show, the tick it started, its target and the recorded slashes
    private static final EntityDataAccessor<Integer> DUEL_MOVE = define(EntityDataSerializers.f_135028_);
    /**
     * Game time is a long but is stored here as an int, so the start tick is narrowed by the cast
     * in beginDuelPresentation.
     */
    private static final EntityDataAccessor<Integer> DUEL_START = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DUEL_TARGET = define(EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DUEL_YAW = define(EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<CompoundTag> DUEL_EFFECTS = define(EntityDataSerializers.f_135042_);

    // recorded slashes and the Victory echo are kept for this long
    private static final int SLASH_LIFETIME = 13;
    /**
     * Used only by hasVictoryEcho; record never prunes the echo.
     */
    private static final int ECHO_LIFETIME = 80;

    /**
     * Not synced; kept on the server and saved with the entity.
     */
    private UUID encounterId;

    public NewKingBossEntity(EntityType<? extends NewKingBossEntity> type, Level level) {
        super(type, level);
        // The King yields no experience when killed.
        this.f_21364_ = 0;
    }

    private static <T> EntityDataAccessor<T> define(net.minecraft.network.syncher.EntityDataSerializer<T> serializer) {
        return SynchedEntityData.m_135353_(NewKingBossEntity.class, serializer);
    }

    /**
     * Base values that replace the monster defaults (for example 500 health and a follow range of
     * 96).
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 500.0D)
            .m_22268_(Attributes.f_22279_, 0.30D)
            .m_22268_(Attributes.f_22281_, 8.0D)
            .m_22268_(Attributes.f_22284_, 10.0D)
            .m_22268_(Attributes.f_22285_, 4.0D)
            .m_22268_(Attributes.f_22278_, 0.8D)
            .m_22268_(Attributes.f_22277_, 96.0D);
    }

    /**
     * The max-health base that gives the wanted health. The King's own gear adds no health, so the
     * base is the target itself, never below 1.
     */
    public static double baseHealthForTarget(double target) {
        // Example: a target of 750 gives 750; a target of 0 or below gives 1.
        return Math.max(1.0D, target);
    }

    @Override
    protected void m_8097_() {
        // Defaults that mean empty: reinforcement kind -1 for none, duel target -1 for no target,
        // and an empty effects tag for no slashes, impacts, motions or echo.
        super.m_8097_();
        this.f_19804_.m_135372_(PHASE, (byte) 0);
        this.f_19804_.m_135372_(CHAMPION_MASK, 0);
        this.f_19804_.m_135372_(ARMY_MASK, 0);
        this.f_19804_.m_135372_(SOLDIERS, 0);
        this.f_19804_.m_135372_(CONQUEST, 0);
        this.f_19804_.m_135372_(REVIVES, 0);
        this.f_19804_.m_135372_(EXPEDITION_COUNT, 0);
        this.f_19804_.m_135372_(EXPEDITION_KILLS, 0);
        this.f_19804_.m_135372_(EXPEDITION_TICKS, 0);
        this.f_19804_.m_135372_(EXPEDITION_ARRIVED, false);
        this.f_19804_.m_135372_(REINFORCEMENT_KIND, -1);
        this.f_19804_.m_135372_(WARNING, 0);
        this.f_19804_.m_135372_(EPILOGUE_NPC, false);
        this.f_19804_.m_135372_(JINJUN_HEALTH, 0);
        this.f_19804_.m_135372_(YUESHEN_HEALTH, 0);
        this.f_19804_.m_135372_(HUGUAN_HEALTH, 0);
        this.f_19804_.m_135372_(DUEL_MOVE, 0);
        this.f_19804_.m_135372_(DUEL_START, 0);
        this.f_19804_.m_135372_(DUEL_TARGET, -1);
        this.f_19804_.m_135372_(DUEL_YAW, 0.0F);
        this.f_19804_.m_135372_(DUEL_EFFECTS, new CompoundTag());
    }

    /** The King's own armour and the Blazing Sun. */
    public void configureEquipment() {
        this.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.BLAZING_SUN.get()));
        // Every slot's drop chance is set to 0, so none of the gear is dropped.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            this.m_21409_(slot, 0.0F);
        }
    }

    @Override
    public UUID getEncounterId() {
        return encounterId;
    }

    @Override
    public void setEncounterId(UUID encounterId) {
        this.encounterId = encounterId;
    }

    public NewKingEncounterPhase getEncounterPhase() {
        // Stored as the phase's ordinal in a byte and turned back into a phase by byIndex.
        return NewKingEncounterPhase.byIndex(this.f_19804_.m_135370_(PHASE));
    }

    public void setEncounterPhase(NewKingEncounterPhase phase) {
        this.f_19804_.m_135381_(PHASE, (byte) phase.ordinal());
    }

    private EntityDataAccessor<Integer> championHealthKey(OldKingdomLegionKind kind) {
        // The switch covers every kind, so each kind maps to its own health field.
        return switch (kind) {
            case JINJUN -> JINJUN_HEALTH;
            case YUESHEN -> YUESHEN_HEALTH;
            case HUGUAN -> HUGUAN_HEALTH;
        };
    }

    /** Thousandths of the champion's max health; 0 when the champion is gone. */
    public int getChampionHealth(OldKingdomLegionKind kind) {
        return this.f_19804_.m_135370_(championHealthKey(kind));
    }

    public void setChampionHealth(OldKingdomLegionKind kind, int permille) {
        // Stored as given, with no bounds check.
        this.f_19804_.m_135381_(championHealthKey(kind), permille);
    }

    public int getChampionMask() { return this.f_19804_.m_135370_(CHAMPION_MASK); }
    public void setChampionMask(int mask) { this.f_19804_.m_135381_(CHAMPION_MASK, mask); }
    public int getArmyMask() { return this.f_19804_.m_135370_(ARMY_MASK); }
    public void setArmyMask(int mask) { this.f_19804_.m_135381_(ARMY_MASK, mask); }
    public int getSoldierCount() { return this.f_19804_.m_135370_(SOLDIERS); }
    public void setSoldierCount(int count) { this.f_19804_.m_135381_(SOLDIERS, count); }
    public int getConquestLayers() { return this.f_19804_.m_135370_(CONQUEST); }
    public void setConquestLayers(int layers) { this.f_19804_.m_135381_(CONQUEST, layers); }
    public int getRemainingRevives() { return this.f_19804_.m_135370_(REVIVES); }
    public void setRemainingRevives(int revives) { this.f_19804_.m_135381_(REVIVES, revives); }
    public int getExpeditionCount() { return this.f_19804_.m_135370_(EXPEDITION_COUNT); }
    public void setExpeditionCount(int count) { this.f_19804_.m_135381_(EXPEDITION_COUNT, count); }
    public int getExpeditionKillProgress() { return this.f_19804_.m_135370_(EXPEDITION_KILLS); }
    public void setExpeditionKillProgress(int progress) { this.f_19804_.m_135381_(EXPEDITION_KILLS, progress); }
    public int getExpeditionReinforcementTicks() { return this.f_19804_.m_135370_(EXPEDITION_TICKS); }
    public void setExpeditionReinforcementTicks(int ticks) { this.f_19804_.m_135381_(EXPEDITION_TICKS, ticks); }
    public boolean hasExpeditionArrived() { return this.f_19804_.m_135370_(EXPEDITION_ARRIVED); }
    public void setExpeditionArrived(boolean arrived) { this.f_19804_.m_135381_(EXPEDITION_ARRIVED, arrived); }
    /** The kind index of the army now reinforcing, -1 for none. */
    public int getReinforcementKind() { return this.f_19804_.m_135370_(REINFORCEMENT_KIND); }
    public void setReinforcementKind(int kind) { this.f_19804_.m_135381_(REINFORCEMENT_KIND, kind); }
    /** 0 for none; 1 while the King chases (the crown flares). */
    public int getWarning() { return this.f_19804_.m_135370_(WARNING); }
    public void setWarning(int warning) { this.f_19804_.m_135381_(WARNING, warning); }
    /** The King standing in the epilogue court is no fight: HUD and music ignore him. */
    public boolean isEpilogueNpc() { return this.f_19804_.m_135370_(EPILOGUE_NPC); }
    public void setEpilogueNpc(boolean npc) { this.f_19804_.m_135381_(EPILOGUE_NPC, npc); }

    // ===== Duel presentation ================================================

    /** Starts showing a duel move that began (draw included) at the given game tick. */
    public void beginDuelPresentation(RoyalDuelMove move, long start, int targetId) {
        this.f_19804_.m_135381_(DUEL_MOVE, move.ordinal());
        // Game time is narrowed to an int here; duelAge reads it back against int-narrowed time,
        // so both sides match.
        this.f_19804_.m_135381_(DUEL_START, (int) start);
        this.f_19804_.m_135381_(DUEL_TARGET, targetId);
        this.f_19804_.m_135381_(DUEL_YAW, this.m_146908_());
    }

    public void endDuelPresentation() {
        // The start tick and the recorded effects are kept, so trails already drawn can finish.
        this.f_19804_.m_135381_(DUEL_MOVE, RoyalDuelMove.NONE.ordinal());
        this.f_19804_.m_135381_(DUEL_TARGET, -1);
    }

    /** Drops the recorded slashes and the Victory echo at once. */
    public void clearDuelEffects() {
        this.f_19804_.m_135381_(DUEL_EFFECTS, new CompoundTag());
    }

    public RoyalDuelMove duelMove() {
        return RoyalDuelMove.decode(this.f_19804_.m_135370_(DUEL_MOVE));
    }

    public int duelTargetId() {
        return this.f_19804_.m_135370_(DUEL_TARGET);
    }

    /** Ticks since the move's draw ended, the clock its hit ticks are counted on. */
    public float duelAge(float partialTick) {
        long start = this.f_19804_.m_135370_(DUEL_START);
        // Counts from the end of the draw: the value is negative while the draw is still running,
        // and the partial tick smooths rendering between ticks.
        return (float) ((int) this.m_9236_().m_46467_() - start - RoyalDuelMove.DRAW_TICKS) + partialTick;
    }

    /** The yaw the King faced when the move began or when Victory's strike locked. */
    public float duelStrikeYaw() {
        return this.f_19804_.m_135370_(DUEL_YAW);
    }

    /** Sets the yaw Victory's strike is locked to. */
    public void setDuelStrikeYaw(float yaw) {
        this.f_19804_.m_135381_(DUEL_YAW, yaw);
    }

    /** Appends an entry to one of the duel effect lists, dropping entries older than the lifetime. */
    private void record(String list, CompoundTag entry, int lifetime) {
        // The tag is copied, edited and set back as a new value; editing the stored tag in place
        // would leave the old and new values equal, and no update would be sent to clients.
        CompoundTag effects = this.f_19804_.m_135370_(DUEL_EFFECTS).m_6426_();
        long now = this.m_9236_().m_46467_();
        ListTag kept = new ListTag();
        // Type 10 selects compound entries; a list not yet written reads as empty.
        ListTag old = effects.m_128437_(list, 10);
        for (int i = 0; i < old.size(); i++) {
            CompoundTag previous = old.m_128728_(i);
            // An entry is kept while its age is at most the larger of the lifetime and its own
            // Ticks plus 13. Slashes and impacts have no Ticks (read as 0), so they last 13 ticks;
            // a 20-tick motion recorded at 1000 is kept through 1033. Pruning happens only when
            // something new is recorded.
            if (now - previous.m_128454_("Tick") <= Math.max(lifetime, previous.m_128451_("Ticks") + SLASH_LIFETIME)) kept.add(previous);
        }
        // The tick is stamped here, so callers do not set it.
        entry.m_128356_("Tick", now);
        kept.add(entry);
        effects.m_128365_(list, kept);
        this.f_19804_.m_135381_(DUEL_EFFECTS, effects);
    }

    /** Records a struck slash (move, hit index, place, yaw) for the client to draw. */
    public void captureDuelSlash(RoyalDuelMove move, int index) {
        CompoundTag slash = new CompoundTag();
        slash.m_128405_("Move", move.ordinal());
        slash.m_128405_("Index", index);
        // The King's position and yaw at the moment of the strike.
        slash.m_128347_("X", this.m_20185_());
        slash.m_128347_("Y", this.m_20186_());
        slash.m_128347_("Z", this.m_20189_());
        slash.m_128350_("Yaw", this.m_146908_());
        record("Slashes", slash, SLASH_LIFETIME);
    }

    /** Records where a ground slam landed and how far it reached. */
    public void captureDuelImpact(RoyalDuelMove move, Vec3 at, double reach) {
        CompoundTag impact = new CompoundTag();
        impact.m_128405_("Move", move.ordinal());
        impact.m_128347_("X", at.f_82479_);
        impact.m_128347_("Y", at.f_82480_);
        impact.m_128347_("Z", at.f_82481_);
        impact.m_128347_("Reach", reach);
        record("Impacts", impact, SLASH_LIFETIME);
    }

    /** Records a dash from one point to another over some ticks, for its trail. */
    public void captureDuelMotion(Vec3 from, Vec3 to, int ticks) {
        CompoundTag motion = new CompoundTag();
        motion.m_128347_("FromX", from.f_82479_);
        motion.m_128347_("FromY", from.f_82480_);
        motion.m_128347_("FromZ", from.f_82481_);
        motion.m_128347_("ToX", to.f_82479_);
        motion.m_128347_("ToY", to.f_82480_);
        motion.m_128347_("ToZ", to.f_82481_);
        motion.m_128405_("Ticks", ticks);
        // The lifetime passed here matches the rule record already applies through the entry's own
        // Ticks.
        record("Motions", motion, ticks + SLASH_LIFETIME);
    }

    public ListTag duelSlashes() {
        // Returns the list as it stands, which can hold entries past their lifetime if nothing has
        // been recorded since.
        return this.f_19804_.m_135370_(DUEL_EFFECTS).m_128437_("Slashes", 10);
    }

    /** Keeps Victory's landing (place, yaw, tick) so its ground marks outlast the move. */
    public void captureVictoryEcho() {
        // The echo is stored under its own key and replaced rather than appended, so record's
        // pruning never removes it; clearDuelEffects does.
        CompoundTag effects = this.f_19804_.m_135370_(DUEL_EFFECTS).m_6426_();
        CompoundTag echo = new CompoundTag();
        echo.m_128356_("Tick", this.m_9236_().m_46467_());
        echo.m_128347_("X", this.m_20185_());
        echo.m_128347_("Y", this.m_20186_());
        echo.m_128347_("Z", this.m_20189_());
        echo.m_128350_("Yaw", duelStrikeYaw());
        effects.m_128365_("Echo", echo);
        this.f_19804_.m_135381_(DUEL_EFFECTS, effects);
    }

    public boolean hasVictoryEcho() {
        CompoundTag effects = this.f_19804_.m_135370_(DUEL_EFFECTS);
        // Example: an echo stamped at tick 500 counts as present through tick 580.
        return effects.m_128441_("Echo")
                && this.m_9236_().m_46467_() - effects.m_128469_("Echo").m_128454_("Tick") <= ECHO_LIFETIME;
    }

    public CompoundTag victoryEcho() {
        // With no echo stored this returns an empty tag, not null.
        return this.f_19804_.m_135370_(DUEL_EFFECTS).m_128469_("Echo");
    }

    @Override
    public boolean m_6785_(double distance) {
        // the King never despawns
        return false;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the id and the epilogue flag are saved; the synced HUD fields start again from
        // their defaults after a reload until the encounter writes them.
        if (encounterId != null) tag.m_128362_("EncounterId", encounterId);
        tag.m_128379_("EpilogueNpc", isEpilogueNpc());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A save without an id leaves the King with no encounter.
        encounterId = tag.m_128403_("EncounterId") ? tag.m_128342_("EncounterId") : null;
        setEpilogueNpc(tag.m_128471_("EpilogueNpc"));
    }
}
