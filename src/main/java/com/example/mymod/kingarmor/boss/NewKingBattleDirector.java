package com.example.mymod.kingarmor.boss;

/**
 * Runs one tick of the fighting of an encounter: the armies' movement and attacks, the
 * champions' arts and casts, the meteor falls, the King's own duel and his war stomp.
 */
final class NewKingBattleDirector {
    private NewKingBattleDirector() {}

    static void tick(NewKingEncounter encounter) {
        NewKingCombatAi.tick(encounter);
        NewKingChampionAbilityRuntime.tickEncounter(encounter);
        DungeonMeteorFallAbility.tickEncounter(encounter);
        LoneKingAbilityDirector.tick(encounter);
        NewKingWarStompAbility.tick(encounter);
    }
}
