/*
 * Actions a player can take on a throne room, from creation to closing.
 */
package com.example.mymod.kingarmor.boss;

public enum EmberThroneRoomAction {
    REFRESH, CREATE, JOIN, LEAVE, TOGGLE_READY, START, CYCLE_ACCESS, CYCLE_BANNER,
    TOGGLE_HARDCORE, INVITE, KICK, DISBAND, REJOIN, WITHDRAW, VISIT_THRONE, LEAVE_THRONE, CLOSE
}
