/*
 * Carries one Boolean payload; accept dispatches this message and pos to the visitor overload
 * declared for this type.
 */
package com.evtevex.alkopoliya.multiplayer.messages;

import com.evtevex.alkopoliya.multiplayer.MessageVisitor;

public class TestMessage extends MyMessage<Boolean> {

  private static final long serialVersionUID = -8745236880010859313L;

  public TestMessage(Boolean data) {
    super(data);
  }

  @Override
  public void accept(MessageVisitor visitor, int pos) {
    visitor.visit(this, pos);
  }
}
