package com.evtevex.alkopoliya.structs;

import java.io.Serializable;

/**
 * Serializable game state of a player: position and skip flags. Player.restoreState reads it back.
 */
public class PlayerLight implements Serializable
{
    private static final long serialVersionUID = -7897982159538127556L;
    int indexField; // индекс поля, на котором находится фишка
    int indexRect; // индекс прямоугольника для отрисовки, в который вписывается фишка игрока на текущем поле
    boolean skip, doubleSkip; // включение в игру после пропуска хода
    public int id;
    
    /**
     * Captures only the state. The button and the bitmaps are rebuilt when the game is restored.
     */
    public PlayerLight(Player player)
    {
	this.indexField = player.getIndexField();
	this.indexRect = player.getIndexRect();
	this.skip = player.skip;
	this.doubleSkip = player.doubleSkip;
	this.id = player.id;
    }
}
