/*
 * Editor view of a task: id, composed display text and category flags. It is built from a
 * RandFieldsData, from a copy, or from a cursor whose column order differs from RandFieldsData's.
 * unclassified is true only when none of pass_move, creative, with_choice, add_move,
 * gender_division and joint is set; alco does not affect it. composeText fills the text's format
 * specifiers with placeholders built from the values string.
 */
package com.evtevex.alkopoliya.structs;

import android.database.Cursor;

import java.util.ArrayList;

public class SetOfTasksFieldData 
{
    public int id;
    public String text;
    public boolean alco;
    public boolean creative; 
    public boolean with_choice;
    public boolean pass_move;
    public boolean add_move;
    public boolean gender_division;
    public boolean joint;
    public boolean unclassified;
    
    public SetOfTasksFieldData(RandFieldsData rfd)
    {
	this.id = rfd.id;
	this.composeText(rfd.text, rfd.txt_Values);
	this.alco = rfd.Alco;
	this.creative = rfd.creative;
	// A choice exists when a second button label survived loading; RandFieldsData keeps only
	// labels longer than one character.
	this.with_choice = (rfd.textBtn2 != null);
	// True when the step count is nonzero or the visual id is 2, 3 or 4. For example, Num_Steps 0
	// with idVisual 3 gives true.
	this.add_move = (rfd.Num_Steps != 0 || (rfd.idVisual >= 2 && rfd.idVisual <= 4));
	this.pass_move = (rfd.NumPassMove > 0);
	this.gender_division = rfd.gender_division;
	this.joint = rfd.joint;
	this.unclassified = !(this.pass_move || this.creative || this.with_choice || this.add_move || this.gender_division || this.joint);
    }
    
    public SetOfTasksFieldData(SetOfTasksFieldData setOfTasksFieldData)
    {
	this.id = setOfTasksFieldData.id;
	this.text = setOfTasksFieldData.text;
	this.alco = setOfTasksFieldData.alco;
	this.creative = setOfTasksFieldData.creative;
	this.with_choice = setOfTasksFieldData.with_choice;
	this.add_move = setOfTasksFieldData.add_move;
	this.pass_move = setOfTasksFieldData.pass_move;
	this.gender_division = setOfTasksFieldData.gender_division;
	this.joint = setOfTasksFieldData.joint;
	this.unclassified = setOfTasksFieldData.unclassified;
    }
    
    public SetOfTasksFieldData(Cursor curs)
    {
	this.id = curs.getInt(0);
	String text = curs.getString(1);
	String txt_Values = null;
	if(curs.getString(2) != null)
	{
	    txt_Values = curs.getString(2);
	}
	int idVis = curs.getInt(3);
	this.alco = (curs.getInt(4) != 0);
	float Num_Steps = curs.getFloat(5);
	this.pass_move = (curs.getInt(6) > 0);
	// Here a choice is any non-NULL column 7, with no length check, unlike the RandFieldsData
	// path.
	this.with_choice = !curs.isNull(7);
	this.creative = (curs.getInt(8) != 0);
	this.gender_division = (curs.getInt(9) != 0);
	this.joint = (curs.getInt(10) != 0);
	this.add_move = (Num_Steps != 0 || (idVis >= 2 && idVis <= 4));
	this.unclassified = !(this.pass_move || this.creative || this.with_choice || this.add_move || this.gender_division || this.joint);
	this.composeText(text, txt_Values);
    }
    
    /**
     * Strips spaces and splits the values at ';'. Each token, including its ';', is wrapped in
     * angle brackets, and "!;" becomes "<X>". The tokens are then passed to String.format on txt.
     * For example, "Drink %s, %s" with "2 ; !;" gives "Drink <2;>, <X>". Characters after the last
     * ';' are dropped.
     */
    private void composeText(String txt, String txt_Values)
    {
	if(txt_Values != null)
	{
	    ArrayList<String> values = new ArrayList<>();
	    String value = "";
	    int i;
	    for(i = 0; i < txt_Values.length(); i++)
	    {
		char sym = txt_Values.charAt(i);

		if(sym != ' ')
		{
		    value += sym;

		    if(sym == ';')
		    {
			if(value.equals("!;"))
			{
			    values.add("<X>");
			}
			else
			{
			    values.add("<" + value + ">");
			}
			value = "";
		    }
		}
	    }

	    Object[] printf_args = new Object[values.size()];

	    for(i = 0; i < printf_args.length; i++)
	    {
		printf_args[i] = values.get(i);
	    }

	    // String.format throws if txt has more specifiers than tokens; extra tokens are ignored.
	    this.text = String.format(txt, printf_args);
	}
	else
	{
	    this.text = txt;
	}
    }
    
    public void destroy()
    {
        this.text = null;
    }
    
    @Override
    public boolean equals(Object o) 
    {
	if(o instanceof SetOfTasksFieldData)
	{
	    SetOfTasksFieldData setOfTasksFieldData = (SetOfTasksFieldData)o;
	    
	    if(this.id != setOfTasksFieldData.id)
	    {
		return false;
	    }
	    
	    // As in SetOfTasksData.equals, two null texts match and a single null differs.
	    if(this.text != null && setOfTasksFieldData.text != null)
	    {
		if(!this.text.equals(setOfTasksFieldData.text))
		{
		    return false;
		}
	    }
	    else 
	    {
		if(this.text == null ^ setOfTasksFieldData.text == null)
		{
		    return false;
		}
	    }
	    
	    if(this.alco != setOfTasksFieldData.alco)
	    {
		return false;
	    }
	    
	    if(this.creative != setOfTasksFieldData.creative)
	    {
		return false;
	    }
	    
	    if(this.with_choice != setOfTasksFieldData.with_choice)
	    {
		return false;
	    }
	    
	    if(this.add_move != setOfTasksFieldData.add_move)
	    {
		return false;
	    }
	    
	    if(this.pass_move != setOfTasksFieldData.pass_move)
	    {
		return false;
	    }
	    
	    if(this.gender_division != setOfTasksFieldData.gender_division)
	    {
		return false;
	    }
	    
	    if(this.joint != setOfTasksFieldData.joint)
	    {
		return false;
	    }
	    
	    // Derived from the other flags, so it is equal whenever they are, unless a caller set it
	    // directly.
	    if(this.unclassified != setOfTasksFieldData.unclassified)
	    {
		return false;
	    }
	    
	    return true;
	}
	else
	{
	    return false;
	}      
    }
}
