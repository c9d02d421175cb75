/*
 * Replaces the task shown in one board cell at runtime. It picks a new task record by difficulty
 * band and alcohol chance, fills in its random values and text, chooses a matching picture, and
 * repaints that cell onto the caller's background bitmaps. Task pools and image data must be
 * loaded first through setFieldsData and setImagesData, or through setDataFromDB;
 * setCurrentFieldsId supplies the IDs already on the board so repeats near the cell are avoided.
 * changeTask then runs getNewTask followed by getNewBkg. Recently used task IDs persist per kind
 * across calls until destroy drops all state.
 */
package com.evtevex.alkopoliya;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.Constants;
import com.evtevex.alkopoliya.structs.Field;
import com.evtevex.alkopoliya.structs.FieldRand;
import com.evtevex.alkopoliya.structs.RandFieldsData;
import com.evtevex.alkopoliya.structs.RandImgData;

import java.util.ArrayList;

public class DynamicTasksChanger {
    /**
     * One cell's share of RandMapCoord_Size, which getCoordFields uses to step in from the map's
     * bottom-right corner.
     */
    private double fieldWidth, fieldHeight;

    /**
     * alkoPct is compared with a random 1..100 roll, so 30 means about 30% alcohol tasks;
     * fieldsAmount drives the difficulty bands, the story sizes and the step clamping.
     */
    private int alkoPct, numCols, numRows, fieldsAmount;
    private int alcoStorySize, nonAlcoStorySize; //размеры "историй" для алкозаданий и безалкозаданий
    /**
     * Pixel size of the composed background; getNewBkg sets it and shrinks it after
     * OutOfMemoryError, and drawBkg and drawField read it.
     */
    private int widthBkg, heightBkg;
    /**
     * When true, the background is four quadrant tiles composed at twice the size of tile 0;
     * otherwise it is a single bitmap.
     */
    private boolean bkgHqState;

    private ArrayList<RandFieldsData> alcoFieldsData1, alcoFieldsData2, alcoFieldsData3; //данные алкозаданий разных уровней сложности
    private ArrayList<RandFieldsData> nonAlcoFieldsData1, nonAlcoFieldsData2, nonAlcoFieldsData3; //данные безалкозаданий разных уровней сложности
    /**
     * Newest ID first, capped at alcoStorySize or nonAlcoStorySize by addAndPush.
     */
    private ArrayList<Integer> usedAlcoFieldsId, usedNonAlcoFieldsId; //ID всех недавно использованных заданий для текущей сета заданий
    private int[] currentFieldsId; //массив ID всех ныне сгенерированных заданий на данный момент
    /**
     * emotionsData is indexed by task id in getNewImgName; imagesData holds the candidate pictures
     * matched against it.
     */
    private ArrayList<RandImgData> imagesData, emotionsData;

    /**
     * fieldsAmount is the total cell count used by every later calculation, so the grid size is
     * fixed for the life of this object.
     */
    public DynamicTasksChanger (int AlkoPct, int NumCols, int NumRows) {
        alkoPct = AlkoPct;
        numCols = NumCols;
        numRows = NumRows;
        fieldsAmount = numCols * numRows;

        // The quality preference is read once here, so later changes to it do not affect this
        // instance.
        bkgHqState = MySharedPreferences.getGameBkgHqState();

        fieldWidth = (Constants.RandMapCoord_Size.x) / numCols;
        fieldHeight = (Constants.RandMapCoord_Size.y) / numRows;
    }

    /**
     * After this call, isArrayListsNonNull returns false and the data must be loaded again before
     * changeTask can run.
     */
    public void destroy() {
        if (alcoFieldsData1 != null) {
            alcoFieldsData1.clear();
            alcoFieldsData1 = null;
        }
        if (alcoFieldsData2 != null) {
            alcoFieldsData2.clear();
            alcoFieldsData2 = null;
        }
        if (alcoFieldsData3 != null) {
            alcoFieldsData3.clear();
            alcoFieldsData3 = null;
        }
        if (nonAlcoFieldsData1 != null) {
            nonAlcoFieldsData1.clear();
            nonAlcoFieldsData1 = null;
        }
        if (nonAlcoFieldsData2 != null) {
            nonAlcoFieldsData2.clear();
            nonAlcoFieldsData2 = null;
        }
        if (nonAlcoFieldsData3 != null) {
            nonAlcoFieldsData3.clear();
            nonAlcoFieldsData3 = null;
        }
        usedAlcoFieldsId = null;
        usedNonAlcoFieldsId = null;
        currentFieldsId = null;
        if (imagesData != null) {
            imagesData.clear();
            imagesData = null;
        }
        if (emotionsData != null) {
            emotionsData.clear();
            emotionsData = null;
        }
    }

    /**
     * Builds cumulative pools: a level-1 task goes into all three pools of its kind, level 2 into
     * pools 2 and 3, level 3 only into pool 3, and any other LevelDiff is dropped. The used-ID
     * history is reset here as well.
     */
    void setFieldsData(ArrayList<RandFieldsData> fD) {
        alcoFieldsData1 = new ArrayList<>();
        alcoFieldsData2 = new ArrayList<>();
        alcoFieldsData3 = new ArrayList<>();
        nonAlcoFieldsData1 = new ArrayList<>();
        nonAlcoFieldsData2 = new ArrayList<>();
        nonAlcoFieldsData3 = new ArrayList<>();
        usedAlcoFieldsId = new ArrayList<>();
        usedNonAlcoFieldsId = new ArrayList<>();
        for (RandFieldsData fData: fD) {
            if (fData.Alco) {
                switch (fData.LevelDiff) {
                    case 1:
                        alcoFieldsData1.add(fData);
                        alcoFieldsData2.add(fData);
                        alcoFieldsData3.add(fData);
                        break;
                    case 2:
                        alcoFieldsData2.add(fData);
                        alcoFieldsData3.add(fData);
                        break;
                    case 3:
                        alcoFieldsData3.add(fData);
                        break;
                }
            }
            else {
                switch (fData.LevelDiff) {
                    case 1:
                        nonAlcoFieldsData1.add(fData);
                        nonAlcoFieldsData2.add(fData);
                        nonAlcoFieldsData3.add(fData);
                        break;
                    case 2:
                        nonAlcoFieldsData2.add(fData);
                        nonAlcoFieldsData3.add(fData);
                        break;
                    case 3:
                        nonAlcoFieldsData3.add(fData);
                        break;
                }
            }
        }
        // Story sizes depend on pool 3 sizes, so they can only be computed after the split above.
        setStorySize();
    }
    /**
     * Snapshot of the task IDs by board index; getNewFilteredFieldsData reads it to avoid the
     * tasks at and around the cell being replaced. changeTask never refreshes it.
     */
    void setCurrentFieldsId(FieldRand[] currentFields) {
        currentFieldsId = new int[currentFields.length];
        for (int i = 0; i < currentFields.length; i++)
            currentFieldsId[i] = currentFields[i].getId();
    }
    /**
     * Stores new lists holding the given elements, so later changes to the caller's lists do not
     * reach this object.
     */
    void setImagesData(ArrayList<RandImgData> I_Data, ArrayList<RandImgData> E_Data) {
        imagesData = new ArrayList<> (I_Data);
        emotionsData = new ArrayList<> (E_Data);
    }

    /**
     * True only once both task pools and image data are loaded and destroy has not run since.
     */
    public boolean isArrayListsNonNull() {
        return alcoFieldsData1 != null && alcoFieldsData2 != null && alcoFieldsData3 != null && nonAlcoFieldsData1 != null && nonAlcoFieldsData2 != null && nonAlcoFieldsData3 != null && imagesData != null && emotionsData != null;
    }
    /**
     * Alternative to setFieldsData plus setImagesData: loads every task, keeps only those in the
     * selected set of tasks, and loads both image lists from the database.
     */
    public void setDataFromDB(Context context) {
        DBHelper DB_Handler = new DBHelper(context);
        setFieldsData( getSotFieldsData(DB_Handler.getFieldsData(), DB_Handler) );
        imagesData = DB_Handler.getImagesDataAll();
        emotionsData = DB_Handler.getFieldsEmotionsDataAll();
    }
    /**
     * IDs from the set-of-tasks table are used as positions in fields_Data. If the selected set
     * yields no tasks, that set is deleted, the preference switches to "Def_SOT_Primary", and the
     * lookup repeats with it.
     */
    private ArrayList<RandFieldsData> getSotFieldsData(ArrayList<RandFieldsData> fields_Data, DBHelper DB_Handler) {
        String cur_SOT_TableName = MySharedPreferences.getCurSetOfTasksTableName();
        ArrayList<RandFieldsData> cur_FieldsData = new ArrayList<>();
        ArrayList<Integer> cur_Data = DB_Handler.getFieldsIdsFromSOTbyTableName(cur_SOT_TableName);
        for (Integer integer : cur_Data) {
            cur_FieldsData.add(fields_Data.get(integer));
        }
        if (cur_FieldsData.isEmpty()) {
            ArrayList<String> name_List = new ArrayList<>();
            name_List.add(cur_SOT_TableName);
            DB_Handler.deleteSetOfTasks(name_List);
            MySharedPreferences.setCurSetOfTasksTableName("Def_SOT_Primary");
            return getSotFieldsData(fields_Data,DB_Handler);
        }
        return cur_FieldsData;
    }
    private void setStorySize() {
        // Story size is the pool size minus a share of the board, with a minimum of 5. For
        // example, 40 cells at 50% with 30 alcohol tasks gives 40*50/120 = 16 and 30 - 16 = 14
        // remembered IDs.
        alcoStorySize = Math.max((alcoFieldsData3.size() - ((fieldsAmount * alkoPct) / 120)), 5);
        nonAlcoStorySize = Math.max((nonAlcoFieldsData3.size() - ((fieldsAmount * (100 - alkoPct)) / 120)), 5);
    }

    /**
     * Returns null when there is no field or background to work with. It builds on a new FieldRand
     * made from curField rather than on curField itself, and getNewBkg overwrites entries of
     * bkgBitmaps in place.
     */
    public FieldRand changeTask(Resources resources, FieldRand curField, int index, ArrayList<Bitmap> bkgBitmaps) {
        Log.d("myLogs", "Start changeTask");
        if (curField != null && bkgBitmaps != null && !bkgBitmaps.isEmpty()) {
            long t = System.currentTimeMillis();
            FieldRand resField = getNewTask(resources, new FieldRand(curField), index);
            getNewBkg(resources, bkgBitmaps, resField, index);
            Log.d("myLogs", "Finish changeTask in: " + (System.currentTimeMillis() - t));
            return resField;
        }
        return null;
    }
    private FieldRand getNewTask(Resources res, FieldRand resField, int index) {
        RandFieldsData cur_FieldData = getNewFieldsData(index);
        genFieldData(cur_FieldData, index, fieldsAmount);
        String imgName = getNewImgName(cur_FieldData);
        resField.setData(cur_FieldData.id, cur_FieldData.text, cur_FieldData.idListener, cur_FieldData.idVisual, (int) cur_FieldData.Num_Steps, cur_FieldData.ActiveMove,
                cur_FieldData.NumPassMove, cur_FieldData.textBtn1, cur_FieldData.textBtn2, imgName, res);
        return resField;
    }

    private RandFieldsData getNewFieldsData(int index) {
        RandFieldsData curTask;
        // Math.random()*100 + 1 truncates to 1..100, so a roll at or below alkoPct selects an
        // alcohol task.
        int curDiff = 1, randAlco = (int) ((Math.random() * 100) + 1);
        // Difficulty bands follow board position. With 40 cells, index 13 is 32.5% and gets band
        // 1, index 14 is 35% and gets band 2, and index 27 is 67.5% and gets band 3.
        float index_Pct = (float) (index * 100) / fieldsAmount;
        if (index_Pct <= 33.0f) curDiff = 1;
        else if (index_Pct <= 66.0f) curDiff = 2;
        else curDiff = 3;

        // Each branch falls back to the next wider pool of the same kind when one is empty, and
        // only switches to the other kind's pool 3 when all three of its own pools are empty.
        if (randAlco <= alkoPct) {
            if (curDiff == 1 && !alcoFieldsData1.isEmpty()) {
                curTask = getNewFilteredFieldsData(alcoFieldsData1, usedAlcoFieldsId, index);
                addAndPush(usedAlcoFieldsId, curTask.id, alcoStorySize);
            }
            else if (curDiff <= 2 && !alcoFieldsData2.isEmpty()) {
                curTask = getNewFilteredFieldsData(alcoFieldsData2, usedAlcoFieldsId, index);
                addAndPush(usedAlcoFieldsId, curTask.id, alcoStorySize);
            }
            else if (!alcoFieldsData3.isEmpty()) {
                curTask = getNewFilteredFieldsData(alcoFieldsData3, usedAlcoFieldsId, index);
                addAndPush(usedAlcoFieldsId, curTask.id, alcoStorySize);
            }
            else {
                curTask = getNewFilteredFieldsData(nonAlcoFieldsData3, usedNonAlcoFieldsId, index);
                addAndPush(usedNonAlcoFieldsId, curTask.id, nonAlcoStorySize);
            }
        }
        else {
            if (curDiff == 1 && !nonAlcoFieldsData1.isEmpty()) {
                curTask = getNewFilteredFieldsData(nonAlcoFieldsData1, usedNonAlcoFieldsId, index);
                addAndPush(usedNonAlcoFieldsId, curTask.id, nonAlcoStorySize);
            }
            else if (curDiff <= 2 && !nonAlcoFieldsData2.isEmpty()) {
                curTask = getNewFilteredFieldsData(nonAlcoFieldsData2, usedNonAlcoFieldsId, index);
                addAndPush(usedNonAlcoFieldsId, curTask.id, nonAlcoStorySize);
            }
            else if (!nonAlcoFieldsData3.isEmpty()) {
                curTask = getNewFilteredFieldsData(nonAlcoFieldsData3, usedNonAlcoFieldsId, index);
                addAndPush(usedNonAlcoFieldsId, curTask.id, nonAlcoStorySize);
            }
            else {
                curTask = getNewFilteredFieldsData(alcoFieldsData3, usedAlcoFieldsId, index);
                addAndPush(usedAlcoFieldsId, curTask.id, alcoStorySize);
            }
        }
        // genFieldData edits the returned object, not curTask.
        return new RandFieldsData(curTask);
    }
    private RandFieldsData getNewFilteredFieldsData(ArrayList<RandFieldsData> initialList, ArrayList<Integer> usedList, int index) {
        // Pools of three or fewer tasks are picked from without any filtering.
        if (initialList.size() <= 3)
            return initialList.get((int) (initialList.size() * Math.random()));
        // Removals work on a copy of the pool. Each step returns as soon as three or fewer
        // candidates remain, so a pick at the end always has at least four to choose from.
        ArrayList<RandFieldsData> tempData = new ArrayList<>(initialList);
        if (currentFieldsId != null && currentFieldsId.length > 0) {
            // Exclusions run in priority order: first the task already in this cell, then its two
            // direct neighbours, then recent history, then wider neighbours.
            if (findAndRemoveById(tempData, currentFieldsId[index]) && tempData.size() <= 3)
                return tempData.get((int) (tempData.size() * Math.random()));
            if (findAndRemoveById(tempData, currentFieldsId[index - 1]) && tempData.size() <= 3)
                return tempData.get((int) (tempData.size() * Math.random()));
            if (findAndRemoveById(tempData, currentFieldsId[index + 1]) && tempData.size() <= 3)
                return tempData.get((int) (tempData.size() * Math.random()));
        }
        // History is scanned newest first, because addAndPush inserts at position 0.
        if (usedList != null && !usedList.isEmpty()) {
            for (Integer i : usedList)
                if (findAndRemoveById(tempData, i) && tempData.size() <= 3)
                    return tempData.get((int) (tempData.size() * Math.random()));
        }
        if (currentFieldsId != null && currentFieldsId.length > 0) {
            // The wider window spans a fifth of the board. With 40 cells, cells 2 to 8 steps away
            // on each side are excluded, alternating up and down, within the bounds checked below.
            int indexDist = fieldsAmount / 5;
            for (int j = 2; j <= indexDist; j++) {
                int upIndex = index - j;
                if (upIndex > 0 && findAndRemoveById(tempData, currentFieldsId[upIndex]) && tempData.size() <= 3) {
                    return tempData.get((int) (tempData.size() * Math.random()));
                }
                int downIndex = index + j;
                if (downIndex < (currentFieldsId.length - 1) && findAndRemoveById(tempData, currentFieldsId[downIndex]) && tempData.size() <= 3) {
                    return tempData.get((int) (tempData.size() * Math.random()));
                }
            }
        }
        return tempData.get((int) (tempData.size() * Math.random()));
    }
    private boolean findAndRemoveById(ArrayList<RandFieldsData> fD, int ID) {
        for (int i = 0; i < fD.size(); i++) {
            if (fD.get(i).id == ID) {
                fD.remove(i);
                return true;
            }
        }
        return false;
    }
    /**
     * Keeps a most-recent-first list. A new ID goes to the front and the oldest is dropped once
     * the list exceeds storySize; a repeated ID only moves to the front, so the size does not
     * change.
     */
    private void addAndPush(ArrayList<Integer> list, int ID, int storySize) {
        int indexOf = list.indexOf(ID);
        if (indexOf < 0) {
            list.add(0, ID);
            if (list.size() > storySize)
                list.remove(list.size() - 1);
        }
        else {
            list.remove(indexOf);
            list.add(0, ID);
        }
    }
    private void genFieldData(RandFieldsData fData, int index, int fieldsAmount) {
        // A value of -0.99f skips step generation here and is filled from the text values below,
        // as long as exactly one value was produced.
        if (fData.Num_Steps != 0f && fData.Num_Steps != -0.99f) {
            // A magnitude below 1 is a fraction of the board: 0.25 on a 40-cell board becomes 10
            // steps.
            if ((int) fData.Num_Steps == 0 ) fData.Num_Steps *= fieldsAmount;
            if (fData.NumStepsDisp != 0) {
                // The spread moves away from zero. For example, 3 steps with NumStepsDisp 2 become
                // 3.0 to 5.99, and getNewTask truncates that to 3 to 5 steps.
                if (fData.Num_Steps > 0)
                    fData.Num_Steps += Math.random() * (fData.NumStepsDisp + 1);
                else
                    fData.Num_Steps -= Math.random() * (fData.NumStepsDisp + 1);
            }
            // Clamps the move so it stays on the board. At index 35 of 40 a forward move is capped
            // at 3, and at index 4 a backward move is capped at -4.
            if (fData.Num_Steps > fieldsAmount - index - 2)
                fData.Num_Steps = fieldsAmount - index - 2;
            else if (fData.Num_Steps < -index)
                fData.Num_Steps = -index;
        }
        if (fData.txt_Values != null) {
            ArrayList<String> txtSubStr = new ArrayList<>();
            String tempStr = "";
            // Spaces are dropped, and each ';' closes a token that keeps its ';', which is the
            // form getTxtValue expects.
            for (int i = 0; i < fData.txt_Values.length(); i++) {
                char ch = fData.txt_Values.charAt(i);
                if (ch != ' ') {
                    tempStr = tempStr + ch;
                    if (ch == ';') {
                        // The token "!;" inserts the step count without its sign instead of a
                        // random value.
                        if (tempStr.equals("!;"))
                            txtSubStr.add(Integer.toString(Math.abs((int) fData.Num_Steps)) );
                        else
                            txtSubStr.add(getTxtValue(tempStr));
                        tempStr = "";
                    }
                }
            }
            if (fData.Num_Steps == -0.99f && txtSubStr.size() == 1) {
                try {
                    fData.Num_Steps = Math.abs(Integer.parseInt(txtSubStr.get(0)));
                } catch (NumberFormatException e) { e.printStackTrace(); }
            }
            Object[] result = new Object[txtSubStr.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = txtSubStr.get(i);
            // The tokens are passed as format arguments in the order they appear, so the
            // placeholders in text must match their count and order.
            fData.text = String.format(fData.text, result);
        }

        // Prefixes the board index, so index 7 yields "7. " followed by the task text.
        fData.text = index + ". " + fData.text;
    }
    private String getTxtValue(String fText) {
        ArrayList<String> resultList = new ArrayList<>();
        String tempStr = "";
        // A range token such as "3-7;" produces the candidates 3, 4, 5, 6 and 7.
        if (fText.contains("-")) {
            int begNum = 0, endNum = 0;
            for (int i = 0; i < fText.length(); i++) {
                char ch = fText.charAt(i);
                if (ch == '-') {
                    begNum = Integer.parseInt(tempStr);
                    tempStr = "";
                }
                else if (ch == ';') {
                    endNum = Integer.parseInt(tempStr);
                    tempStr = "";
                }
                else tempStr += ch;
            }
            for (int i = begNum; i <= endNum; i++)
                resultList.add(Integer.toString(i));
        }
        else {
            // A list token such as "a,b,c;" splits on ',' and the closing ';' into the three
            // candidates a, b and c.
            for (int i = 0; i < fText.length(); i++) {
                char ch = fText.charAt(i);
                if (ch == ',' || ch == ';') {
                    resultList.add(tempStr);
                    tempStr = "";
                }
                else
                    tempStr = tempStr + ch;
            }
        }
        // Returns one of the candidates with equal chance.
        return resultList.get((int) (resultList.size() * Math.random()));
    }
    private String getNewImgName(RandFieldsData fData) {
        RandImgData curEmotionImg = emotionsData.get(fData.id); //fData.id используется как индекс в списке emotionsData
        ArrayList<String> imgNameList = new ArrayList<>();
        // Images are added once for each threshold they meet, from 6 down to 1. An image with a
        // higher countCommonFeatures() score therefore appears more times and is picked more often.
        // If no image scores at least 1, the list is empty and get throws.
        for (int i = 6; i > 0 ; i--) {
            for (RandImgData img : imagesData) {
                if (img.countCommonFeatures(curEmotionImg) >= i)
                    imgNameList.add(img.imgName);
            }
        }

        // For example, an image scoring 4 is added at i = 4, 3, 2 and 1, so it has four times the
        // weight of an image scoring 1.
        return imgNameList.get((int) (imgNameList.size() * Math.random()));
    }


    /**
     * Composes the current background at full size, draws the new cell onto it, and splits the
     * result back into the caller's bitmap list, replacing and recycling each old tile.
     */
    public void getNewBkg(Resources res, ArrayList<Bitmap> bkgBitmaps, FieldRand curRand, int index) {
        boolean imageCreated = false;
        // In quality mode the four tiles are treated as equal quadrants, so the canvas is twice
        // the width and height of tile 0.
        if (bkgHqState) {
            widthBkg = bkgBitmaps.get(0).getWidth() * 2;
            heightBkg = bkgBitmaps.get(0).getHeight() * 2;
        }
        else {
            widthBkg = bkgBitmaps.get(0).getWidth();
            heightBkg = bkgBitmaps.get(0).getHeight();
        }
        // Retries until a bitmap fits in memory, drawing the same tiles each time at a smaller
        // size.
        while (!imageCreated) {
            Bitmap bkgBmp = null;
            try {
                bkgBmp = Bitmap.createBitmap(widthBkg, heightBkg, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bkgBmp);
                drawBkg(canvas, bkgBitmaps);
                drawField(res, canvas, curRand, index);
                if (bkgHqState) {
                    int halfWidth = widthBkg / 2;
                    int halfHeight = heightBkg / 2;
                    // Splits the composed image back into the four quadrants in the order
                    // top-left, top-right, bottom-left, bottom-right, the same order drawBkg reads
                    // them. Each old quadrant is replaced, and then recycled, only once its new one
                    // exists, so a retry after OutOfMemoryError still draws from four live tiles.
                    bkgBitmaps.set(0, Bitmap.createBitmap(bkgBmp, 0, 0, halfWidth, halfHeight)).recycle();
                    bkgBitmaps.set(1, Bitmap.createBitmap(bkgBmp, halfWidth, 0, halfWidth, halfHeight)).recycle();
                    bkgBitmaps.set(2, Bitmap.createBitmap(bkgBmp, 0, halfHeight, halfWidth, halfHeight)).recycle();
                    bkgBitmaps.set(3, Bitmap.createBitmap(bkgBmp, halfWidth, halfHeight, halfWidth, halfHeight)).recycle();
                    bkgBmp.recycle();
                }
                else {
                    // In single-bitmap mode the list's only entry is replaced by a bitmap made
                    // from the composed image, and the old entry is recycled.
                    bkgBitmaps.set(0, Bitmap.createBitmap(bkgBmp)).recycle();
                    bkgBmp.recycle();
                }
                imageCreated = true;
            }
            catch (OutOfMemoryError e) {
                if (bkgBmp != null) bkgBmp.recycle();
                // Each failure shrinks the canvas by 10%: 1000x800 becomes 900x720, then 810x648.
                // Later tiles get that smaller size permanently.
                widthBkg = (int) (widthBkg * 0.9);
                heightBkg = (int) (heightBkg * 0.9);
            }
        }
    }
    private void drawBkg(Canvas canvas, ArrayList<Bitmap> bkgBitmaps) {
        if (bkgHqState) {
            // A null source rectangle stretches each whole tile into its quadrant, so tiles of a
            // different size still fill the canvas.
            Rect rect = new Rect(0, 0, widthBkg / 2, heightBkg / 2);
            canvas.drawBitmap(bkgBitmaps.get(0), null, rect, null);
            rect.set(widthBkg / 2, 0, widthBkg, heightBkg / 2);
            canvas.drawBitmap(bkgBitmaps.get(1), null, rect, null);
            rect.set(0, heightBkg / 2, widthBkg / 2, heightBkg);
            canvas.drawBitmap(bkgBitmaps.get(2), null, rect, null);
            rect.set(widthBkg / 2, heightBkg / 2, widthBkg, heightBkg);
            canvas.drawBitmap(bkgBitmaps.get(3), null, rect, null);
        }
        else {
            Rect rect = new Rect(0, 0, widthBkg, heightBkg);
            canvas.drawBitmap(bkgBitmaps.get(0), null, rect, null);
        }
    }
    private void drawField(Resources res, Canvas canvas, FieldRand field, int index) {
        // getCoordFields needs widthBkg and heightBkg, so drawBkg and drawField must run after
        // getNewBkg has set them.
        Rect r = getCoordFields(index);

        // RandMapCoord_Size.x / numCols is scaled by the pixel width here, so padding is 1/50 of a
        // cell's width with a minimum of 1. A 200 px cell gets 4 px padding, a 192 px inner width
        // and 20 px starting text.
        float r_Padding = (Constants.RandMapCoord_Size.x / numCols) * widthBkg / 50;
        if (r_Padding < 1) r_Padding = 1;

        float textHeight, innerWidth, innerHeight;
        innerWidth = (Constants.RandMapCoord_Size.x / numCols) * widthBkg - (2 * r_Padding);
        innerHeight = (Constants.RandMapCoord_Size.y / numRows) * heightBkg - (2 * r_Padding);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        Rect rect = new Rect();
        rect.left = (int) (r.left + r_Padding);
        rect.top = (int) (r.top + r_Padding);
        rect.right = (int) (rect.left + innerWidth);
        rect.bottom = (int) (rect.top + innerHeight);
        canvas.drawRect(rect, paint);

        TextPaint textPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(r_Padding * 5);

        String text = field.getText();
        StaticLayout staticLayout = new StaticLayout(text, textPaint, (int) innerWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
        textHeight = staticLayout.getHeight();
        // The text block must take between a quarter and 1/2.3 of the inner height; the rest below
        // it is left for the picture.
        float minTxtHeight = innerHeight / 4; //конечная высота текста должна находиться в допустимом диапазоне...
        float maxTxtHeight = innerHeight / 2.3f; //иначе - текст не будет отображен правильно...
        int timeOut = 0;
        float multiply = 0.99f;
        // Shrinks the text by 1% while it is too tall and grows it while it is too short. The last
        // layout is kept for drawing, and its height sets where the picture goes.
        while (textHeight > maxTxtHeight || textHeight < minTxtHeight) {
            timeOut++;
            if (textHeight > maxTxtHeight)
                textPaint.setTextSize(textPaint.getTextSize() * multiply);
            else if (textHeight < minTxtHeight)
                textPaint.setTextSize(textPaint.getTextSize() / multiply);
            staticLayout = new StaticLayout(text, textPaint, (int) innerWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
            textHeight = staticLayout.getHeight();
            // After every 300 tries the step moves closer to 1 by 0.0005, which allows finer steps
            // when the size keeps swinging past the range. After about twenty such rounds it
            // passes 1 and the loop stops with whatever size it has.
            if (timeOut > 300) {
                timeOut = 0;
                multiply += 0.0005f;
                if (multiply > 1) break;
            }
        }

        // The picture is looked up by the name chosen in getNewImgName, as a drawable resource of
        // this package.
        int imgResId = res.getIdentifier(field.getImageName(), "drawable", "com.evtevex.alkopoliya");
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeResource(res, imgResId);
        int cImgWidth = bitmap.getWidth();
        int cImgHeight = bitmap.getHeight();

        //доступное под изображение место (под текстом)...
        int preImgHeight = (int) (innerHeight - r_Padding - textHeight);
        int preImgWidth = (int) innerWidth;
        // Scales down, keeping the aspect ratio, to fit the height and then the width. For
        // example, a 300x200 image in a 192x100 area is divided by 2 to 150x100, which already
        // fits the width.
        if ((cImgHeight) > preImgHeight) {
            float stepMul = (float) cImgHeight / preImgHeight;
            cImgWidth = (int) ((float) cImgWidth / stepMul);
            cImgHeight = (int) ((float) cImgHeight / stepMul);
        }
        if (cImgWidth > preImgWidth) {
            float stepMul = (float) cImgWidth / preImgWidth;
            cImgHeight = (int) ((float) cImgHeight / stepMul);
            cImgWidth = (int) ((float) cImgWidth / stepMul);
        }

        //центрирование изображения в доступной области
        float imgMarWidth = (preImgWidth - cImgWidth) / 2;
        float imgMarHeight = (preImgHeight - cImgHeight) / 2;

        int imgPos_Left = (int) (r.left + r_Padding + imgMarWidth);
        // The picture starts below the text, one padding under it, plus the centring margin.
        int imgPos_Top = (int) (r.top + textHeight + (2 * r_Padding) + imgMarHeight);

        Rect imgRect = new Rect();
        imgRect.left = imgPos_Left;
        imgRect.top = imgPos_Top;
        imgRect.right = imgRect.left + cImgWidth;
        imgRect.bottom = imgRect.top + cImgHeight;
        canvas.drawBitmap(bitmap, null, imgRect, null);
        bitmap.recycle();

        // The text is drawn at the top-left of the inner rectangle, offset by the padding.
        canvas.save();
        canvas.translate(r.left + r_Padding, r.top + r_Padding);
        staticLayout.draw(canvas);
        canvas.restore();

        // The tiled shader bitmap is painted last over the whole inner rectangle, so it lies on
        // top of the white box, the picture and the text.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmap = BitmapFactory.decodeResource(res, R.drawable.rand_bkg_shader);
        BitmapShader shader = new BitmapShader(bitmap , Shader.TileMode.REPEAT , Shader.TileMode.REPEAT);
        paint.setShader(shader);
        canvas.drawRect(rect, paint);

    }

    private Rect getCoordFields(int index) {
        // Cells run in a snake order with 1-based rows. With 5 columns, index 2 is row 1, column
        // 3, and index 7 is row 2, column 10 - 8 + 1 = 3, so even rows run in the opposite
        // direction.
        int row = (int) (Math.ceil((index+1) / (double) numCols));
        int col;
        if (row%2 == 0) col = (row * numCols) - (index+1)+ 1;
        else col = (index+1) - (numCols * (row - 1));
        Log.d("myLogs", "row = " + row + "; col = " + col);
        // The coordinates are the map's bottom-right corner minus col cell widths and row cell
        // heights, so column 1 lies against the right edge and row 1 against the bottom.
        return Field.getDemoRect(widthBkg, heightBkg, (Constants.RandMapCoord_BottomRight.x - fieldWidth * col), (Constants.RandMapCoord_BottomRight.y - fieldHeight * row));
    }
}
