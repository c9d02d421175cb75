package com.evtevex.alkopoliya.structs;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Класс позволяет установить максимально возможное кол-во игроков, находящихся своими индикаторами
 * в одном поле.
 * Предназначен для хранения позиций всех игроков находящихся в одном и том же поле на карте, предоставляет
 * возможность задавать позицию фишки игроков и контролировать последую.
 * Всего, в игре может быть задействовано только 25 квадратов (5*5 - максимально возможное число
 * игроков на одной клетке) Но появляется возможность просчитать конкретную позицию фишки относительно квадрата,
 * с кол-вом фишек в нем 2x2, 3x3, 4x4 и 5x5.
 * Расчитанные позиции хранятся отдельно в соответсвующих координатах по номеру квадрата
 */
public class Field {
    /**
     * There are 25 occupancy slots, matching the largest 5 by 5 grid. The smaller grids use only
     * the first 4, 9 or 16 of them.
     */
    private final int numberRects = 5 * 5;
    /**
     * rects2, rects3, rects4, rects5 - список всех возможных позиций
     * в квадрате 2x2, 3x3, 4x4, 5x5
     */
    private Rect rects2[];
    private Rect rects3[];
    private Rect rects4[];
    private Rect rects5[];

    /**
     * 2x2, 3x3, 4x4, 5x5
     */
    private final int numberRects2 = 2 * 2;
    private final int numberRects3 = 3 * 3;
    private final int numberRects4 = 4 * 4;
    private final int numberRects5 = 5 * 5;

    /**
     * статус квадрата в поле boolean массив:
     * TRUE - свободно
     * FALSE - занято
     */
    private boolean freeRects[];

    /**
     * @param width      - ширина поля
     * @param height     - высота поля
     * @param x          - экранные координаты поля в процентах относительно всего background-а по оси X
     * @param y          - экранные координаты поля в процентах относительно всего background-а по оси Y
     * @param wp         - ширина поля в процентах
     * @param hp         - высота поля в процентах
     */
    Field(int width, int height, double x, double y, double wp, double hp) {
        rects2 = new Rect[numberRects2];
        rects3 = new Rect[numberRects3];
        rects4 = new Rect[numberRects4];
        rects5 = new Rect[numberRects5];
        freeRects = new boolean[numberRects];
        // Every slot starts free, so the first player placed gets slot 0.
        for (int i = 0; i < numberRects; i++) freeRects[i] = true;  //изначально все прямоугольники свободны
        // All four layouts are computed in advance so that getRects only has to choose one as the
        // number of players changes.
        calculateRects(width, height, x, y, wp, hp, rects2, 2);  //высчитываем позиции фишек для квадрата 2 на 2
        calculateRects(width, height, x, y, wp, hp, rects3, 3);  //высчитываем позиции фишек для квадрата 3 на 3
        calculateRects(width, height, x, y, wp, hp, rects4, 4);  //высчитываем позиции фишек для квадрата 4 на 4
        calculateRects(width, height, x, y, wp, hp, rects5, 5);  //высчитываем позиции фишек для квадрата 5 на 5
    }

    /**
     * Shares its arrays with source rather than copying them, so occupancy changes on either
     * object show up in both.
     */
    Field(Field source) {
        freeRects = source.freeRects;
        rects2 = source.rects2;
        rects3 = source.rects3;
        rects4 = source.rects4;
        rects5 = source.rects5;
    }

    /**
     * Рассчитываем позиции фигурок игроков
     *
     * @param numberRectInSide - сколько квадратов в ряду
     */
    private void calculateRects(int width, int height, double x, double y, double wp, double hp, Rect[] rects, int numberRectInSide) {
        // Each cell is one n-th of the field size. With n = 3 and wp = 0.06, each cell is 0.02 of
        // the background width.
        double width2 = wp / numberRectInSide;        //ширина рамки
        double height2 = hp / numberRectInSide;        //высота рамки
        double xi = x;                                         //временная переменная, хранящая первоначальное значение x
        int c = 0;   //номер текущего квадрата
        for (int i = 0; i < numberRectInSide; i++) {
            // Only the first cell of the first row is computed from x and y. Every other cell is
            // derived from a neighbour, so edges meet without gaps.
            if (c == 0) rects[c] = new Rect(
                    (int) (width * xi),
                    (int) (height * y),
                    (int) (width * (xi + width2)),
                    (int) (height * (y + height2)));
            else {
                // Later rows start again at the field's left edge and move one cell height down
                // from the cell directly above, at index c - n.
                int firstX = (int) (width * xi);
                int stepY = (int) (height * height2);
                rects[c] = new Rect(firstX,
                        rects[c - numberRectInSide].top + stepY,
                        (int) (width * width2) + firstX,
                        rects[c - numberRectInSide].bottom + stepY);
            }
            c++;

            // The remaining n - 1 cells in the row continue from the right edge of the previous
            // cell.
            for (int r = 0; r < numberRectInSide - 1; r++) {
                rects[c] = new Rect(rects[c - 1].right,
                        rects[c - 1].top,
                        (int) (width * width2) + rects[c - 1].right,
                        rects[c - 1].bottom);
                c++;
            }
        }
    }

    /**
     * Получаем демо прямоугольник для задания
     *
     * @param dx - координаты верхней точки
     * @param dy -
     */
    public static Rect getDemoRect(int width, int height, double dx, double dy) {
        // Only the top left corner is meaningful here, because right and bottom are left at 0.
        return new Rect((int) (width * dx), (int) (height * dy), 0, 0);
    }

    /**
     * Меняет статус прямоугольника на [занято]
     */
    int getFreeRect() {
        // Returns the lowest free slot and marks it busy. The result is 0 if no slot is free.
        int c = 0;
        for (int i = 0; i < numberRects; i++) {
            if (freeRects[i]) {
                freeRects[i] = false;
                c = i;
                break;
            }
        }
        return c;
    }

    /**
     * Меняет статус прямоугольника на [свободно]
     */
    public boolean toFreeRect(int num) {
        freeRects[num] = true;
        //true, если кол-во занятых прямоугольников позволяет перейти на сетку меньшего размера
        int n = getNumBusyRect();
        // True when 4, 9 or 16 slots are busy, the exact counts at which the next smaller grid
        // becomes full and can be used.
        return n == 4 || n == 9 || n == 16;
    }

    public void toFreeAllRects() {
        for (int i = 0; i < numberRects; i++) {
            freeRects[i] = true;
        }
    }

    /**
     * Меняет статус прямоугольника на [занято]
     */
    void toTakePosition(int num) {
        freeRects[num] = false;
    }

    /**
     * Считает все прямоугольники, у которых статус [занято]
     */
    private int getNumBusyRect() {
        int numBusyRect = 0;
        for (boolean freeRect : freeRects)
            if (!freeRect) numBusyRect++;

        return numBusyRect;
    }

    /**
     * Picks the smallest grid that holds the busy count: up to 4 gives 2x2, up to 9 gives 3x3, up
     * to 16 gives 4x4, and otherwise 5x5.
     */
    public Rect[] getRects() {
        Rect[] rects;
        int n = getNumBusyRect();
        if (n <= 4) rects = rects2;
        else if (n <= 9) rects = rects3;
        else if (n <= 16) rects = rects4;
        else rects = rects5;
        return rects;
    }

    /**
     * Requires a non-empty list whose last element is the player to move. It moves that player
     * into the lowest free slots until its slot index equals busy count - 1.
     */
    public void packPlayers(ArrayList<Player> players) {
        int newFreeRect = getNumBusyRect() - 1;
        if (players.get(players.size() - 1).getIndexRect() == newFreeRect) return;
        for (int i = 0; i < players.size(); i++) {
            if (freeRects[i]) {
                int curBusyRect = players.get(players.size() - 1).getIndexRect();
                players.get(players.size() - 1).setIndexRect(i);
                // The moved player is reinserted at index i, so list order keeps following slot
                // order.
                players.add(i, players.remove(players.size() - 1));
                // The slot being left is freed and the new slot taken, which leaves the busy count
                // unchanged.
                freeRects[curBusyRect] = true;
                freeRects[i] = false;
                if (players.get(players.size() - 1).getIndexRect() == newFreeRect) return;
            }
        }
    }
}
