/*
 * Image record built from a cursor, with columns looked up by name and six boolean tags.
 * countCommonFeatures scores how alike two images are by their shared tags.
 */
package com.evtevex.alkopoliya.structs;

import android.database.Cursor;

public class RandImgData
{
    public int id;
    public String imgName;
    private boolean positive;
    private boolean neutral;
    private boolean negative;
    private boolean female;
    private boolean male;
    private boolean smoke;
    
    public RandImgData(Cursor c)
    {
	// If reading the id or name throws, for example when the column is missing, the id becomes -1
	// or the name becomes null.
	try{this.id = c.getInt(c.getColumnIndex("_id"));}catch(Exception ex){this.id = -1;}
	try{this.imgName = c.getString(c.getColumnIndex("Name"));}catch(Exception ex){this.imgName = null;}
	this.positive = (c.getInt(c.getColumnIndex("Positive")) != 0);
	this.neutral = (c.getInt(c.getColumnIndex("Neutral")) != 0);
	this.negative = (c.getInt(c.getColumnIndex("Negative")) != 0);
	this.female = (c.getInt(c.getColumnIndex("Female")) != 0);
	this.male = (c.getInt(c.getColumnIndex("Male")) != 0);
	this.smoke = (c.getInt(c.getColumnIndex("Smoke")) != 0);
    }
    
    // число признаков, установленных у обоих изображений
    public int countCommonFeatures(RandImgData randImgData)
    {
	// Counts only tags that are true on both images; a tag false on both adds nothing. For
	// example, if both are positive and male and only one is smoke, the result is 2. The range is
	// 0 to 6.
	int percent = 0;
	
	if(this.positive == randImgData.positive)
	{
	    if(this.positive)
	    {
		percent++;
	    }
	}
	
	if(this.negative == randImgData.negative)
	{
	    if(this.negative)
	    {
		percent++;
	    }
	}
	
	if(this.neutral == randImgData.neutral)
	{
	    if(this.neutral)
	    {
		percent++;
	    }
	}
	
	if(this.female == randImgData.female)
	{
	    if(this.female)
	    {
		percent++;
	    }
	}
	
	if(this.male == randImgData.male)
	{
	    if(this.male)
	    {
		percent++;
	    }
	}
	
	if(this.smoke == randImgData.smoke)
	{
	    if(this.smoke)
	    {
		percent++;
	    }
	}
	
	return percent;
    }
}
