/*
 * Captures a multiplayer game position in a serializable form: the active and inactive players
 * reduced to PlayerLight, an optional score list, and scalar values for the die result, the window
 * code and a button state. One constructor builds the snapshot from full Player objects; the other
 * copies an existing snapshot.
 */
package com.evtevex.alkopoliya.multiplayer;

import com.evtevex.alkopoliya.structs.Player;
import com.evtevex.alkopoliya.structs.PlayerLight;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Токен для сохранения игровой ситуации
*/
public class GameInstanceMult implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized snapshots readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 8419347534288923510L;

    public ArrayList<PlayerLight> enablePlayers;
    public ArrayList<PlayerLight> disablePlayers;
    public ArrayList<Integer>     playerScore;
    public int kubRez;
    public int pushWindowCode;
    public boolean isBtnEnable;

    public GameInstanceMult(GameInstanceMult copy) {
        // Makes new lists but reuses the same PlayerLight elements, so changing a list in the copy
        // does not change the source, while any change inside an element would be visible in both.
        this.enablePlayers  = new ArrayList<>(copy.enablePlayers);
        this.disablePlayers = new ArrayList<>(copy.disablePlayers);
        this.playerScore = null;
        // playerScore may be null, and a null score list stays null in the copy.
        if (copy.playerScore != null) {
            this.playerScore = new ArrayList<>(copy.playerScore);
        }
        this.kubRez         = copy.kubRez;
        this.pushWindowCode = copy.pushWindowCode;
        this.isBtnEnable    = copy.isBtnEnable;
    }

    public GameInstanceMult(ArrayList<Player> enablePlayers, ArrayList<Player> disablePlayers,
                            ArrayList<Integer> playerScore, int kubRez, int pushWindowCode,
                            boolean isBtnEnable) {
        this.enablePlayers = new ArrayList<>();
        // Each Player is converted to a PlayerLight; both player lists must be non-null, because
        // the for-each loop throws NullPointerException otherwise.
        for (Player p : enablePlayers) {
            this.enablePlayers.add(new PlayerLight(p));
        }
        this.disablePlayers = new ArrayList<>();
        for (Player p : disablePlayers) {
            this.disablePlayers.add(new PlayerLight(p));
        }
        this.playerScore = null;
        if (playerScore != null) {
            this.playerScore = new ArrayList<>(playerScore);
        }
        this.kubRez         = kubRez;
        this.pushWindowCode = pushWindowCode;
        this.isBtnEnable    = isBtnEnable;
    }
}
