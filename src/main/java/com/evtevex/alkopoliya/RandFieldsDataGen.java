/*
 * Fills a board of FieldRand cells with task data on a background AsyncTask that starts as soon as
 * the object is built. In saved-map modes it copies stored tasks from a per-map table. In random
 * mode it draws tasks from the database and mixes alcoholic and non-alcoholic ones by a
 * percentage. It also raises difficulty along the board, avoids recent repeats, fills text
 * placeholders and picks a picture by shared features. Progress and completion go to the
 * activity's Handler as messages, and destroy() cancels the task and drops its references.
 */
package com.evtevex.alkopoliya;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evtevex.alkopoliya.managers.MySharedPreferences;
import com.evtevex.alkopoliya.structs.Constants;
import com.evtevex.alkopoliya.structs.FieldRand;
import com.evtevex.alkopoliya.structs.MapFieldsData;
import com.evtevex.alkopoliya.structs.RandFieldsData;
import com.evtevex.alkopoliya.structs.RandImgData;

import java.util.ArrayList;

/**
 * Constructing an instance reads the current set-of-tasks table name and game mode from
 * preferences and immediately starts generation, so those preferences must be set before
 * construction.
 */
public class RandFieldsDataGen {
	private int alkoPct; //процент крепких заданий
	private String curSotTableName;
	private DBHelper dbHelper;
	private Resources resources;
	private Handler actHandler;
	private DynamicTasksChanger tasksChanger;
	/**
	 * Board cells, written in place: index 0 becomes the start cell, the last index the finish
	 * cell, and every cell between gets a task.
	 */
	private FieldRand[] fields; 
	private int curGameReqCode;
	
	private GeneratorFieldsData generator;
	
	
/**
 * Delegates with a null changer, so no task or image data is handed to a DynamicTasksChanger.
 */
public RandFieldsDataGen(FieldRand[] fields, Context context, int alcoPct, Handler actHandler) {
	this(fields, context, alcoPct, actHandler, null);
}


// The changer is assigned before the generator starts, so the generator always sees it.
public RandFieldsDataGen(FieldRand[] fields, Context context, int alcoPct, Handler actHandler, DynamicTasksChanger tasksChanger) {
	this.fields = fields;
	this.alkoPct = alcoPct;
	this.curSotTableName = MySharedPreferences.getCurSetOfTasksTableName();
	this.curGameReqCode = MySharedPreferences.getCurGameReqCode();
	this.dbHelper = new DBHelper(context);
	this.resources = context.getResources();
	this.actHandler = actHandler;
	this.tasksChanger = tasksChanger;
	this.generator = new GeneratorFieldsData();
	this.generator.execute();
}


/**
 * Cancels with interruption and clears references; in random mode the background loop stops only
 * at its next isCancelled check, which skips the finish cell and the success message.
 */
public void destroy() {
	this.generator.cancel(true);
	this.fields = null;
	this.resources = null;
	this.dbHelper = null;
	this.actHandler = null;
	this.tasksChanger = null;
}



class GeneratorFieldsData extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		Log.d("myLogs", "Start GeneratorFieldsData");
		long startTime = System.currentTimeMillis();
		
		int fieldCnt = fields.length;
		// Every mode other than the random one loads a saved map whose table is picked by the
		// request code below.
		if(curGameReqCode != Constants.RandAlcoReqCode){
			//сохранённые карты: задания берутся из таблицы карты
			fields[0].setData(0, resources.getString(R.string.rand_fieldStart_txt), 0, 
					0, 0, false, 0, resources.getString(R.string.rand_fieldStart_btn), null, "rand_start_1", resources);
			String mapTableName;
			switch(curGameReqCode){
			case Constants.SmallAlcoReqCode:{
				mapTableName = "SmallMapTasks";
				break;
			}
			case Constants.AvgAlcoReqCode:{
				mapTableName = "AvgMapTasks";
				break;
			}
			case Constants.BigAlcoReqCode:{
				mapTableName = "BigMapTasks";
				break;
			}
			case Constants.NewYearAlcoReqCode:{
				mapTableName = "NewYearMapTasks";
				break;
			}
			default:
				mapTableName = null;
				break;
			}
			// Stored task i fills cell i + 1, because cell 0 already holds the start task.
			ArrayList<MapFieldsData> mapFieldsData = dbHelper.getSavedMapTasks(mapTableName);
			int j;
			for(int i = 0; i < mapFieldsData.size(); i++){
				j = i + 1;
				fields[j].setData(mapFieldsData.get(i), resources);
				
				Message m = new Message();
				m.what = Constants.GAME_MESSAGE_UPDATE_LOADING_PROGRESS_BAR;
				// Progress grows linearly with i as a share of GenDataPercPart; the float division
				// keeps small fractions from truncating to zero before the multiply.
				m.arg1 = (int)((float) Constants.GenDataPercPart / fieldCnt * i);
				actHandler.sendMessage(m);
			}
		}else{
			ArrayList<RandFieldsData> mFieldsData = dbHelper.getFieldsData();
			ArrayList<RandImgData> mImagesData = dbHelper.getImagesDataAll();
			ArrayList<RandImgData> mFieldsEmotionsData = dbHelper.getFieldsEmotionsDataAll();
			
			ArrayList<String> imgNames = new ArrayList<String>(); //список имен картинок
			ArrayList<Integer> lastSelectedFieldsIdsAlco = new ArrayList<Integer>(); //список номеров выбранных квадратов
			ArrayList<Integer> lastSelectedFieldsIdsNonAlco = new ArrayList<Integer>(); //список номеров выбранных квадратов
			
			ArrayList<RandFieldsData> savedFieldsData;
			ArrayList<RandFieldsData> mAlcoLEData; //лист подходящих под условия алкогольных заданий
			ArrayList<RandFieldsData> mNonAlcoLEData; //лист подходящих под условия безалкогольных заданий
			RandFieldsData mData;
			int levelDiff = 1;
			int mAlcoLEDataLimit;
			int mNonAlcoLEDataLimit;
			
			// Def_SOT_All means the whole task list; any other set is narrowed to its own task
			// ids.
			if(!curSotTableName.equals("Def_SOT_All")){
				savedFieldsData = getSotFieldsData(mFieldsData);
			}else{
				savedFieldsData = mFieldsData;
			}
			// The changer gets the full filtered task set and image data before any field is
			// chosen.
			if(tasksChanger != null){
				tasksChanger.setFieldsData(savedFieldsData);
				tasksChanger.setImagesData(mImagesData, mFieldsEmotionsData);
			}
			mNonAlcoLEData = getFieldsData(savedFieldsData, false, levelDiff);
			mAlcoLEData = getFieldsData(savedFieldsData, true, levelDiff);
			// If level 1 yields no tasks at all, the minimum difficulty is raised to 2 and then 3,
			// so generation starts at the lowest level that has tasks.
			if(mNonAlcoLEData.size() == 0 && mAlcoLEData.size() == 0){
				levelDiff = 2;
				mNonAlcoLEData = getFieldsData(savedFieldsData, false, levelDiff);
				mAlcoLEData = getFieldsData(savedFieldsData, true, levelDiff);
				if(mNonAlcoLEData.size() == 0 && mAlcoLEData.size() == 0){
					levelDiff = 3;
					mNonAlcoLEData = getFieldsData(savedFieldsData, false, levelDiff);
					mAlcoLEData = getFieldsData(savedFieldsData, true, levelDiff);
					// At level 3 an empty pool forces the mix: no alcoholic tasks gives 0 percent,
					// no non-alcoholic tasks gives 100 percent.
					if(mAlcoLEData.size() == 0){
						alkoPct = 0;
					}else{
						if(mNonAlcoLEData.size() == 0){
							alkoPct = 100;
						}
					}
				}else{
					levelDiff = 2;
				}
			}
			// The repeat-history limit is 90 percent of the pool, rounded down; a pool of 10 gives
			// a limit of 9.
			mAlcoLEDataLimit = (int)(mAlcoLEData.size() * 0.9d);
			mNonAlcoLEDataLimit = (int)(mNonAlcoLEData.size() * 0.9d);
			Log.d("myLogs", "\tnonAlkoLimit: " + mNonAlcoLEDataLimit);
			Log.d("myLogs", "\talkoLimit: " + mAlcoLEDataLimit);
			
			fields[0].setData(0, resources.getString(R.string.rand_fieldStart_txt), 0, 0, 0, false, 0,
					resources.getString(R.string.rand_fieldStart_btn), null, "rand_start_1", resources);
			for(int i = 1; i < (fieldCnt - 1); ++i){
				// Difficulty rises with position: with 30 cells, i = 10 gives 33.3 percent and
				// switches to level 2, and i = 20 gives 66.7 percent and switches to level 3.
				float curPct = i * 100 / (float)fieldCnt;
				if(levelDiff < 2 && curPct > 33f){
					levelDiff = 2;
					mNonAlcoLEData = getFieldsData(savedFieldsData, false, levelDiff);
					mAlcoLEData = getFieldsData(savedFieldsData, true, levelDiff);
					if(mNonAlcoLEData.size() == 0 && mAlcoLEData.size() == 0){
						levelDiff = 3;
						mNonAlcoLEData = getFieldsData(savedFieldsData, false, levelDiff);
						mAlcoLEData = getFieldsData(savedFieldsData, true, levelDiff);
					}
					mAlcoLEDataLimit = (int)(mAlcoLEData.size() * 0.9d);
					mNonAlcoLEDataLimit = (int)(mNonAlcoLEData.size() * 0.9d);
					Log.d("myLogs", "\tnonAlkoLimit: " + mNonAlcoLEDataLimit);
					Log.d("myLogs", "\talkoLimit: " + mAlcoLEDataLimit);
				}else if(levelDiff < 3 && curPct > 66f){
					levelDiff = 3;
					mNonAlcoLEData = getFieldsData(savedFieldsData, false, levelDiff);
					mAlcoLEData = getFieldsData(savedFieldsData, true, levelDiff);
					mAlcoLEDataLimit = (int)(mAlcoLEData.size() * 0.9d);
					mNonAlcoLEDataLimit = (int)(mNonAlcoLEData.size() * 0.9d);
					Log.d("myLogs", "\tnonAlkoLimit: " + mNonAlcoLEDataLimit);
					Log.d("myLogs", "\talkoLimit: " + mAlcoLEDataLimit);
				}
				
				// The roll is an integer from 1 to 100, so alkoPct 0 never picks alcoholic and 100
				// always does; an empty pool falls back to the other one.
				if(((int)(Math.random() * 100 + 1) <= alkoPct)){
					if(mAlcoLEData.size() != 0){
						mData = getData(mAlcoLEData, lastSelectedFieldsIdsAlco);
					}else{
						mData = getData(mNonAlcoLEData, lastSelectedFieldsIdsNonAlco);
					}
				}else{
					if(mNonAlcoLEData.size() != 0){
						mData = getData(mNonAlcoLEData, lastSelectedFieldsIdsNonAlco);
					}else{
						mData = getData(mAlcoLEData, lastSelectedFieldsIdsAlco);
					}
				}
				
				// Each list drops its oldest entry once it exceeds its limit. With limit 9, the
				// 10th pick is trimmed away, so the newest 9 ids stay excluded.
				if(lastSelectedFieldsIdsAlco.size() > mAlcoLEDataLimit){
					lastSelectedFieldsIdsAlco.remove(lastSelectedFieldsIdsAlco.size()-1);
				}
				if(lastSelectedFieldsIdsNonAlco.size() > mNonAlcoLEDataLimit){
					lastSelectedFieldsIdsNonAlco.remove(lastSelectedFieldsIdsNonAlco.size()-1);
				}
				
				genFieldData(mData, i, fieldCnt);
				
				// The emotions list is looked up by position using the task id, so its order must
				// match task ids.
				RandImgData curEmoOfCurField = mFieldsEmotionsData.get(mData.id);
				
				ArrayList<String> curSelectedImages = new ArrayList<String>();
				RandImgData curEmo;
				// An image is added once for each threshold it meets. One sharing 4 features is
				// added at j = 4, 3, 2 and 1, four times, while one sharing 1 is added once, so
				// the random pick favors closer matches.
				for(int j = 6; j > 0; --j){
					for(int k = 0; k < mImagesData.size(); ++k){
						curEmo = mImagesData.get(k);
						if(curEmo.countCommonFeatures(curEmoOfCurField) >= j){
							curSelectedImages.add(curEmo.imgName);
						}
					}
				}
				
				// Drops candidates whose names appear among recently used images, checking before
				// each name that more than one candidate remains.
				for(String i_name : imgNames){
					if(curSelectedImages.size() == 1) break;
					for(int k = 0; k < curSelectedImages.size(); ++k){
						if(curSelectedImages.get(k).equals(i_name)){
							curSelectedImages.remove(k);
						}
					}
				}
				String selectedRandomImgName = curSelectedImages.get((int)(Math.random() * curSelectedImages.size()));
				// Recent image names are kept newest first and capped at 40.
				imgNames.add(0, selectedRandomImgName);
				if(imgNames.size() > 40) imgNames.remove(imgNames.size()-1);
				
				fields[i].setData(mData.id, mData.text, mData.idListener, mData.idVisual, (int)mData.Num_Steps, mData.ActiveMove, 
						mData.NumPassMove, mData.textBtn1, mData.textBtn2, selectedRandomImgName, resources);
				
				// The changer receives the board once, after the first generated cell, and is then
				// cleared so later iterations skip it.
				if(tasksChanger != null){
					tasksChanger.setCurrentFieldsId(fields);
					tasksChanger = null;
				}
				
				Message m = new Message();
				m.what = Constants.GAME_MESSAGE_UPDATE_LOADING_PROGRESS_BAR;
				m.arg1 = (int)((float) Constants.GenDataPercPart / fieldCnt * i);
				actHandler.sendMessage(m);
				
				// Checked after each cell; on cancel the lists are emptied and the method returns
				// before the finish cell is set or success is reported.
				if(isCancelled()){
					savedFieldsData.clear();
					mAlcoLEData.clear();
					mNonAlcoLEData.clear();
					mImagesData.clear();
					mFieldsEmotionsData.clear();
					imgNames.clear();
					lastSelectedFieldsIdsAlco.clear();
					lastSelectedFieldsIdsNonAlco.clear();
					return null;
				}
			}
			
			savedFieldsData.clear();
			mAlcoLEData.clear();
			mNonAlcoLEData.clear();
			mImagesData.clear();
			mFieldsEmotionsData.clear();
			imgNames.clear();
			lastSelectedFieldsIdsAlco.clear();
			lastSelectedFieldsIdsNonAlco.clear();
		}
		
		// Both branches end by writing the finish cell at the last index.
		fields[fieldCnt - 1].setData(0, resources.getString(R.string.rand_fieldFinish_txt), 1, 0,
				0, false, 0, resources.getString(R.string.rand_fieldFinish_btn), null, "rand_finish_1", resources);
		
		// Sent only when generation completes without cancellation.
		actHandler.obtainMessage(Constants.GAME_MESSAGE_DATA_GEN_SUCCESS).sendToTarget();
		long taskSpentTime = System.currentTimeMillis() - startTime;
		Log.d("myLogs", "Finish GeneratorFieldsData in: " + taskSpentTime);
		return null;
	}
	
	
	/**
	 * Возвращает список данных о клетках для выбранного набора заданий.
	 * 
	 * @param fieldsData список данных о всех клетках
	 * @return список данных о клетках для выбранного набора заданий.
	 */
	private ArrayList<RandFieldsData> getSotFieldsData(ArrayList<RandFieldsData> fieldsData){
		ArrayList<RandFieldsData> returnedFieldsData = new ArrayList<RandFieldsData>();
		
		// Stored ids are used as positions in the full list, so the list must be ordered by id.
		ArrayList<Integer> ids = dbHelper.getFieldsIdsFromSOTbyTableName(curSotTableName);
		for(int i = 0; i < ids.size(); ++i){
			returnedFieldsData.add(fieldsData.get(ids.get(i)));
		}
		// An empty set is deleted and the selection switches to Def_SOT_Primary, both in
		// preferences and in this object, then filtering retries with that set.
		if(returnedFieldsData.isEmpty()){
			ArrayList<String> sotName = new ArrayList<String>();
			sotName.add(curSotTableName);
			dbHelper.deleteSetOfTasks(sotName);
			
			MySharedPreferences.setCurSetOfTasksTableName("Def_SOT_Primary");
			curSotTableName = "Def_SOT_Primary";
			
			return getSotFieldsData(fieldsData);
		}
	
		return returnedFieldsData;
	}
	
	
	/**
	 * Возвращает список данных о клетках.
	 * 
	 * @param fieldsData список данных о всех клетках
	 * @param Alco алкогольные или безалкогольные задания
	 * @param maxLevelDiff максимальная сложность задания
	 * @return список данных о клетках
	 */
	private ArrayList<RandFieldsData> getFieldsData(ArrayList<RandFieldsData> fieldsData, boolean Alco, int maxLevelDiff){
		ArrayList<RandFieldsData> returnedFieldsData = new ArrayList<RandFieldsData>();
		
		for(RandFieldsData data : fieldsData){
			// The level bound is inclusive, so a level 3 pool also contains level 1 and 2 tasks.
			if((data.Alco == Alco) && (data.LevelDiff <= maxLevelDiff)){
				returnedFieldsData.add(data);
			}
		}
		
		return returnedFieldsData;
	}
	
	
	/**
	 * Возвращает данные о клетке.
	 * 
	 * @param data список хороших или плохих данных о клетках
	 * @param lastSelectedIds список последних выбранных заданий
	 * @return данные о клетке
	 */
	private RandFieldsData getData(ArrayList<RandFieldsData> data, ArrayList<Integer> lastSelectedIds){
		int index;
		
		ArrayList<Integer> selectedIds = new ArrayList<Integer>();
		// Works on a copy so that removing recent tasks leaves the caller's pool intact;
		// selectedIds and selectedFieldsData stay index-aligned.
		ArrayList<RandFieldsData> selectedFieldsData = new ArrayList<RandFieldsData>(data);
		for(RandFieldsData fieldData : selectedFieldsData){
			selectedIds.add(fieldData.id);
		}
		
		// Each recent id removes its first match, but never the last remaining candidate, so a
		// result always exists when the pool is non-empty.
		for(int i : lastSelectedIds){
			if(selectedIds.size() == 1) break;
			for(int k = 0; k < selectedIds.size(); ++k){
				if(i == selectedIds.get(k)){
					selectedIds.remove(k);
					selectedFieldsData.remove(k);
					break;
				}
			}
		}
		
		index = (int)(Math.random() * selectedIds.size());
		// The chosen id goes to the front of the history, so trimming the tail removes the oldest.
		lastSelectedIds.add(0, selectedIds.get(index));
		
		return new RandFieldsData(selectedFieldsData.get(index));
	}
	
	
	/**
	 * Генерирует текст для текущей клетки.
	 * 
	 * @param data данные для обрабатываемой клетки.
	 * @param id обрабатываемая клетка.
	 * @param fieldCnt количество клеток
	 */
	private void genFieldData(RandFieldsData data, int id, int fieldCnt){
		//генерация количества шагов для хода
		if(data.Num_Steps != 0 && data.Num_Steps != -0.99f){
			//дробное количество шагов задаётся как доля от количества клеток
			if((int)data.Num_Steps == 0){
				// A step count of 0.5 on a 40-cell board becomes 20 steps.
				data.Num_Steps *= fieldCnt;
			}
			if(data.NumStepsDisp != 0){
				// Dispersion moves the count away from zero by a random amount below NumStepsDisp
				// + 1; 3 with dispersion 2 lands in the range from 3 up to but not including 6.
				if(data.Num_Steps > 0) data.Num_Steps = (float)(data.Num_Steps + Math.random() * (data.NumStepsDisp + 1));
				else data.Num_Steps = (float)(data.Num_Steps - Math.random() * (data.NumStepsDisp + 1));
			}
			// Clamped so a move ends between the start cell and the last task cell. With 30 cells
			// at id 25, forward moves stop at 3 steps, landing on cell 28.
			if(data.Num_Steps > (fieldCnt - id - 2)) data.Num_Steps = fieldCnt - id - 2;
			else if(data.Num_Steps < -id) data.Num_Steps = -id;
		}
		
		
		//генерация текста
		if(data.txt_Values != null){
			ArrayList<String> letters = new ArrayList<String>();
			String txt_value = "";
			
			char t;
			// Spaces are skipped and each token runs up to and including ';'; any characters after
			// the last ';' are never used.
			for(int i = 0; i < data.txt_Values.length(); ++i){
				t = data.txt_Values.charAt(i);
				if(t != ' '){
					txt_value += t;
					if(t == ';'){
						// A bare "!;" inserts the absolute whole step count.
						if(txt_value.equals("!;")) {
							letters.add(Integer.toString(Math.abs((int)data.Num_Steps)));
						}else{
							letters.add(getTxtValue(txt_value));
						}
						txt_value = "";
					}
				}
			}
			
			if(data.Num_Steps == -0.99f && letters.size() == 1){ //если количество шагов - случайное, а букав только одна - то текст такой и выводится
				// If the single value is not a number, Num_Steps keeps its random marker.
				try {
					data.Num_Steps = Math.abs(Integer.parseInt(letters.get(0)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			
			Object[] tempArr = new Object[letters.size()];
			for(int i = 0; i < tempArr.length; ++i){
				tempArr[i] = letters.get(i);
			}
			
			// Values fill the format specifiers in the task text in order of their tokens.
			data.text = String.format(data.text, tempArr);
		}
		
		// The cell number is prefixed after formatting, so it never goes through String.format.
		data.text = id + ". " + data.text;
	}
	
	
	//функция выбирает одно из значений для заданной строчки
	/**
	 * Производит выбор одного из значений для текущей клетки.
	 * 
	 * @param data строка вариантов значений.
	 * @return выбранное значение
	 */
	private String getTxtValue(String data){
		ArrayList<String> variants = new ArrayList<String>();
		String temp = "";
		
		int begNum = 0;
		int endNum = 0;
		int index;
		
		//проверка. если данные представлены в виде a-b
		if(data.contains("-")){
			// A range token such as "3-7;" sets begNum 3 and endNum 7 and yields the variants 3,
			// 4, 5, 6 and 7.
			for(int i = 0; i < data.length(); ++i){
				index = data.charAt(i);
				if(index == 45){ //true if '-'
					begNum = Integer.parseInt(temp);
					temp = "";
				}else if(index == 59){ //true if ';'
					endNum = Integer.parseInt(temp);
					temp = "";
				}else{
					temp += (char)index;
				}
			}
			for(int i = begNum; i <= endNum; ++i){
				variants.add(Integer.toString(i));
			}
		}else{
			for(int i = 0; i < data.length(); ++i){ //если вариантов несколько, то разбиваем строчку на варианты тут
				char t = data.charAt(i);
				// A list token such as "a,b,c;" yields the variants a, b and c.
				if(t == ',' || t == ';'){
					variants.add(temp);
					temp = "";
				} else{
					temp += t;
				}
			}
		}
		// Each variant has equal chance, so the bounds of a range are as likely as any number
		// inside it.
		index = (int)(Math.random() * variants.size());
		return variants.get(index);
	}
}

}
