/*
 * Wraps a single Byte command value in a serializable message; accept hands this message and pos
 * to the visitor overload for this type.
 */
package com.evtevex.alkopoliya.multiplayer.messages;

import com.evtevex.alkopoliya.multiplayer.MessageVisitor;

public class CommandMessage extends MyMessage<Byte> {

  private static final long serialVersionUID = -8745236880010859313L;

  public CommandMessage(Byte data) {
    super(data);
  }

  @Override
  public void accept(MessageVisitor visitor, int pos) {
    visitor.visit(this, pos);
  }
}
