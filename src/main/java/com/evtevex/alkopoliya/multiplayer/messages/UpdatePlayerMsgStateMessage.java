/*
 * Wraps a single Boolean flag; accept sends this message with pos to the matching visitor
 * overload, chosen at compile time.
 */
package com.evtevex.alkopoliya.multiplayer.messages;

import com.evtevex.alkopoliya.multiplayer.MessageVisitor;

public class UpdatePlayerMsgStateMessage extends MyMessage<Boolean> {

  private static final long serialVersionUID = 978463127278909871L;

  public UpdatePlayerMsgStateMessage(Boolean data) {
    super(data);
  }

  @Override
  public void accept(MessageVisitor visitor, int pos) {
    visitor.visit(this, pos);
  }
}
