/*
 * Pairs a MapFieldsData record with a field number. The number is given at construction and can
 * only be read afterwards.
 */
package com.evtevex.alkopoliya.structs;

import android.database.Cursor;

import java.io.Serializable;

public class NewMapFieldsData extends MapFieldsData implements Serializable
{
    private int numField;
    
    public NewMapFieldsData(Cursor curs, int numField)
    {
	super(curs);
	
	this.numField = numField;
    }
    
    public NewMapFieldsData(FieldRand fieldRand, int numField)
    {
	super(fieldRand);

	this.numField = numField;
    }
    
    public int getNumField()
    {
	return this.numField;
    }
}
