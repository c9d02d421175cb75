/*
 * Holds one board field's content on top of the Field geometry: task text, listener and visual
 * ids, step count, active-move flag, pass-move count, two button labels and an image name. Values
 * come in through setData, either as explicit arguments or from a MapFieldsData record. Both
 * setData forms end by measuring the image, so the sizes are known before drawing. The copy
 * constructor copies every member and shares the string references. The size getters choose
 * between the static image and its "_1" variant according to a preference read on each call, so
 * the reported size can change without another setData.
 */
package com.evtevex.alkopoliya.structs;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.evtevex.alkopoliya.managers.MySharedPreferences;

public class FieldRand extends Field
{
    private int id;
    private String text;
    private int id_Listener;
    private int id_Visual;
    private int numSteps;
    private boolean activeMove;
    private int numPassMove;
    /**
     * Stays null until setData or the copy constructor assigns it; either form of setData can also
     * store null here.
     */
    private String textButton1 = null;
    private String textButton2 = null;
    private String imgName;
    private int imgWidth;
    private int imgHeight;
    /**
     * Stays 0 when no "_1" drawable exists. The size getters treat 0 as "no animated variant" and
     * fall back to the static size.
     */
    private int animImgWidth = 0;
    private int animImgHeight = 0;

    public FieldRand(int x, int y, double posX, double posY, double sizeX, double sizeY)
    {
	// вызов конструктора базового класса Field
	super( x, y, posX, posY, sizeX, sizeY );
    }

    public FieldRand(FieldRand fr)
    {	
	// вызов конструктора базового класса Field
	super(fr);

	this.id = fr.id;
	this.text = fr.text;
	this.id_Listener = fr.id_Listener;
	this.id_Visual = fr.id_Visual;
	this.numSteps = fr.numSteps;
	this.activeMove = fr.activeMove;
	this.numPassMove = fr.numPassMove;
	this.textButton1 = fr.textButton1;
	this.textButton2 = fr.textButton2;
	this.imgName = fr.imgName;
	this.imgWidth = fr.imgWidth;
	this.imgHeight = fr.imgHeight;
	this.animImgWidth = fr.animImgWidth;
	this.animImgHeight = fr.animImgHeight;
    }

    public void setData(int id, String text, int id_Listener, int id_Visual, int numSteps, boolean activeMove, int numPassMove,
		 String textButton1, String textButton2, String imgName, Resources res)
    {
	this.id = id;
	this.text = text;
	this.id_Listener = id_Listener;
	this.id_Visual = id_Visual;
	this.numSteps = numSteps;
	this.activeMove = activeMove;
	this.numPassMove = numPassMove;
	this.textButton1 = textButton1;
	this.textButton2 = textButton2;
	this.imgName = imgName;

	// Must come after imgName is assigned, because setImgSize reads that field to find the
	// drawable.
	this.setImgSize(res);
    }
    
    public void setData(MapFieldsData mapFieldsData, Resources res)
    {
	this.id = mapFieldsData.id;
	this.text = mapFieldsData.text;
	this.id_Listener = mapFieldsData.idListener;
	this.id_Visual = mapFieldsData.idVisual;
	// The float step count is truncated toward zero by the cast, so 2.7 becomes 2 and -1.5 becomes
	// -1.
	this.numSteps = (int)mapFieldsData.numSteps;
	this.activeMove = mapFieldsData.activeMove;
	this.numPassMove = mapFieldsData.numPassMove;
	this.textButton1 = mapFieldsData.text_But1;
	this.textButton2 = mapFieldsData.text_But2;
	this.imgName = mapFieldsData.imgName;

	// Runs after imgName is assigned, for the same reason as in the other setData.
	this.setImgSize(res);
    }
    
    /**
     * Reads only the image dimensions (inJustDecodeBounds), so no bitmap memory is allocated. A
     * field without an image name keeps the sizes it has.
     */
    private void setImgSize(Resources res)
    {
	if(this.imgName == null) return;
	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	bitmapOptions.inJustDecodeBounds = true;
	BitmapFactory.decodeResource(res, res.getIdentifier(this.imgName, "drawable", "com.evtevex.alkopoliya"), bitmapOptions);
	this.imgWidth = bitmapOptions.outWidth;
	this.imgHeight = bitmapOptions.outHeight;
	
	// getIdentifier returns 0 when no "_1" drawable exists. In that case the animated sizes keep
	// their previous values and are not reset.
	int id = res.getIdentifier(this.imgName + "_1", "drawable", "com.evtevex.alkopoliya");
	if(id != 0)
	{
	    // Reuses the options object with inJustDecodeBounds still true, so only bounds are read
	    // and outWidth/outHeight are overwritten with the variant's size.
	    BitmapFactory.decodeResource(res, id, bitmapOptions);
	    this.animImgWidth = bitmapOptions.outWidth;
	    this.animImgHeight = bitmapOptions.outHeight;
	}
    }

    public int getId()
    {
	return this.id;
    }

    public void setId(int id)
    {
	this.id = id;
    }

    public String getText()
    {
	return this.text;
    }
    
    public void setText(String text)
    {
	this.text = text;
    }

    public int getId_Listener()
    {
	return this.id_Listener;
    }

    public int getId_Visual()
    {
	return this.id_Visual;
    }

    public int getNumSteps()
    {
	return this.numSteps;
    }

    public boolean getActiveMove()
    {
	return this.activeMove;
    }

    public int getNumPassMove()
    {
	return this.numPassMove;
    }

    public String getTextButton1()
    {
	return this.textButton1;
    }
    
    public String getTextButton2()
    {
	return this.textButton2;
    }

    public String getImageName()
    {
	return this.imgName;
    }

    public int getImgWidth()
    {
	// The animated width is used only when a "_1" image was measured (width > 0) and the
	// preference is on. Otherwise the static width is returned.
	if(this.animImgWidth > 0 && MySharedPreferences.isMemesAnimationEnable())
	{
	    return this.animImgWidth;
	}
	else
	{
	    return this.imgWidth;
	}
    }

    public int getImgHeight()
    {
	// Follows the same choice as getImgWidth, so width and height come from the same image as long
	// as the preference is unchanged between the two calls.
	if(this.animImgHeight > 0 && MySharedPreferences.isMemesAnimationEnable())
	{
	    return this.animImgHeight;
	}
	else
	{
	    return this.imgHeight;
	}
    }
}
