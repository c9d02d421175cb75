/*
 * Builds and serves the app's SQLite database of game tasks. On creation or upgrade it drops
 * tables and refills them from tab-separated asset files and from string and integer resources. At
 * run time it reads joined task data and manages named sets of task ids. Fields and four map-task
 * tables each get one text table per entry of LANGUAGES, named as the base name plus the code.
 * Readers join the base table with the text table picked by the lang_prefix string resource. A set
 * of tasks is a one-column table of id_field values: DefSetOfTasks lists the default sets, and
 * UserSetOfTasks lists user sets saved under random User_SOT_ names.
 */
package com.evtevex.alkopoliya;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evtevex.alkopoliya.structs.Constants;
import com.evtevex.alkopoliya.structs.MapFieldsData;
import com.evtevex.alkopoliya.structs.RandFieldsData;
import com.evtevex.alkopoliya.structs.RandImgData;
import com.evtevex.alkopoliya.structs.SetOfTasksData;
import com.evtevex.alkopoliya.structs.SetOfTasksFieldData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

/**
 * One helper over one database file; each instance keeps its own fieldsRebuilt flag, so the
 * one-time Fields rebuild in getFieldsData happens at most once per instance.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * File name under which SQLiteOpenHelper stores the database; a different name means a fresh,
     * empty database that goes through onCreate.
     */
    private static final String DB_NAME = "Alcopoly_Contests";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored older version. The
     * comparisons in onUpgrade test that older version against earlier values of this number.
     */
    private static final int DB_VERSION = 11;

    /**
     * Base table of numeric task attributes, loaded from InsertFields; its language tables are
     * named Fields plus a code from LANGUAGES, for example FieldsEN.
     */
    private final String TableNameFields           = "Fields";
    private final String InsertFields              = "insert_fields.txt";
    /**
     * One asset per language, in the same index order as LANGUAGES. createFieldsTextTable uses one
     * index for both arrays, so reordering one array without the other fills a language table with
     * another language's text.
     */
    private final String[] InsertFieldsText        = {"insert_fields_text_de.txt",
            "insert_fields_text_en.txt", "insert_fields_text_be.txt", "insert_fields_text_ru.txt",
            "insert_fields_text_uk.txt"};
    /**
     * Image attributes loaded from InsertImages; onUpgrade rebuilds this table only for databases
     * older than version 4.
     */
    private final String TableNameImages           = "Images";
    private final String InsertImages              = "insert_images.txt";
    private final String TableNameFieldEmotions    = "FieldEmotions";
    private final String InsertFieldEmotions       = "insert_field_emotions.txt";
    /**
     * Registry of the default sets; each row's Table_Name is also the name of the table holding
     * that set's field ids.
     */
    private final String TableNameDefSetOfTasks    = "DefSetOfTasks";
    /**
     * Prefix of every user set-of-tasks table; addNewSetOfTask and addNewUserSetOfTasks append ten
     * random letters to it.
     */
    public  static final String TablePrefixUserSetOfTaskFields = "User_SOT_";
    /**
     * Registry of user sets: one row per set, with Table_Name naming that set's own id_field table
     * and Name holding its title.
     */
    private final String TableNameUserSetOfTasks   = "UserSetOfTasks";
    /**
     * Language codes used as table suffixes and in the Name_ columns of DefSetOfTasks. The
     * lang_prefix string resource must hold one of them, or the run-time joins and name lookups
     * refer to tables or columns that do not exist.
     */
    private final String[] LANGUAGES               = new String[]{"DE", "EN", "BE", "RU", "UK"};
    /**
     * The four map-task tables share one schema, fieldsNameMapTasks, and one loader,
     * createTableMapTasks. Each has its own numeric asset and five language assets.
     */
    final String TableNameSmallMapTasks            = "SmallMapTasks";
    private final String InsertSmallMap            = "insert_small_map.txt";
    /**
     * Same index order as LANGUAGES; the Avg, Big and New Year arrays below follow the same rule.
     */
    private final String[] InsertSmallMapText      = {"insert_small_map_text_de.txt",
            "insert_small_map_text_en.txt", "insert_small_map_text_be.txt",
            "insert_small_map_text_ru.txt", "insert_small_map_text_uk.txt"};
    final String TableNameAvgMapTasks              = "AvgMapTasks";
    private final String InsertAvgMap              = "insert_avg_map.txt";
    private final String[] InsertAvgMapText        = {"insert_avg_map_text_de.txt",
            "insert_avg_map_text_en.txt", "insert_avg_map_text_be.txt",
            "insert_avg_map_text_ru.txt", "insert_avg_map_text_uk.txt"};
    final String TableNameBigMapTasks              = "BigMapTasks";
    private final String InsertBigMap              = "insert_big_map.txt";
    private final String[] InsertBigMapText        = {"insert_big_map_text_de.txt",
            "insert_big_map_text_en.txt", "insert_big_map_text_be.txt",
            "insert_big_map_text_ru.txt", "insert_big_map_text_uk.txt"};
    final String TableNameNewYearMapTasks          = "NewYearMapTasks";
    private final String InsertNewYearMap          = "insert_new_year_map.txt";
    private final String[] InsertNewYearMapText    = {"insert_new_year_map_text_de.txt",
            "insert_new_year_map_text_en.txt", "insert_new_year_map_text_be.txt",
            "insert_new_year_map_text_ru.txt", "insert_new_year_map_text_uk.txt"};

    // No global context!
    private Resources resources;
    // Set once getFieldsData has rebuilt Fields, so an empty join does not rebuild it again.
    private boolean fieldsRebuilt = false;
    /**
     * Column names of Fields in asset column order: the loader puts the n-th tab-separated value
     * of a line into the n-th name. Index 5, Num_Steps, is the only value parsed as a double.
     */
    private final String[] fieldsNameFields              = new String[]{"_id",
            "ID_Listener", "ID_Visual", "Alco", "Level_Difficulty", "Num_Steps", "Num_Steps_Disp", "Active_move",
            "Num_Pass_move", "Creative", "Gender_division", "Joint"};
    /**
     * Columns of each Fields language table; _id matches Fields._id and is the key the run-time
     * joins use.
     */
    private final String[] fieldsNameFieldsText          = new String[]{"_id", "Txt", "Txt_Values",
            "Text_Button_1", "Text_Button_2"};
    /**
     * Images columns; Name at index 1 is the only text column, and every other value is parsed as
     * an int.
     */
    private final String[] fieldsNameImages              = new String[]{"_id", "Name", "Positive",
            "Neutral", "Negative", "Female", "Male", "Smoke"};
    /**
     * FieldEmotions columns, all integers, keyed by ID_Field instead of _id.
     */
    private final String[] fieldsNameFieldEmotions       = new String[]{"ID_Field", "Positive",
            "Neutral", "Negative", "Female", "Male", "Smoke"};
    /**
     * DefSetOfTasks columns: the set's table name, a 0/1 visibility flag, and one display name per
     * LANGUAGES entry, read back as Name_ plus lang_prefix.
     */
    private final String[] fieldsNameDefSetOfTasks       = new String[]{"Table_Name", "Visible",
            "Name_DE", "Name_EN", "Name_BE", "Name_RU", "Name_UK"};
    private final String[] fieldsNameUserSetOfTasks      = new String[]{"Table_Name", "Name"};
    /**
     * Map-task columns. The loader parses index 3 (Num_Steps) as a double, keeps index 6
     * (Img_Name) as text, and parses every other value as an int.
     */
    private final String[] fieldsNameMapTasks            = new String[]{"_id",
            "ID_Listener", "ID_Visual", "Num_Steps", "Active_move", "Num_Pass_move", "Img_Name"};
    /**
     * Language-table columns for map tasks; unlike the Fields language tables they have no
     * Txt_Values.
     */
    private final String[] fieldsNameMapTasksText        = new String[]{"_id", "Txt",
            "Text_Button_1", "Text_Button_2"};

    /**
     * Language text assets are decoded as UTF-8.
     */
    private final String charsetName = "UTF-8";
    /**
     * Numeric assets (Fields, Images, FieldEmotions and the map-task bases) are decoded with this
     * charset, including the text Name and Img_Name values they carry.
     */
    private final String charsetNameForDigits = "Windows-1251";

    /**
     * Only the Resources of the given context are kept; every asset file, string array, integer
     * array and the lang_prefix value are read through it.
     */
    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        resources = context.getResources();
    }

    /**
     * Builds every table of a fresh database. Fields must come before createTableSetOfTasks, which
     * reads its ids to fill the default sets; the other tables can be built in any order.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableFields(db);
        createTableImages(db);
        createTableFieldEmotions(db);
        createTableSetOfTasks(db);
        createTableMapTasks(db, TableNameSmallMapTasks, InsertSmallMap, InsertSmallMapText);
        createTableMapTasks(db, TableNameAvgMapTasks, InsertAvgMap, InsertAvgMapText);
        createTableMapTasks(db, TableNameBigMapTasks, InsertBigMap, InsertBigMapText);
        createTableMapTasks(db, TableNameNewYearMapTasks, InsertNewYearMap, InsertNewYearMapText);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("Database", "onUpgrade(old = " + oldVersion + ", new = " + newVersion + ")");

        // Fields, FieldEmotions and all map-task tables are dropped and reloaded from the assets
        // on every upgrade, whatever the old version. Fields is rebuilt before the set-of-tasks
        // branch below, which reads its ids.
        createTableFields(db);
        createTableFieldEmotions(db);
        createTableMapTasks(db, TableNameSmallMapTasks, InsertSmallMap, InsertSmallMapText);
        createTableMapTasks(db, TableNameAvgMapTasks, InsertAvgMap, InsertAvgMapText);
        createTableMapTasks(db, TableNameBigMapTasks, InsertBigMap, InsertBigMapText);
        createTableMapTasks(db, TableNameNewYearMapTasks, InsertNewYearMap, InsertNewYearMapText);

        // From version 4 on, Images is kept as stored and not reloaded.
        if (oldVersion < 4)
            createTableImages(db);

        // Databases older than version 2 still hold a FieldImg table, which is removed here.
        if (oldVersion < 2) {
            db.execSQL("DROP TABLE IF EXISTS FieldImg");
        }

        // Up to version 6, both set registries are recreated and no user sets carry over. Versions
        // 7 to 9 copy user sets from the old SetOfTasks table into the new layout. Version 10 and
        // later rebuild only the default sets and leave UserSetOfTasks and its tables as they are.
        // Example: oldVersion 8 takes the middle branch.
        if (oldVersion <= 6)
            createTableSetOfTasks(db);
        else if (oldVersion <= 9)
            updateTableSetOfTasksFromVer9(db);
        else
            updateTableSetOfTasks(db);
    }

    /**
     * Drops and recreates Fields and all its language tables in one transaction, then fills Fields
     * from InsertFields with one row per line.
     */
    private void createTableFields(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        Log.d("Database", "Start create Table " + TableNameFields);
        // onCreate and onUpgrade already run inside the helper's own transaction, so this one
        // nests. Under Android's nesting rule, ending it without setTransactionSuccessful makes
        // the outer transaction roll back too.
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TableNameFields);
            db.execSQL("CREATE TABLE " + TableNameFields + " (" +
                    fieldsNameFields[0] + " int primary key," +
                    fieldsNameFields[1] + " int," +
                    fieldsNameFields[2] + " int," +
                    fieldsNameFields[3] + " int," +
                    fieldsNameFields[4] + " int," +
                    fieldsNameFields[5] + " real," +
                    fieldsNameFields[6] + " int," +
                    fieldsNameFields[7] + " int," +
                    fieldsNameFields[8] + " int," +
                    fieldsNameFields[9] + " int," +
                    fieldsNameFields[10] + " int," +
                    fieldsNameFields[11] + " int" + ");");

            // If the asset cannot be opened, open throws IOException; the catch then skips
            // setTransactionSuccessful, so the drop and create above are rolled back with
            // everything else.
            inputStream = resources.getAssets().open(InsertFields);
            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream, charsetNameForDigits);
                bufferedReader = new BufferedReader(inputStreamReader);
                String str;
                // Each line is one row; its tab-separated values map by position onto
                // fieldsNameFields.
                while ((str = bufferedReader.readLine()) != null) {
                    String fieldData = "";
                    contentValues.clear();
                    int index = 0;
                    for (int i = 0; i < str.length(); i++) {
                        char c = str.charAt(i);
                        // A value grows until a tab or the last character. The last character is
                        // appended before storing, because no tab follows it to close the value.
                        if (c != '\t' && i < str.length() - 1)
                            fieldData += c;
                        else {
                            if (i == str.length() - 1)
                                fieldData += c;
                            // An empty value, from two adjacent tabs, stores nothing but still
                            // advances index, so that column stays NULL. Example: "3\t7\t\t1"
                            // gives _id 3, ID_Listener 7, no ID_Visual and Alco 1.
                            if (fieldData.length() > 0) {
                                // A value that is not a number throws NumberFormatException. The
                                // IOException catch does not take it, so it leaves through finally
                                // with the transaction unmarked.
                                if (index == 5)
                                    contentValues.put(fieldsNameFields[index],
                                            Double.parseDouble(fieldData));
                                else
                                    contentValues.put(fieldsNameFields[index],
                                            Integer.parseInt(fieldData));
                            }
                            index++;
                            fieldData = "";
                        }

                    }
                    // Columns the line does not reach stay NULL in the inserted row.
                    db.insert(TableNameFields, null, contentValues);
                }
                inputStream.close();

                // Language tables are built inside the same transaction, so an IOException in any
                // language asset also rolls back Fields.
                for (int i = 0; i < LANGUAGES.length; i++)
                    createFieldsTextTable(db, i);

                db.setTransactionSuccessful();
                Log.d("Database", "Table " + TableNameFields + " created successfully");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops, recreates and loads one Fields language table, named Fields plus
     * LANGUAGES[country_num], from the matching UTF-8 asset. It has no transaction of its own and
     * relies on the caller's; IOException passes up to createTableFields.
     */
    private void createFieldsTextTable(SQLiteDatabase db, int country_num) throws IOException {
        String tableName = TableNameFields + LANGUAGES[country_num];
        ContentValues contentValues = new ContentValues();
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        db.execSQL("CREATE TABLE " + tableName + " (" +
                fieldsNameFieldsText[0] + " int primary key," +
                fieldsNameFieldsText[1] + " text," +
                fieldsNameFieldsText[2] + " text," +
                fieldsNameFieldsText[3] + " text," +
                fieldsNameFieldsText[4] + " text" + ");");
        inputStream = resources.getAssets().open(InsertFieldsText[country_num]);
        if (inputStream != null) {
            inputStreamReader = new InputStreamReader(inputStream, charsetName);
            bufferedReader = new BufferedReader(inputStreamReader);
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                String field_data = "";
                contentValues.clear();
                int index_field = 0;
                for (int i = 0; i < str.length(); i++) {
                    char c = str.charAt(i);
                    if (c != '\t' && i < str.length() - 1)
                        field_data += c;
                    else {
                        if (i == str.length() - 1)
                            field_data += c;
                        // Every value goes in as a string, including _id. The _id column is
                        // declared int, so SQLite's integer affinity stores a numeric string as an
                        // integer, which lets it match Fields._id in joins.
                        if (field_data.length() > 0)
                            contentValues.put(fieldsNameFieldsText[index_field], field_data);
                        index_field++;
                        field_data = "";
                    }

                }
                db.insert(tableName, null, contentValues);
            }
            inputStream.close();
        }
    }

    /**
     * Drops, recreates and reloads Images from InsertImages in one transaction, splitting lines on
     * tabs the same way as createTableFields.
     */
    private void createTableImages(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TableNameImages);
            db.execSQL("CREATE TABLE " + TableNameImages + " (" +
                    fieldsNameImages[0] + " int primary key," +
                    fieldsNameImages[1] + " text, " +
                    fieldsNameImages[2] + " int, " +
                    fieldsNameImages[3] + " int,  " +
                    fieldsNameImages[4] + " int, " +
                    fieldsNameImages[5] + " int, " +
                    fieldsNameImages[6] + " int, " +
                    fieldsNameImages[7] + " int" + ");");
            inputStream = resources.getAssets().open(InsertImages);
            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream, charsetNameForDigits);
                bufferedReader = new BufferedReader(inputStreamReader);
                String str;
                while ((str = bufferedReader.readLine()) != null) {
                    String fieldData = "";
                    contentValues.clear();
                    int index = 0;
                    for (int i = 0; i < str.length(); i++) {
                        char c = str.charAt(i);
                        if (c != '\t' && i < str.length() - 1)
                            fieldData += c;
                        else {
                            if (i == str.length() - 1)
                                fieldData += c;
                            if (fieldData.length() > 0) {
                                // Only Name at index 1 stays text; every other non-empty value
                                // must parse as an int.
                                if (index != 1) {
                                        contentValues.put(fieldsNameImages[index],
                                                Integer.parseInt(fieldData));
                                }
                                else
                                    contentValues.put(fieldsNameImages[index], fieldData);
                            }
                            index++;
                            fieldData = "";
                        }

                    }
                    db.insert(TableNameImages, null, contentValues);
                }
                inputStream.close();

                db.setTransactionSuccessful();
                Log.d("Database", "Table " + TableNameImages + " created successfully");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same load pattern for FieldEmotions; every column, including the key ID_Field, is parsed as
     * an int.
     */
    private void createTableFieldEmotions(SQLiteDatabase db) {
        ContentValues contentValues = new ContentValues();
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TableNameFieldEmotions);
            db.execSQL("CREATE TABLE " + TableNameFieldEmotions + " (" +
                    fieldsNameFieldEmotions[0] + " int primary key, " +
                    fieldsNameFieldEmotions[1] + " int, " +
                    fieldsNameFieldEmotions[2] + " int,  " +
                    fieldsNameFieldEmotions[3] + " int, " +
                    fieldsNameFieldEmotions[4] + " int, " +
                    fieldsNameFieldEmotions[5] + " int, " +
                    fieldsNameFieldEmotions[6] + " int" + ");");
            inputStream = resources.getAssets().open(InsertFieldEmotions);
            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream, charsetNameForDigits);
                bufferedReader = new BufferedReader(inputStreamReader);
                String str;
                while ((str = bufferedReader.readLine()) != null) {
                    String fieldData = "";
                    contentValues.clear();
                    int index = 0;
                    for (int i = 0; i < str.length(); i++) {
                        char c = str.charAt(i);
                        if (c != '\t' && i < str.length() - 1)
                            fieldData += c;
                        else {
                            if (i == str.length() - 1)
                                fieldData += c;
                            if (fieldData.length() > 0) {
                                contentValues.put(fieldsNameFieldEmotions[index],
                                        Integer.parseInt(fieldData));
                            }
                            index++;
                            fieldData = "";
                        }

                    }
                    db.insert(TableNameFieldEmotions, null, contentValues);
                }
                inputStream.close();

                db.setTransactionSuccessful();
                Log.d("Database", "Table " + TableNameFieldEmotions +
                        " created successfully");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Rebuilds both set registries in one transaction and reports whether that succeeded.
     * UserSetOfTasks is recreated empty, so user sets registered before are no longer listed;
     * their own User_SOT_ tables are not dropped here.
     */
    private boolean createTableSetOfTasks(SQLiteDatabase db) {
        boolean success = true;
        Log.d("Database", "Start create TableSetOfTasks");
        db.beginTransaction();
        try {
            createTableDefSetOfTasks(db);
            createTableUserSetOfTasks(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            success = false;
            Log.w("Database", "Failed to finish create TableSetOfTasks with exception: ", e);
        } finally {
            db.endTransaction();
        }
        Log.d("Database", "Finish create TableSetOfTasks");
        return success;
    }

    /**
     * Rebuilds only DefSetOfTasks and the default set tables, leaving UserSetOfTasks and every
     * user table as they are; returns false and logs if that throws.
     */
    private boolean updateTableSetOfTasks(SQLiteDatabase db) {
        boolean success = true;
        Log.d("Database", "Start update TableSetOfTasks");
        db.beginTransaction();
        try {
            createTableDefSetOfTasks(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            success = false;
            Log.w("Database", "Failed to finish update TableSetOfTasks with exception: ", e);
        } finally {
            db.endTransaction();
        }
        Log.d("Database", "Finish update TableSetOfTasks");
        return success;
    }

    /**
     * Writes one DefSetOfTasks row per entry of def_sot_table_names and rebuilds the matching
     * one-column table with that set's field ids. Entry i of every name array, of visibles and of
     * the id lists describes the same set.
     */
    private void createTableDefSetOfTasks(SQLiteDatabase db) throws Exception {
        String[] sot_name_DE = resources.getStringArray(R.array.def_sot_names_DE);
        String[] sot_name_EN = resources.getStringArray(R.array.def_sot_names_EN);
        String[] sot_name_BE = resources.getStringArray(R.array.def_sot_names_BE);
        String[] sot_name_RU = resources.getStringArray(R.array.def_sot_names_RU);
        String[] sot_name_UK = resources.getStringArray(R.array.def_sot_names_UK);
        String[] table_names = resources.getStringArray(R.array.def_sot_table_names);
        // Seven flags, one per default set: the first set is hidden and the rest are shown.
        // getDefSotFieldsIDs needs at least seven table names and this array holds seven, so
        // def_sot_table_names must have exactly seven entries.
        int[] visibles = {0, 1, 1, 1, 1, 1, 1};

        // Ids are read from Fields before anything here is dropped, so Fields must already be
        // loaded.
        ArrayList<Integer>[] fields_IDs = getDefSotFieldsIDs(db);

        try {
            db.execSQL("DROP TABLE IF EXISTS " + TableNameDefSetOfTasks);
            db.execSQL("CREATE TABLE " + TableNameDefSetOfTasks + " (" +
                    fieldsNameDefSetOfTasks[0] + " text, " +
                    fieldsNameDefSetOfTasks[1] + " int, " +
                    fieldsNameDefSetOfTasks[2] + " text, " +
                    fieldsNameDefSetOfTasks[3] + " text, " +
                    fieldsNameDefSetOfTasks[4] + " text, " +
                    fieldsNameDefSetOfTasks[5] + " text, " +
                    fieldsNameDefSetOfTasks[6] + " text);");

            ContentValues contentValues = new ContentValues();
            for (int i = 0; i < table_names.length; ++i) {
                contentValues.clear();
                contentValues.put(fieldsNameDefSetOfTasks[0], table_names[i]);
                contentValues.put(fieldsNameDefSetOfTasks[1], visibles[i]);
                contentValues.put(fieldsNameDefSetOfTasks[2], sot_name_DE[i]);
                contentValues.put(fieldsNameDefSetOfTasks[3], sot_name_EN[i]);
                contentValues.put(fieldsNameDefSetOfTasks[4], sot_name_BE[i]);
                contentValues.put(fieldsNameDefSetOfTasks[5], sot_name_RU[i]);
                contentValues.put(fieldsNameDefSetOfTasks[6], sot_name_UK[i]);

                db.insert(TableNameDefSetOfTasks, null, contentValues);

                // Each default set table is dropped and refilled, so ids stored in it earlier, for
                // example through updateSetOfTasksFieldsIds, are replaced by the values computed
                // here.
                String table_name = table_names[i];
                db.execSQL("DROP TABLE IF EXISTS " + table_name);
                db.execSQL("CREATE TABLE " + table_name + " (" +
                        "id_field" + " INTEGER);");

                for (int j = 0; j < fields_IDs[i].size(); ++j) {
                    contentValues.clear();
                    contentValues.put("id_field", fields_IDs[i].get(j));
                    db.insert(table_name, null, contentValues);
                }
            }
        } catch (Exception e) {
            Log.w("Database", "Exception in createTableDefSetOfTasks: ", e);
            // Rethrown so that createTableSetOfTasks or updateTableSetOfTasks skips
            // setTransactionSuccessful and rolls back.
            throw e;
        }
    }

    /**
     * Drops and recreates the empty UserSetOfTasks registry; errors are logged and rethrown to the
     * caller's transaction.
     */
    private void createTableUserSetOfTasks(SQLiteDatabase db) throws Exception {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TableNameUserSetOfTasks);
            db.execSQL("CREATE TABLE " + TableNameUserSetOfTasks + " (" +
                    fieldsNameUserSetOfTasks[0] + " text, " +
                    fieldsNameUserSetOfTasks[1] + " text);");
        } catch (Exception e) {
            Log.w("Database", "Exception in createTableUserSetOfTasks: ", e);
            throw e;
        }
    }

    // SetOfTasksData for version < 10 must be changed to current structure
    private void updateTableSetOfTasksFromVer9(SQLiteDatabase db) {
        // Creates the new registries first and stops if that failed. It then reads the old
        // SetOfTasks rows and registers them as new user sets.
        Log.d("Database", "Start create updateTableSetOfTasksFromVer9");

        if (!createTableSetOfTasks(db))
            return;

        ArrayList<SetOfTasksData> v9_sot = new ArrayList<>();
        try {
            // Only rows with IsDef = 0 are copied. Column 1 becomes the name and column 2 is
            // passed as the fourth constructor argument; addNewUserSetOfTasks then uses the
            // resulting fields_IDs and name.
            Cursor cursor = db.rawQuery("Select * From SetOfTasks WHERE IsDef = 0", null);
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(1);
                    String tag = cursor.getString(2);
                    v9_sot.add(new SetOfTasksData(null, false, name, tag));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.w("Database", "Exception in updateTableSetOfTasksFromVer9: ", e);
            throw e;
        }

        // A failure here is logged, not rethrown. Under Android's nesting rule, this unmarked
        // transaction still makes the enclosing onUpgrade transaction roll back.
        db.beginTransaction();
        try {
            addNewUserSetOfTasks(v9_sot, db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.w("Database", "Failed to add new user SOTs!");
        } finally {
            db.endTransaction();
        }
        Log.d("Database", "Finish create updateTableSetOfTasksFromVer9");
    }

    /**
     * Gives each set a fresh User_SOT_ table holding its fields_IDs and registers it in
     * UserSetOfTasks under its name. It opens no transaction, so the caller must hold one if a
     * failure part-way through is to be rolled back.
     */
    private void addNewUserSetOfTasks(ArrayList<SetOfTasksData> setsOfTasks, SQLiteDatabase db)
            throws Exception {
        Log.d("Database", "Start addNewUserSetOfTasks");

        // An empty list returns before any query, and without the finishing log line.
        if (setsOfTasks.isEmpty())
            return;

        try {
            // Existing names are loaded once, and each new name is added to the list too, so two
            // sets in the same call cannot draw the same name.
            ArrayList<String> currentTableNames = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT " + fieldsNameUserSetOfTasks[0] +
                    " FROM " + TableNameUserSetOfTasks, null);
            if (cursor.moveToFirst()) {
                do {
                    currentTableNames.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();

            for (SetOfTasksData setOfTasksData : setsOfTasks) {
                String newTableName;
                do {
                    newTableName = TablePrefixUserSetOfTaskFields + getRandomString();
                } while (currentTableNames.contains(newTableName));

                currentTableNames.add(newTableName);

                db.execSQL("CREATE TABLE " + newTableName + " (" +
                        "id_field" + " INTEGER);");

                ContentValues contentValues = new ContentValues();
                for (int id_field : setOfTasksData.fields_IDs) {
                    contentValues.clear();
                    contentValues.put("id_field", id_field);
                    db.insert(newTableName, null, contentValues);
                }

                contentValues.clear();
                contentValues.put(fieldsNameUserSetOfTasks[0], newTableName);
                contentValues.put(fieldsNameUserSetOfTasks[1], setOfTasksData.name);

                db.insert(TableNameUserSetOfTasks, null, contentValues);
            }
        } catch (Exception e) {
            Log.w("Database", "Exception in addNewUserSetOfTasks: ", e);
            throw e;
        }
        Log.d("Database", "Finish addNewUserSetOfTasks");
    }

    /**
     * Draws ten characters from the 52 ASCII letters, so the prefix plus the result is a plain
     * identifier that can go unquoted into CREATE TABLE. There are 52^10 possible names, and
     * callers still retry on a clash.
     */
    private String getRandomString() {
        char[] characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        Random random = new Random();
        String newName = "";
        for (int i = 0; i < 10; ++i) {
            newName += characters[random.nextInt(characters.length)];
        }
        return newName;
    }

    /**
     * The array is sized by def_sot_table_names, but only slots 0 to 6 are filled, so that array
     * needs at least seven entries. Slot 1 holds every Fields id in cursor order. Slot 0 holds the
     * ids from position FirstIDofLastAddedTasks of slot 1 onward, and is empty when there are no
     * more rows than that.
     * Slots 2, 3, 5 and 6 come from integer resources. Slot 4 is slot 1 without any id in slot 6.
     */
    private ArrayList<Integer>[] getDefSotFieldsIDs(SQLiteDatabase db) throws Exception {
        // Slot 1 is filled first because slots 0 and 4 are derived from it.
        ArrayList<Integer>[] fieldsIDs = new ArrayList[resources.getStringArray(R.array.def_sot_table_names).length];

        fieldsIDs[1] = new ArrayList<>();
        // No ORDER BY is given, so a position in slot 1, and therefore the cut for slot 0, follows
        // the order in which SQLite returns the rows.
        Cursor cursor = db.rawQuery("Select " + fieldsNameFields[0] +
                " From " + TableNameFields, null);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(fieldsNameFields[0]);
            do {
                fieldsIDs[1].add(cursor.getInt(columnIndex));
            } while (cursor.moveToNext());
        }

        fieldsIDs[0] = new ArrayList<>();
        // Example: with 120 Fields rows and FirstIDofLastAddedTasks equal to 100, slot 0 gets the
        // ids at positions 100 to 119, twenty ids; with 100 rows or fewer the loop does not run.
        for (int i = Constants.FirstIDofLastAddedTasks; i < fieldsIDs[1].size(); ++i)
            fieldsIDs[0].add(fieldsIDs[1].get(i));

        fieldsIDs[2] = new ArrayList<>();
        // Resource arrays are copied as they are; their ids are not checked against Fields.
        int[] primary = resources.getIntArray(R.array.Primary);
        for (int i : primary)
            fieldsIDs[2].add(i);

        fieldsIDs[3] = new ArrayList<>();
        int[] party = resources.getIntArray(R.array.Party);
        for (int i : party)
            fieldsIDs[3].add(i);

        fieldsIDs[5] = new ArrayList<>();
        int[] forFamily = resources.getIntArray(R.array.ForFamily);
        for (int i : forFamily)
            fieldsIDs[5].add(i);

        fieldsIDs[6] = new ArrayList<>();
        int[] newYear = resources.getIntArray(R.array.NewYear);
        for (int i : newYear)
            fieldsIDs[6].add(i);

        fieldsIDs[4] = new ArrayList<>(fieldsIDs[1]);
        // The copy leaves slot 1 unchanged. removeAll drops every occurrence of each New Year id,
        // so slot 4 holds every Fields id not in slot 6.
        fieldsIDs[4].removeAll(fieldsIDs[6]);

        cursor.close();

        return fieldsIDs;
    }

    /**
     * Drops, recreates and reloads one map-task base table and its five language tables in one
     * transaction. It is called once per map table, with the base asset and the language assets in
     * LANGUAGES order.
     */
    private void createTableMapTasks(SQLiteDatabase db, String tableName, String inputAssetFile,
                                     String[] inputAssetLangFiles) {
        ContentValues contentValues = new ContentValues();
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        Log.d("Database", "Start create Table " + tableName);
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            db.execSQL("CREATE TABLE " + tableName + " (" +
                    fieldsNameMapTasks[0] + " int primary key," +
                    fieldsNameMapTasks[1] + " int," +
                    fieldsNameMapTasks[2] + " int," +
                    fieldsNameMapTasks[3] + " real," +
                    fieldsNameMapTasks[4] + " int, " +
                    fieldsNameMapTasks[5] + " int," +
                    fieldsNameMapTasks[6] + " text" + ");");
            inputStream = resources.getAssets().open(inputAssetFile);
            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream, charsetNameForDigits);
                bufferedReader = new BufferedReader(inputStreamReader);
                String str;
                while ((str = bufferedReader.readLine()) != null) {
                    String fieldData = "";
                    contentValues.clear();
                    int index = 0;
                    for (int i = 0; i < str.length(); i++) {
                        char c = str.charAt(i);
                        if (c != '\t' && i < str.length() - 1)
                            fieldData += c;
                        else {
                            if (i == str.length() - 1)
                                fieldData += c;
                            if (fieldData.length() > 0) {
                                // Example: the line "4\t2\t9\t1.5\t0\t1\timg" stores _id 4,
                                // ID_Listener 2, ID_Visual 9, Num_Steps 1.5, Active_move 0,
                                // Num_Pass_move 1 and Img_Name img.
                                if (index == 3)
                                    contentValues.put(fieldsNameMapTasks[index],
                                            Double.parseDouble(fieldData));
                                else if (index != 6)
                                    contentValues.put(fieldsNameMapTasks[index],
                                            Integer.parseInt(fieldData));
                                else
                                    contentValues.put(fieldsNameMapTasks[index], fieldData);
                            }
                            index++;
                            fieldData = "";
                        }

                    }
                    db.insert(tableName, null, contentValues);
                }
                inputStream.close();

                // Language tables are named as the base name plus the code, for example
                // SmallMapTasksRU; getSavedMapTasks finds them by that naming.
                for (int i = 0; i < LANGUAGES.length; i++)
                    createTableMapTasksText(db, tableName + LANGUAGES[i], inputAssetLangFiles[i]);

                db.setTransactionSuccessful();
                Log.d("Database", "Table " + tableName + " created successfully");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loads one map-task language table. Like createFieldsTextTable, it stores every value as
     * text, with integer affinity turning a numeric _id into an integer, and it leaves
     * transactions and IOException to its caller.
     */
    private void createTableMapTasksText(SQLiteDatabase db, String tableName, String inputAssetFile)
            throws IOException {
        ContentValues contentValues = new ContentValues();
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        db.execSQL("CREATE TABLE " + tableName + " (" +
                fieldsNameMapTasksText[0] + " int primary key," +
                fieldsNameMapTasksText[1] + " text," +
                fieldsNameMapTasksText[2] + " text," +
                fieldsNameMapTasksText[3] + " text" + ");");
        inputStream = resources.getAssets().open(inputAssetFile);
        if (inputStream != null) {
            inputStreamReader = new InputStreamReader(inputStream, charsetName);
            bufferedReader = new BufferedReader(inputStreamReader);
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                String field_data = "";
                contentValues.clear();
                int index_field = 0;
                for (int i = 0; i < str.length(); i++) {
                    char c = str.charAt(i);
                    if (c != '\t' && i < str.length() - 1)
                        field_data += c;
                    else {
                        if (i == str.length() - 1)
                            field_data += c;
                        if (field_data.length() > 0)
                            contentValues.put(fieldsNameMapTasksText[index_field], field_data);
                        index_field++;
                        field_data = "";
                    }

                }
                db.insert(tableName, null, contentValues);
            }
            inputStream.close();
        }
    }

    /**
     * Lists every default set, then every user set, each with the field ids read from its own
     * table. Default names come from the Name_ column for the current lang_prefix; user sets carry
     * the single name they were saved with.
     */
    public ArrayList<SetOfTasksData> getSetOfTasksAll() {
        ArrayList<SetOfTasksData> sotList = new ArrayList<>();

        // Example: a lang_prefix of RU selects the column Name_RU.
        String nameColumn = "Name_" + resources.getString(R.string.lang_prefix);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("Select " + fieldsNameDefSetOfTasks[0] + ", " +
                                                fieldsNameDefSetOfTasks[1] + ", " +
                                                nameColumn + " From " + TableNameDefSetOfTasks, null);
        if (cursor.moveToFirst()) {
            do {
                String table_name = cursor.getString(0);
                boolean visible = cursor.getInt(1) != 0;
                String name = cursor.getString(2);
                ArrayList<Integer> fields_IDs = new ArrayList<>();
                // Column 0 of every set table is id_field; this second query runs on the same
                // handle while the outer cursor is still open.
                Cursor cursor_table = db.rawQuery("SELECT * FROM " + table_name, null);
                if (cursor_table.moveToFirst()) {
                    do{
                        fields_IDs.add(cursor_table.getInt(0));
                    } while (cursor_table.moveToNext());
                }
                cursor_table.close();
                // Defaults are flagged true and keep their Visible value; user sets below are
                // flagged false and use the constructor without a visibility argument.
                sotList.add(new SetOfTasksData(table_name, true, name, fields_IDs, visible));
            } while (cursor.moveToNext());
        }
        cursor.close();

        cursor = db.rawQuery("Select * From " + TableNameUserSetOfTasks, null);
        if (cursor.moveToFirst()) {
            do {
                String table_name = cursor.getString(0);
                String name = cursor.getString(1);
                ArrayList<Integer> fields_IDs = new ArrayList<>();
                Cursor cursor_table = db.rawQuery("SELECT * FROM " + table_name, null);
                if (cursor_table.moveToFirst()) {
                    do{
                        fields_IDs.add(cursor_table.getInt(0));
                    } while (cursor_table.moveToNext());
                }
                cursor_table.close();
                sotList.add(new SetOfTasksData(table_name, false, name, fields_IDs));
            } while (cursor.moveToNext());
        }

        cursor.close();

        db.close();
        return sotList;
    }

    /**
     * Returns the ids stored in any set table, default or user, in row order. tableName goes
     * straight into the SQL and must name an existing table.
     */
    ArrayList<Integer> getFieldsIdsFromSOTbyTableName(String tableName) {
        ArrayList<Integer> IDs = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
        if (cursor.moveToFirst()) {
            do{
                IDs.add(cursor.getInt(0));
        } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return IDs;
    }

    /**
     * Like getSetOfTasksAll, but without reading ids and with only defaults whose Visible flag is
     * 1; every user set is included.
     */
    public ArrayList<SetOfTasksData> getVisibleSetOfTasksNames() {
        ArrayList<SetOfTasksData> sotList = new ArrayList<>();

        String nameColumn = "Name_" + resources.getString(R.string.lang_prefix);

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("Select " + fieldsNameDefSetOfTasks[0] + ", " +
                nameColumn + " From " + TableNameDefSetOfTasks + " Where " +
                fieldsNameDefSetOfTasks[1] + " = 1", null);
        if (cursor.moveToFirst()) {
            do {
                String table_name = cursor.getString(0);
                String name = cursor.getString(1);
                sotList.add(new SetOfTasksData(table_name, true, name));
            } while (cursor.moveToNext());
        }
        cursor.close();

        cursor = db.rawQuery("Select * From " + TableNameUserSetOfTasks, null);
        if (cursor.moveToFirst()) {
            do {
                String table_name = cursor.getString(0);
                String name = cursor.getString(1);
                sotList.add(new SetOfTasksData(table_name, false, name));
            } while (cursor.moveToNext());
        }

        cursor.close();

        db.close();
        return sotList;
    }

    /**
     * Creates a user set in one transaction: it draws an unused random table name, stores IDs in
     * that table, registers the table under name and returns the table name. Duplicate ids in the
     * list become duplicate rows.
     */
    public String addNewSetOfTask(String name, ArrayList<Integer> IDs) {
        String tableName;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        try {
            ArrayList<String> currentTableNames = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT " + fieldsNameUserSetOfTasks[0] +
                    " FROM " + TableNameUserSetOfTasks, null);
            if (cursor.moveToFirst()) {
                do {
                    currentTableNames.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Draws again until the name is not already registered in UserSetOfTasks.
            do {
                tableName = TablePrefixUserSetOfTaskFields + getRandomString();
            } while (currentTableNames.contains(tableName));

            db.execSQL("CREATE TABLE " + tableName + " (" +
                    "id_field" + " INTEGER);");

            ContentValues contentValues = new ContentValues();
            for (int id_field : IDs) {
                contentValues.clear();
                contentValues.put("id_field", id_field);
                db.insert(tableName, null, contentValues);
            }

            contentValues.clear();
            contentValues.put(fieldsNameUserSetOfTasks[0], tableName);
            contentValues.put(fieldsNameUserSetOfTasks[1], name);

            db.insert(TableNameUserSetOfTasks, null, contentValues);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Fall back to the default set of tasks
            tableName = "Def_SOT_Primary";
            // The transaction is rolled back, so neither the new table nor its registry row
            // remains, and the caller receives the fallback name instead of the one just drawn.
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }

        return tableName;
    }

    /**
     * Sets Name on the registry row whose Table_Name equals table_name, with both values bound as
     * arguments. The result is true whenever nothing throws, even if no row matches, because
     * execSQL reports no row count.
     */
    public boolean renameSetOfTasks(String new_name, String table_name) {
        boolean success = false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        try {
            db.execSQL("UPDATE " + TableNameUserSetOfTasks + " SET " +
                    fieldsNameUserSetOfTasks[1] + " = ? WHERE " +
                    fieldsNameUserSetOfTasks[0] + " = ?;", new Object[]{new_name, table_name});

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }

        return success;
    }

    /**
     * Removes each listed user set, both its registry row and its table, in one transaction.
     */
    public boolean deleteSetOfTasks(ArrayList<String> table_names) {
        boolean success = false;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        try {
            int deletedSetsOfTasks = 0;
            for (int i = 0; i < table_names.size(); ++i) {
                deletedSetsOfTasks += db.delete(TableNameUserSetOfTasks,
                        fieldsNameUserSetOfTasks[0] + " = '" + table_names.get(i) + "'", null);
                db.execSQL("DROP TABLE IF EXISTS " + table_names.get(i));
            }

            // If the deleted-row count differs from the list length, it returns false before
            // setTransactionSuccessful, and finally rolls back every delete and drop. Example: a
            // list holding one user table twice deletes 1 row for 2 entries, so nothing is
            // removed; a default set name has no registry row and fails the same way.
            if (deletedSetsOfTasks != table_names.size())
                return success;

            success = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }

        return success;
    }

    /**
     * Replaces all rows of a set table with IDs in one transaction; it works for default and user
     * tables, since both have the id_field column. An empty list returns false before the database
     * is opened, so a set cannot be emptied this way.
     */
    public boolean updateSetOfTasksFieldsIds(String table_name, ArrayList<Integer> IDs) {
        boolean success = false;

        if (IDs.size() < 1)
            return success;

        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();

        try {
            db.delete(table_name, null, null);

            ContentValues contentValues = new ContentValues();
            for (int id_field : IDs) {
                contentValues.clear();
                contentValues.put("id_field", id_field);
                db.insert(table_name, null, contentValues);
            }

            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }

        return success;
    }

    /**
     * Turns each Images row, with its columns in table order, into a RandImgData. Exceptions are
     * printed, and whatever was read before the failure is returned.
     */
    ArrayList<RandImgData> getImagesDataAll() {
        ArrayList<RandImgData> img_list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();

        try {
            String selectQuery = "SELECT * FROM " + TableNameImages;
            Cursor cursor = db.rawQuery(selectQuery, null);
            cursor.moveToFirst();
            do {
                img_list.add(new RandImgData(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
        return img_list;
    }

    /**
     * Same as getImagesDataAll, but over FieldEmotions, whose rows are also turned into
     * RandImgData.
     */
    ArrayList<RandImgData> getFieldsEmotionsDataAll() {
        ArrayList<RandImgData> param_list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();

        try {
            String selectQuery = "SELECT * FROM " + TableNameFieldEmotions;
            Cursor cursor = db.rawQuery(selectQuery, null);
            cursor.moveToFirst();
            do {
                param_list.add(new RandImgData(cursor));
            } while (cursor.moveToNext());
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
        return param_list;
    }

    /**
     * Joins Fields with its language table for the current lang_prefix and turns each joined row
     * into a RandFieldsData. The inner join leaves out any Fields row that has no text row in that
     * language.
     */
    ArrayList<RandFieldsData> getFieldsData() {
        ArrayList<RandFieldsData> field_list = new ArrayList<>();
        String nameTable = TableNameFields +
                resources.getString(R.string.lang_prefix);

        // _id exists in both tables, so it is qualified; every other selected name occurs in only
        // one of the two.
        String fieldsIdName1 = TableNameFields + "." + fieldsNameFields[0];
        String fieldsIdName2 = nameTable + "." + fieldsNameFields[0];

        // Cursor column order: 0 _id, 1 Txt, 2 Txt_Values, 3 ID_Listener, 4 ID_Visual, 5 Alco, 6
        // Level_Difficulty, 7 Num_Steps, 8 Num_Steps_Disp, 9 Active_move, 10 Num_Pass_move, 11
        // Text_Button_1, 12 Text_Button_2.
        String selectQuery = "SELECT " + fieldsIdName1 + ", " + fieldsNameFieldsText[1] + ", " +
                fieldsNameFieldsText[2] + ", " + fieldsNameFields[1] + ", " + fieldsNameFields[2] +
                ", " + fieldsNameFields[3] + ", " + fieldsNameFields[4] + ", " +
                fieldsNameFields[5] + ", " + fieldsNameFields[6] + ", " + fieldsNameFields[7] +
                ", " + fieldsNameFields[8] +
                ", " + fieldsNameFieldsText[3] +
                ", " + fieldsNameFieldsText[4];

        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();

        try {
            selectQuery += " FROM " + TableNameFields + " INNER JOIN " + nameTable +
                    " ON " + fieldsIdName1 + " = " + fieldsIdName2;

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    field_list.add(new RandFieldsData(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }

        // An empty result rebuilds Fields and its text tables from the assets once, then queries
        // again.
        if (field_list.isEmpty() && !fieldsRebuilt) {
            fieldsRebuilt = true;
            // createTableFields gets the writable handle directly, and the recursive call then
            // reopens, queries and closes it. fieldsRebuilt is already true, so that call returns
            // its result even if it is empty again.
            createTableFields(this.getWritableDatabase());
            field_list = getFieldsData();
        }

        return field_list;
    }

    /**
     * Same join as getFieldsData, with another column set and no rebuild on an empty result.
     * Column order: 0 _id, 1 Txt, 2 Txt_Values, 3 ID_Visual, 4 Alco, 5 Num_Steps, 6 Num_Pass_move,
     * 7 Text_Button_2, 8 Creative, 9 Gender_division, 10 Joint.
     */
    public ArrayList<SetOfTasksFieldData> getSotFieldsData() {
        ArrayList<SetOfTasksFieldData> field_list = new ArrayList<>();
        String nameTable = TableNameFields + resources.getString(R.string.lang_prefix);

        String fieldsIdName1 = TableNameFields + "." + fieldsNameFields[0];
        String fieldsIdName2 = nameTable + "." + fieldsNameFields[0];

        String selectQuery = "SELECT " + fieldsIdName1 + ", " +
                fieldsNameFieldsText[1] + ", " +
                fieldsNameFieldsText[2] + ", " +
                fieldsNameFields[2] + ", " +
                fieldsNameFields[3] + ", " +
                fieldsNameFields[5] + ", " +
                fieldsNameFields[8] +
                ", " + fieldsNameFieldsText[4] +
                ", " + fieldsNameFields[9] +
                ", " + fieldsNameFields[10] +
                ", " + fieldsNameFields[11];

        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();

        try {
            selectQuery += " FROM " + TableNameFields + " INNER JOIN " + nameTable +
                    " ON " + fieldsIdName1 + " = " + fieldsIdName2;

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    field_list.add(new SetOfTasksFieldData(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
        return field_list;
    }

    /**
     * Joins one map-task base table, named by tableName, with its language table for lang_prefix
     * and turns each row into a MapFieldsData; no transaction is opened here.
     */
    ArrayList<MapFieldsData> getSavedMapTasks(String tableName) {
        ArrayList<MapFieldsData> field_list = new ArrayList<>();
        String nameTable = tableName + resources.getString(R.string.lang_prefix);

        String fieldsIdName1 = tableName + "." + fieldsNameMapTasks[0];
        String fieldsIdName2 = nameTable + "." + fieldsNameMapTasksText[0];

        // Column order: 0 _id, 1 Txt, 2 ID_Listener, 3 ID_Visual, 4 Num_Steps, 5 Active_move, 6
        // Num_Pass_move, 7 Text_Button_1, 8 Text_Button_2, 9 Img_Name.
        String selectQuery = "Select " + fieldsIdName1 + ", " + fieldsNameMapTasksText[1] + ", " +
                fieldsNameMapTasks[1] + ", " +
                fieldsNameMapTasks[2] + ", " + fieldsNameMapTasks[3] + ", " +
                fieldsNameMapTasks[4] + ", " + fieldsNameMapTasks[5] +
                ", " + fieldsNameMapTasksText[2] +
                ", " + fieldsNameMapTasksText[3] +
                ", " + fieldsNameMapTasks[6] +
                " From " + tableName + " INNER JOIN " + nameTable +
                " ON " + fieldsIdName1 + " = " + fieldsIdName2;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                field_list.add(new MapFieldsData(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return field_list;
    }

    /**
     * True only if UserSetOfTasks lists tableName; default set tables are not in that registry and
     * give false even though they exist.
     */
    public boolean isUserSotTableExists(String tableName) {
        SQLiteDatabase db = getReadableDatabase();

        // Counts matching registry rows; any count above zero, including a duplicated name, counts
        // as present.
        Cursor cursor = db.rawQuery("SELECT Count(" + fieldsNameUserSetOfTasks[0] +
                ") FROM " + TableNameUserSetOfTasks + " WHERE " + fieldsNameUserSetOfTasks[0] +
                " = '" + tableName + "';", null);
        if (cursor.moveToFirst()) {
            int size = cursor.getInt(0);
            if (size != 0) {
                cursor.close();
                db.close();
                return true;
            }
        }

        cursor.close();
        db.close();
        return false;
    }
}
