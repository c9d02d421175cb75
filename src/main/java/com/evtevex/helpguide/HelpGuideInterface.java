package com.evtevex.helpguide;

import java.util.ArrayList;

/**
 * Интерфейс для взаимодействия фрагмента с внешним миром
 */
public interface HelpGuideInterface {
    /**
     * Закрываем фрагмент
     */
    public void closeFragment();

    /**
     * Получение данных для создания фрагмента HelpView
     */
    public ArrayList<HelpViewData> getData();
}
