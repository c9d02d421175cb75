/*
 * Serializable holder for a session's player names, request code, field count and two option
 * flags, set once in the constructor and read through package-private getters.
 */
package com.evtevex.alkopoliya.multiplayer;

import java.io.Serializable;

public class PrimaryData implements Serializable {
    /**
     * A fixed serialVersionUID keeps stream class checks matching while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 8945612324421191684L;
    /**
     * The array is stored as given, not copied, so later changes to it show here.
     */
    private String[] playersNames;
    private int gameReqCode, amtFields;
    private boolean playerMsgState;
    private boolean dynamicChangeTasksState;

    PrimaryData(String[] playersNames, int gameReqCode, int amtFields, boolean playerMsgState, boolean dynamicChangeTasksState) {
        this.playersNames = playersNames;
        this.gameReqCode = gameReqCode;
        this.amtFields = amtFields;
        this.playerMsgState = playerMsgState;
        this.dynamicChangeTasksState = dynamicChangeTasksState;
    }

    String[] getPlayersNames() {
        return playersNames;
    }

    int getGameReqCode() {
        return gameReqCode;
    }

    int getAmtFields() {
        return amtFields;
    }

    boolean getPlayerMsgState() {
        return playerMsgState;
    }

    boolean getDynamicChangeTasksState(){
        return dynamicChangeTasksState;
    }
}
