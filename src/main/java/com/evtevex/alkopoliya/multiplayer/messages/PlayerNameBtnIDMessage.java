/*
 * Carries one Integer payload; accept forwards this message and pos to the visitor overload
 * declared for this exact type.
 */
package com.evtevex.alkopoliya.multiplayer.messages;

import com.evtevex.alkopoliya.multiplayer.MessageVisitor;

public class PlayerNameBtnIDMessage extends MyMessage<Integer> {

  private static final long serialVersionUID = -5359896983593613607L;

  public PlayerNameBtnIDMessage(Integer data) {
    super(data);
  }

  @Override
  public void accept(MessageVisitor visitor, int pos) {
    visitor.visit(this, pos);
  }
}
