/*
 * One task row: text with its substitution values, listener and visual ids, alcohol flag,
 * difficulty, step counts, pass moves, button labels and three category flags. It is built empty,
 * from a cursor reading columns 0 to 15 in fixed order, or as a copy of another row. The copy
 * gives each non-null string its own instance through a serialization round trip in getCopy.
 */
package com.evtevex.alkopoliya.structs;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RandFieldsData
{
    public int idListener;
    public int idVisual;
    public int id; // номер поля
    public int NumStepsDisp; // число шагов, на которое вызывается слушатель в ходе игры
    public int NumPassMove; // количество пропусков ходов
    public int LevelDiff; // уровень сложности
    public boolean ActiveMove; // активное выполнение
    public boolean Alco; // порция алкоголя
    public String text = null; // текст самого вопроса
    public String txt_Values = null; // значения, на которые заменяются специальные переменные в тексте заданий
    public String textBtn1 = null; // текст первой кнопки
    public String textBtn2 = null; // текст второй кнопки
    public boolean creative; // принадлежность к заданиям на креатив
    public boolean gender_division; // направленность, согласно половой принадлежности
    public boolean joint; // совместная игра
    public float Num_Steps; // количество шагов

    public RandFieldsData(){}

    public RandFieldsData(Cursor curs)
    {
	this.id = curs.getInt(0);
	this.text = curs.getString(1);
	// A NULL column leaves txt_Values at its default null.
	if(curs.getString(2) != null)
	{
	    this.txt_Values = curs.getString(2);
	}
	// If reading either column throws, the id falls back to 0.
	try{this.idListener = curs.getInt(3);}catch(Exception ex){this.idListener = 0;}
	try{this.idVisual = curs.getInt(4);}catch(Exception ex){this.idVisual = 0;}
	this.Alco = (curs.getInt(5) != 0);
	this.LevelDiff = curs.getInt(6);
	this.Num_Steps = curs.getFloat(7);
	this.NumStepsDisp = curs.getInt(8);
	this.ActiveMove = (curs.getInt(9) != 0);
	this.NumPassMove = curs.getInt(10);
	// An empty first label leaves textBtn1 null.
	if(!curs.getString(11).isEmpty())
	{
	    this.textBtn1 = curs.getString(11);
	}
	if(curs.getString(12) != null)
	{
	    // The second label is kept only if it is longer than one character, so a NULL or
	    // one-character value leaves textBtn2 null.
	    if(curs.getString(12).length() > 1)
	    {
		this.textBtn2 = curs.getString(12);
	    }
	}

	// Columns 13 to 15 may be NULL; each such flag then stays false.
	if(!curs.isNull(13))
	{
	    this.creative = (curs.getInt(13) != 0);
	}

	if(!curs.isNull(14))
	{
	    this.gender_division = (curs.getInt(14) != 0);
	}
	
	if(!curs.isNull(15))
	{
	    this.joint = (curs.getInt(15) != 0);
	}
    }

    public RandFieldsData(RandFieldsData rfd)
    {
	this.id = rfd.id;
	this.idListener = rfd.idListener;
	this.idVisual = rfd.idVisual;
	this.Num_Steps = rfd.Num_Steps;
	this.NumStepsDisp = rfd.NumStepsDisp;
	this.NumPassMove = rfd.NumPassMove;
	this.LevelDiff = rfd.LevelDiff;
	this.ActiveMove = rfd.ActiveMove;
	this.Alco = rfd.Alco;
	// Null strings stay null rather than being passed to getCopy.
	if(rfd.text != null)
	{
	    this.text = getCopy(rfd.text);
	}
	if(rfd.txt_Values != null)
	{
	    this.txt_Values = getCopy(rfd.txt_Values);
	}
	if(rfd.textBtn1 != null)
	{
	    this.textBtn1 = getCopy(rfd.textBtn1);
	}
	if(rfd.textBtn2 != null)
	{
	    this.textBtn2 = getCopy(rfd.textBtn2);
	}

	try
	{
	    this.creative = rfd.creative;
	    this.gender_division = rfd.gender_division;
	    this.joint = rfd.joint;
	}
	catch(Exception ex){}
    }

    /**
     * Writes the object to an in-memory stream and reads it back, giving a separate object with
     * equal content. If an IOException or ClassNotFoundException occurs, the trace is printed and
     * the original reference is returned.
     */
    private static <T extends Serializable> T getCopy(T object)
    {
	T copy = object;

	try
	{
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    ObjectOutputStream out = new ObjectOutputStream(bos);
	    out.writeObject(object);
	    out.close();

	    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
	    ObjectInputStream in = new ObjectInputStream(bis);
	    copy = (T)in.readObject();
	}
	catch (IOException e){e.printStackTrace();}
	catch (ClassNotFoundException e){e.printStackTrace();}

	return copy;
    }
}
