/*
 * Serializable record of one map field. It is filled either from a database cursor row, reading
 * columns 0 to 9 in fixed order, or from a FieldRand. FieldRand.setData(MapFieldsData, …) reads
 * the fields directly, within the package.
 */
package com.evtevex.alkopoliya.structs;

import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

public class MapFieldsData implements Serializable
{
    private static final long serialVersionUID = -4691937036631605449L;
    String text = null; // текст
    String text_But1 = null; // текст первой кнопки
    String text_But2 = null; // текст второй кнопки
    String imgName = null; // имя файла с изображением
    int id, // номер поля
	idListener, // номер события
	idVisual; // номер вида поля
    float numSteps; // необходимое число шагов
    boolean activeMove; // требуется активное выполнение
    int numPassMove; // число пропусков хода

    public MapFieldsData(Cursor curs)
    {
	id = curs.getInt(0);
	// Prefixes the text with the field number, so id 5 and "Drink" give "5. Drink". The FieldRand
	// constructor copies text as-is and does not add the prefix again.
	text = id + ". " + curs.getString(1);
	
	// If reading either column throws, the id falls back to 0.
	try{idListener = curs.getInt(2);}catch(Exception ex){idListener = 0;}
	try{idVisual = curs.getInt(3);}catch(Exception ex){idVisual = 0;}
	numSteps = curs.getFloat(4);
	activeMove = (curs.getInt(5) != 0);
	numPassMove = curs.getInt(6);
	// An empty label leaves text_But1 null.
	if(!curs.getString(7).isEmpty())
	{
	    text_But1 = curs.getString(7);
	}
	if(curs.getString(8) != null)
	{
	    text_But2 = curs.getString(8);
	}
	// Keeps the name only if it is longer than one character, so a one-character value leaves
	// imgName null.
	if(curs.getString(9).length() > 1)
	{
	    imgName = curs.getString(9);
	}
	
	Log.d("myLogs", "ID: " + id);
    }

    public MapFieldsData(FieldRand fieldRand)
    {
	this.id = fieldRand.getId();
	this.text = fieldRand.getText();
	this.idListener = fieldRand.getId_Listener();
	this.idVisual = fieldRand.getId_Visual();
	// The int step count from FieldRand is widened back to float, so any fraction lost earlier
	// does not come back.
	this.numSteps = fieldRand.getNumSteps();
	this.activeMove = fieldRand.getActiveMove();
	this.numPassMove = fieldRand.getNumPassMove();
	this.text_But1 = fieldRand.getTextButton1();
	this.text_But2 = fieldRand.getTextButton2();
	this.imgName = fieldRand.getImageName();
    }
}
