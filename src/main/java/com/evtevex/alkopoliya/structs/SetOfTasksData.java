/*
 * Describes a task set: table name, display name, default flag, visibility and an optional list of
 * field ids. Constructors without a list or id string leave fields_IDs null, the string form
 * parses ";"-terminated ids, and the list forms store the given list reference. addFieldId keeps
 * the list ascending. equals compares all five members, treating two nulls as equal.
 */
package com.evtevex.alkopoliya.structs;

import java.util.ArrayList;

public class SetOfTasksData
{
    public String tableName, name;
    public ArrayList<Integer> fields_IDs = null;
    public boolean isDef, visible;
    public SetOfTasksData(String tableName, boolean isDef, String name)
    {
	this.tableName = tableName;
	this.name = name;
	this.isDef = isDef;
	this.visible = true;
    }
    
    public SetOfTasksData(String tableName, boolean isDef, String name, String log_fids)
    {
	this.tableName = tableName;
	this.name = name;
	
	// A null id string leaves fields_IDs null, so addFieldId and delFieldId cannot be used on this
	// object.
	if(log_fids != null)
	{
	    this.fields_IDs = new ArrayList<>();
	    // Each id must end with ';'. "3;7;12;" gives [3, 7, 12], while "3;7" gives [3] because the
	    // trailing digits are dropped. An empty segment such as ";;" makes parseInt throw
	    // NumberFormatException.
	    String fid = "";
	    for(int i = 0; i < log_fids.length(); i++)
	    {
		char sym = log_fids.charAt(i);
		if(sym != ';')
		{
		    fid += sym;
		}
		else
		{
		    this.fields_IDs.add(Integer.parseInt(fid));
		    fid = "";
		}
	    }
	}
	
	this.isDef = isDef;
	this.visible = true;
    }
    
    public SetOfTasksData(String tableName, boolean isDef, String name, ArrayList<Integer> fields_IDs)
    {
	this.tableName = tableName;
	this.name = name;
	this.fields_IDs = fields_IDs;
	this.isDef = isDef;
	this.visible = true;
    }
    
    public SetOfTasksData(String tableName, boolean isDef, String name, boolean visible)
    {
	this.tableName = tableName;
	this.name = name;
	this.isDef = isDef;
	this.visible = visible;
    }
    
    public SetOfTasksData(String tableName, boolean isDef, String name, ArrayList<Integer> fields_IDs, boolean visible)
    {
	this.tableName = tableName;
	this.name = name;
	this.fields_IDs = fields_IDs;
	this.isDef = isDef;
	this.visible = visible;
    }
    
    /**
     * Requires fields_IDs to be non-null.
     */
    public void addFieldId(int id)
    {
	if(this.fields_IDs.isEmpty())
	{
	    this.fields_IDs.add(id);
	    return;
	}

	// Inserts the id before the first larger element, or appends it at the end. Adding 6 to [2, 5,
	// 9] gives [2, 5, 6, 9], and adding 10 appends it. A duplicate goes after the equal values:
	// adding 5 gives [2, 5, 5, 9].
	for(int i = 0; i < this.fields_IDs.size(); i++)
	{
	    if(id < this.fields_IDs.get(i))
	    {
		this.fields_IDs.add(i, id);
		break;
	    }
	    
	    if(i == this.fields_IDs.size() - 1)
	    {
		this.fields_IDs.add(id);
		break;
	    }
	}
    }
    
    public void delFieldId(int id)
    {
	for(int i = 0; i < this.fields_IDs.size(); i++)
	{
	    // The Integer is unboxed for the comparison; only the first match is removed.
	    if(this.fields_IDs.get(i) == id)
	    {
		this.fields_IDs.remove(i);
		break;
	    }
	}
    }
    
    public void destroy()
    {
        if(this.fields_IDs != null)
        {
            this.fields_IDs.clear();
            this.fields_IDs = null;
        }
    }
    
    @Override
    public boolean equals(Object o) 
    {
	if(o instanceof SetOfTasksData)
	{
	    SetOfTasksData setData = (SetOfTasksData)o;
	    
	    // Two null table names count as equal, and one null against one non-null counts as
	    // different; the name and id list follow the same rule.
	    if(this.tableName != null && setData.tableName != null)
	    {
		if(!this.tableName.equals(setData.tableName))
		{
		    return false;
		}
	    }
	    else 
	    {
		if(this.tableName == null ^ setData.tableName == null)
		{
		    return false;
		}
	    }
	    
	    if(this.name != null && setData.name != null)
	    {
		if(!this.name.equals(setData.name))
		{
		    return false;
		}
	    }
	    else 
	    {
		if(this.name == null ^ setData.name == null)
		{
		    return false;
		}
	    }
	    
	    if(this.fields_IDs != null && setData.fields_IDs != null)
	    {
		// ArrayList.equals compares the elements in order, so the same ids in a different order
		// are unequal.
		if(!this.fields_IDs.equals(setData.fields_IDs))
		{
		    return false;
		}
	    }
	    else 
	    {
		if(this.fields_IDs == null ^ setData.fields_IDs == null)
		{
		    return false;
		}
	    }
	    
	    if(this.isDef != setData.isDef)
	    {
		return false;
	    }
	    
	    if(this.visible != setData.visible)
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
