package com.evtevex.alkopoliya.structs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Button;

import java.util.Comparator;

/**
 * A player: the chip, the name button, and the position on the board.
 */
public class Player
{
    public Button btn; // кнопка игрока на поле приложения
    public String name; // имя игрока
    public int id;      // идентификатор игрока
    public boolean skip; // пропуск (стоять / идти)
    public boolean doubleSkip;
    public String color;
    public Bitmap chip;
    
    private Field[] fields; // список полей игровой доски
    private int indexField;	// номер поля, на котором находится игрок
    private int indexRect;	// номер прямоугольника разметки игрока для отрисовки на текущем поле

    /**
     * Конструктор класса
     * @param name имя игрока
     * @param res ресурс для доступа к ресурсам приложения
     * @param fields_IN список полей с текущими параметрами их описания
     * @param baseContext контекст приложения
     */
    public Player(String name, Resources res, Field[] fields_IN, Context baseContext)
    {
	// An id of -1 makes the id fall back to the index of the free rectangle on the first field.
	this(name, res, fields_IN, baseContext, -1);
    }

    public Player(String name, Resources res, Field[] fields_IN, Context baseContext, int id)
    {
	this.name = name;
	this.fields = fields_IN;
	this.indexField = 0;
	// A rectangle on field 0 is taken right away, so every new player starts on the first field.
	this.indexRect = this.fields[this.indexField].getFreeRect();

	if(id < 0)
	{
	    // The id is also used as an index into COLORS_LIST, so it must be less than the length of
	    // that list.
	    this.id = this.indexRect;
	    this.doubleSkip = false;
	}
	else
	{
	    this.id = id;
	}

	this.skip = false;

	this.btn = new Button( baseContext );
	this.btn.setText( this.name );
	this.btn.setPadding( 0, 0, 0, 0 );

	this.btn.setAllCaps( false );
	this.btn.setSingleLine( true );
	this.btn.setEllipsize( TextUtils.TruncateAt.END );

	this.color = Constants.COLORS_LIST[this.id];

	// получение изображения игровой фишки игрока
	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	// The chip and the button background are drawables named after the color, with the prefixes
	// "fishka" and "player_icon". RGB_565 halves the memory per pixel compared with ARGB_8888.
	this.chip = BitmapFactory.decodeResource(res, res.getIdentifier("fishka" + this.color, "drawable", "com.evtevex.alkopoliya"), bitmapOptions);

	this.btn.setBackgroundResource(res.getIdentifier("player_icon" + this.color, "drawable", "com.evtevex.alkopoliya"));
    }

    /**
     * Sorts by field index in descending order, so the player furthest along comes first.
     */
    public static final Comparator<Player> SortedByField = (p1, p2) ->
    {
        int ind1 = p1.getIndexField();
        int ind2 = p2.getIndexField();

        if (ind2 > ind1)
            return 1;

        if (ind2 < ind1)
            return -1;

        return 0;
    };

    /**
     * Sorts by rectangle index in ascending order.
     */
    public static final Comparator<Player> SortedByRect = (p1, p2) ->
    {
        int ind1 = p1.getIndexRect();
        int ind2 = p2.getIndexRect();

        if (ind2 < ind1)
            return 1;

        if (ind2 > ind1)
            return -1;

        return 0;
    };

    public void restoreState(PlayerLight playerLight)
    {
	this.loadPosition(playerLight.indexField, playerLight.indexRect);
	this.skip = playerLight.skip;
	this.doubleSkip = playerLight.doubleSkip;
    }

    public int getIndexField()
    {
	return this.indexField;
    }

    public int getIndexRect()
    {
	return this.indexRect;
    }

    /**
     * numFields is an inclusive upper bound; a target out of range is taken as 0 or numFields.
     * Returns the result of freeing the old rectangle, and false when the player stays where it
     * is.
     */
    public boolean setNewPosition(int newIndexField, int numFields)
    {
	boolean changePos = false; // переменная, в которой сохраняется разрешение на смену позиции игроку - переходить на новое поле или нет

	int oldIndexField = this.indexField;
	int oldIndexRect = this.indexRect;
	if(newIndexField >= 0 && newIndexField <= numFields)
	{
	    this.indexField = newIndexField;
	    // The new rectangle is taken before the old one is freed.
	    this.indexRect = this.fields[this.indexField].getFreeRect();
	    changePos = this.fields[oldIndexField].toFreeRect(oldIndexRect);
	}
	else if(newIndexField < 0) // если отрицательное значение, то переносим игрока на ноль
	{
	    // A negative target moves the player to field 0, where one already there keeps its place.
	    return oldIndexField != 0 && setNewPosition(0, numFields);
	}
	else // иначе - в конец
	{
	    // A target past the end moves the player to the last field, where one already there keeps
	    // its place.
	    return oldIndexField != numFields && setNewPosition(numFields, numFields);
	}

	return changePos;
    }

    public void updateIndexRect()
    {
	this.indexRect = this.fields[this.indexField].getFreeRect();
    }

    void setIndexRect(int newIndexRect)
    {
	this.indexRect = newIndexRect;
    }

    /**
     * Marks the restored rectangle as occupied, so restored players do not share a slot.
     */
    private void loadPosition(int indexField, int indexRect)
    {
	this.indexField = indexField;
	this.indexRect = indexRect;
	this.fields[this.indexField].toTakePosition(this.indexRect);
    }

    /**
     * Recycles the chip bitmap. The player must not be drawn after this.
     */
    public void destroy()
    {
	this.chip.recycle();
	this.chip = null;
	this.name = null;
	this.color = null;
	this.btn.destroyDrawingCache();
    }
}
