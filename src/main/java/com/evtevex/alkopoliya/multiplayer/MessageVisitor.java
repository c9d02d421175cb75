/*
 * Declares a visitor with one visit overload for each multiplayer message type, so a handler can
 * respond to each kind of message in its own method instead of checking types. Every overload also
 * takes the integer connection id that comes with the message, so the handler can tell which
 * remote connection sent it. Java chooses the overload at compile time from the message's static
 * type, so the call has to be made with the concrete message class for the matching method to run.
 */
package com.evtevex.alkopoliya.multiplayer;

import com.evtevex.alkopoliya.multiplayer.messages.CommandMessage;
import com.evtevex.alkopoliya.multiplayer.messages.FieldsDataMessage;
import com.evtevex.alkopoliya.multiplayer.messages.KubikRezMessage;
import com.evtevex.alkopoliya.multiplayer.messages.NewFieldDataMessage;
import com.evtevex.alkopoliya.multiplayer.messages.PlayerNameBtnIDMessage;
import com.evtevex.alkopoliya.multiplayer.messages.PlayerNameMessage;
import com.evtevex.alkopoliya.multiplayer.messages.PrimaryDataMessage;
import com.evtevex.alkopoliya.multiplayer.messages.RestoreMultGameMessage;
import com.evtevex.alkopoliya.multiplayer.messages.TestMessage;
import com.evtevex.alkopoliya.multiplayer.messages.UpdatePlayerMsgStateMessage;

public interface MessageVisitor {
    /**
     * Adding a message type means adding an overload here, and every implementation must then
     * handle it.
     */
    void visit(UpdatePlayerMsgStateMessage message, int remoteConnectionId);
    void visit(PrimaryDataMessage message, int remoteConnectionId);
    void visit(FieldsDataMessage message, int remoteConnectionId);
    void visit(CommandMessage message, int remoteConnectionId);
    void visit(PlayerNameBtnIDMessage message, int remoteConnectionId);
    void visit(NewFieldDataMessage message, int remoteConnectionId);
    void visit(KubikRezMessage message, int remoteConnectionId);
    void visit(TestMessage message, int remoteConnectionId);
    void visit(PlayerNameMessage message, int remoteConnectionId);
    void visit(RestoreMultGameMessage message, int remoteConnectionId);
}
