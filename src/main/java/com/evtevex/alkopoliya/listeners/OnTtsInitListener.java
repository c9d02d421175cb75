/*
 * Callback interface with one method that receives whether an initialization finished
 * successfully.
 */
package com.evtevex.alkopoliya.listeners;

public interface OnTtsInitListener {
    void initFinished(boolean isSuccess);
}
