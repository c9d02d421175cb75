/*
 * Holds one remote client's progress through game loading and a queue of field-data messages that
 * are handed out one at a time in the order they were stored. The queue is replaced as a whole and
 * drained from the front.
 */
package com.evtevex.alkopoliya.multiplayer;

import android.util.Log;

import com.evtevex.alkopoliya.multiplayer.messages.FieldsDataMessage;

import java.util.ArrayList;

class Client {

    public enum State_Loading {
        None,
        Started_Activity,
        Loading_PD,
        Loaded_PD,
        Loading_FD,
        Drawing,
        Restoring,
        Successful
    }
    /**
     * Loading step this client has reached, starting at None.
     */
    State_Loading stateLoading = State_Loading.None;

    private ArrayList<FieldsDataMessage> fieldsDataMsgs = new ArrayList<>();

    void setFieldsDataMsgs(ArrayList<FieldsDataMessage> fieldsDataMsgs) {
        // Copies the given list, so later changes to the caller's list do not affect the queue.
        this.fieldsDataMsgs = new ArrayList<>(fieldsDataMsgs);
    }

    FieldsDataMessage getFieldsDataMessage() {
        FieldsDataMessage fdm = null;
        try {
            // Removes the head, giving first-in, first-out order; on an empty queue the method
            // logs and returns null.
            fdm = fieldsDataMsgs.remove(0);
        } catch (IndexOutOfBoundsException e) {
            Log.w("Multiplayer", "Client.fieldsDataMsgs is Empty!");
        }
        return fdm;
    }
}
