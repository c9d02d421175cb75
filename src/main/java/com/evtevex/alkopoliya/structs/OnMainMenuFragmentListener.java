/*
 * Callbacks a host implements for main-menu events: seek-bar touch state, opening the task-set
 * editor, starting the game, starting the players activity with a request code, hiding the pager,
 * selecting a tab, and supplying the analytics instance.
 */
package com.evtevex.alkopoliya.structs;

import com.google.firebase.analytics.FirebaseAnalytics;

public interface OnMainMenuFragmentListener 
{
    public void onRandSeekBarsTouch(boolean touch);
    public void onOpenSetOfTasksEditor();
    public void onStartGame();
    public void onStartPlayersActivity(int reqCode);
    public void onHideViewPager(boolean hide);
    public void onSelectTab(int position);
    public FirebaseAnalytics getAnalyticsInstance();
}
