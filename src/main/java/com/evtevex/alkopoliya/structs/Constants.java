package com.evtevex.alkopoliya.structs;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * Класс содержит значение по умолчанию параметров и настроек приложения
 */
public class Constants {
  // Пакет приложения, что бы избежать разночтений
  public static final String DefPack = "com.evtevex.alkopoliya";
  // Имена таблиц
  public static final String DEF_SOT_TABLE_NAME = "Def_SOT_Primary"; //таблица основных заданий
  public static final String DEF_SOT_ALL_TABLE_NAME =
      "Def_SOT_All"; //таблица основных и дополнительных (сезонных) заданий
  public static final String PlayersNames = "PlayersNames";
  public static final String DRAWABLE = "drawable";
  /**
   * Map request codes 1 to 5 are distinct and must stay so, because each one selects a map type.
   */
  public static final int NewYearAlcoReqCode = 4; //целочисленный код для карты Новый год
  public static final int SmallAlcoReqCode = 1; //целочисленный код для маленькой карты
  public static final int BigAlcoReqCode = 3; //целочисленный код для большой карты
  public static final int AvgAlcoReqCode = 2; //целочисленный код для средней карты
  public static final int RandAlcoReqCode = 5; //целочисленный код для рандомной карты

  /**
   * The map sizes do not match the field counts below: the small map is 33 here but 40 in
   * GameMapNumFieldsSmall.
   */
  public static final int SmallMapSize = 33; //размер маленькой карты
  public static final int BigMapSize = 106; //размер большой карты
  public static final int AvgMapSize = 68; //размер средней карты
  /**
   * The limit of 24 fits within the 25 cells of the 5 by 5 grid in Field, so every player on one
   * square gets a cell.
   */
  public static final int MaxNumberOfPlayers = 24; //максимально возможное число игроков в игре
  //Параметры рандомной карты относительно фона
  public static final PointF RandMapCoord_TopLeft =
      new PointF(0.027464f, 0.048248f); //координаты левого верхнего угла карты в процентах от фона
  /**
   * Both left corners share the x value 0.027464, and both bottom corners share the y value
   * 0.824444.
   */
  public static final PointF RandMapCoord_BottomLeft =
      new PointF(0.027464f, 0.824444f); //координаты левого нижнего угла карты в процентах от фона
  public static final PointF RandMapCoord_BottomRight =
      new PointF(0.914003f, 0.824444f); //координаты правого нижнего угла карты в процентах от фона
  /**
   * The size is bottom right minus top left: 0.914003 - 0.027464 = 0.886539 and 0.824444 -
   * 0.048248 = 0.776196. Keep the size in step if a corner moves.
   */
  public static final PointF RandMapCoord_Size =
      new PointF(0.886539f, 0.776196f); //размеры карты в процентах от фона
  //Параметры обычной карты относительно фона
  public static final int GameMapNumFieldsSmall =
      40; //кол-во полей на маленькой карте
  public static final int GameMapNumFieldsMedium =
      75; //кол-во полей на средней карте
  //Разрешение фона
  public static final Point GameMapResolutionSmall = new Point(780, 540); //для
  // 40 полей
  public static final Point GameMapResolutionMedium = new Point(922, 638); //для 75 полей
  /**
   * All resolutions are close to a width to height ratio of 1.44, for example 1380 / 955 ≈ 1.445.
   */
  public static final Point GameMapResolutionLarge = new Point(1380, 955); //для 106 полей
  public static final Point GameMapResolutionDefault =
      new Point(1092, 756);
  /**
   * There are 24 suffixes, one per player up to MaxNumberOfPlayers. Keep the count equal when
   * either value changes.
   */
  static final String[] COLORS_LIST = {
      "_blue", "_cyan", "_orange", "_red", "_yellow", "_violet", "_green", "_blue_light", "_def",
      "_blue_cyan", "_blue_orange", "_blue_red", "_blue_green", "_blue_def", "_cyan_yellow",
      "_cyan_red", "_cyan_violet", "_cyan_def", "_orange_green", "_red_yellow", "_red_green",
      "_red_blue_light", "_violet_green", "_violet_def"
  };
  /**
   * Кубик Константы
   */
  public static final float KUBIK_SHAKE_SENSITIVITY_STEP = 0.25f;
  /**
   * The sensitivity runs from 1.5 to 7.0 in steps of 0.25, giving (7.0 - 1.5) / 0.25 = 22 steps
   * and 23 values.
   */
  public static final float KUBIK_SHAKE_SENSITIVITY_MIN_VAL = 1.5f;
  public static final float KUBIK_SHAKE_SENSITIVITY_MAX_VAL = 7.0f;
  /**
   * Language constants
   */
  public static final int LanguageNon = -1;  //Language none
  /**
   * Languages are numbered from 0 without gaps, and -1 means no language is chosen.
   */
  public static final int LanguageDe = 0;  //Language de
  public static final int LanguageEn = 1;  //Language en
  public static final int LanguageBe = 2;  //Language be
  public static final int LanguageRu = 3;  //Language ru
  public static final int LanguageUk = 4;  //Language uk
  public static final int FirstIDofLastAddedTasks = 291;
  public static final String TAG = "myLogs";
  public static final String TAG_DB = "Database";  //для логов при установке связи с БД
  public static final String TAG_WIFI = "WIfiMultService";  //для логов
  public static final String TAG_MULT = "Multiplayer";
  /**
   * Константы загрузки игры
   */
  public static final int GenDataPercPart = 20;  //Процент добавляемый после установленных данных
  /**
   * GenDataPercPart plus GenBitmapPercPart gives 20 + 80 = 100, a full progress bar.
   */
  public static final int GenBitmapPercPart = 80;  //Процент добавляемый после генерации картинки
  /**
   * The loading handler codes 1 to 4 must differ from one another. They may repeat numbers used in
   * other groups.
   */
  public static final int GAME_MESSAGE_DATA_GEN_SUCCESS = 1;
  public static final int GAME_MESSAGE_BITMAP_GEN_SUCCESS = 2;
  public static final int GAME_MESSAGE_UPDATE_LOADING_PROGRESS_BAR = 3;
  public static final int GAME_MESSAGE_DICE_ANIMATION_FINISHED = 4;
  /**
   * Константа кода для вызава интента проверки аудиоданных
   */
  public static final int TTS_DATA_CHECK_CODE = 1111;
  public static final String ANALYTICS_KEY_CON_DEVICES_COUNT = "Connected_device_count";
  public static final String ANALYTICS_KEY_DYNAMIC_CAMERA = "Dynamic_camera";
  public static final String ANALYTICS_KEY_KUBIK_ANIMATION = "Kubik_animation";
  public static final String ANALYTICS_KEY_KUBIK_SOUND = "Kubik_sound";
  public static final String ANALYTICS_KEY_SHAKE_KUBIK = "Shake_kubik";
  public static final String ANALYTICS_KEY_SHAKE_KUBIK_SENSITIVITY = "Shake_kubik_sensitivity";
  public static final String ANALYTICS_KEY_MAP_SIZE = "Map_size";
  public static final String ANALYTICS_KEY_PLAYERS_COUNT = "Players_count";
  public static final String ANALYTICS_KEY_ALCO_PERC = "Alco_percent";
  public static final String ANALYTICS_KEY_AUTOSPEAK = "Auto_speak";
  public static final String ANALYTICS_KEY_SAVING_NAMES = "Saving_names";
  public static final String ANALYTICS_KEY_HD_GRAPHIC = "HD_graphic";
  public static final String ANALYTICS_KEY_MEMES_ANIMATION = "Memes_animation";
  public static final String ANALYTICS_KEY_LANGUAGE = "Language";
  public static final String ANALYTICS_KEY_PLAYER_HINTS = "Player_hints";
  public static final String ANALYTICS_KEY_IS_NEW_SOT = "Is_new_SOT";
  public static final String ANALYTICS_KEY_SET_OF_TASKS = "Set_of_tasks";
  public static final String ANALYTICS_KEY_MULTIPLAYER = "Multiplayer";
  public static final String ANALYTICS_KEY_MULT_ROLE = "Multiplayer_role";
  public static final String ANALYTICS_KEY_DYNAMIC_CHANGE_TASKS = "Dynamic_change_tasks";
  public static final String ANALYTICS_VAL_MAP_TYPE_SMALL = "Small";
  public static final String ANALYTICS_VAL_MAP_TYPE_BIG = "Big";
  public static final String ANALYTICS_VAL_MAP_TYPE_AVG = "Avg";
  public static final String ANALYTICS_VAL_MAP_TYPE_NEW_YEAR = "New_year";
  public static final String ANALYTICS_VAL_MAP_TYPE_RAND = "Random";
  public static final String ANALYTICS_VAL_MULT_ROLE_NONE = "None";
  public static final String ANALYTICS_VAL_MULT_ROLE_CLIENT = "Client";
  public static final String ANALYTICS_VAL_MULT_ROLE_SERVER = "Server";
  public static final String ANALYTICS_VAL_USERS_SOT = "Custom";
  public static final String ANALYTICS_EVENT_START_APP = "custom_Start_app";
  public static final String ANALYTICS_EVENT_FINISH_GAME = "custom_Finish_game";
  public static final String ANALYTICS_EVENT_OPEN_SOT_MENU = "custom_Open_SOT_menu";
  public static final String ANALYTICS_EVENT_START_GAME_RAND = "custom_Start_game_rand";
  public static final String ANALYTICS_EVENT_CONNECTION_LOST = "custom_Connection_lost";
  public static final String ANALYTICS_EVENT_START_GAME = "custom_Start_game";
  public static final String ANALYTICS_EVENT_START_GAME_MULT = "custom_Start_game_mult";
  public static final String ANALYTICS_EVENT_DEVICE_CONNECTED = "custom_Device_connected";
  /**
   * Мультиплеер
   */
  public static final int MESSAGE_STATE_CHANGE = 1;
  public static final int MESSAGE_READ = 2;
  public static final int MESSAGE_DEVICE_DISCOVERED =
      3;  //говорит о том, что найдено хотя бы одно устройство и можно вывести окно с устройствами
  public static final int MESSAGE_TOAST = 4;
  public static final int MESSAGE_EOFException = 5;
  public static final int MESSAGE_STOP_SERVER = 6;
  public static final int MESSAGE_DEVICE_CONNECTED = 7;
  /**
   * The device role values are 0, 1 and 2, where 0 means the device is not in a multiplayer game.
   */
  public static final int MULT_DEVICE_ROLE_NONE = 0;  //устройство не участвует в игре
  public static final int MULT_DEVICE_ROLE_SERVER = 1;  //устройство действовует как сервер
  public static final int MULT_DEVICE_ROLE_CLIENT = 2;  //устройство действовует как клиент
  public static final int GAME_MULT_MESSAGE_END_GAME = 1001;
  public static final int GAME_MULT_MESSAGE_GET_PRIMARY_DATA = 1002;
  public static final int GAME_MULT_MESSAGE_PRIMARY_DATA_IS_SET = 1003;
  public static final int GAME_MULT_MESSAGE_GET_FIELDS_DATA = 1004;
  public static final int GAME_MULT_MESSAGE_FIELDS_DATA_IS_SET = 1005;
  /**
   * The number 1006 is not assigned among the game codes.
   */
  public static final int GAME_MULT_MESSAGE_CLICK_FIELD_BTN = 1007;
  public static final int GAME_MULT_MESSAGE_CLICK_KUBIK_BTN = 1008;
  public static final int GAME_MULT_MESSAGE_GAME_PAUSED = 1009;
  public static final int GAME_MULT_MESSAGE_GAME_RESUMED = 1010;
  public static final int GAME_MULT_MESSAGE_ADD_PLAYER = 1011;
  public static final int GAME_MULT_MESSAGE_CLICK_PLAYER_NAME_BTN = 1012;
  public static final int GAME_MULT_MESSAGE_CLOSE_CUR_PLAYER_MSG = 1013;
  public static final int GAME_MULT_MESSAGE_CONNECTION_LOST = 1014;
  public static final int GAME_MULT_MESSAGE_GET_GAME_INSTANCE =
      1015;  //сообщение о том, что основной клиент запросил текущее состояние игры
  public static final int GAME_MULT_MESSAGE_SET_GAME_INSTANCE =
      1016;  //сообщение о том, что игровая сессия получена и теперь её можно установить
  public static final int GAME_MULT_MESSAGE_GAME_INSTANCE_RESTORED =
      1017;  //сообщение о том, что удалось восстановить игровую сессию
  public static final int GAME_MULT_MESSAGE_GET_FULL_GAME_INSTANCE =
      1018;  //сообщение о запросе полной игровой сессии (со списком заданий, счетчиком блоков и т.д.)
  public static final int GAME_MULT_MESSAGE_CHANGE_FIELD_DATA =
      1019;  //сообщение от клиента, а намерение изменить данные поля
  public static final int GAME_MULT_MESSAGE_UPDATE_PLAYER_MSG_STATE = 1020;
  public static final String ReportEmail[] = {"feedback@mail.example"};
}
