/*
 * Carries one Integer payload; accept dispatches to the visitor overload chosen by this class's
 * static type, together with pos.
 */
package com.evtevex.alkopoliya.multiplayer.messages;

import com.evtevex.alkopoliya.multiplayer.MessageVisitor;

public class KubikRezMessage extends MyMessage<Integer> {

  private static final long serialVersionUID = 978463127278909871L;

  public KubikRezMessage(Integer data) {
    super(data);
  }

  @Override
  public void accept(MessageVisitor visitor, int pos) {
    visitor.visit(this, pos);
  }
}
