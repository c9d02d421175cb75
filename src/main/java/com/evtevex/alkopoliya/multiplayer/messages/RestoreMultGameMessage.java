/*
 * Carries a GameInstanceMult as payload; serializing the message serializes that object too, and
 * accept hands the message with pos to the visitor.
 */
package com.evtevex.alkopoliya.multiplayer.messages;

import com.evtevex.alkopoliya.multiplayer.GameInstanceMult;
import com.evtevex.alkopoliya.multiplayer.MessageVisitor;

public class RestoreMultGameMessage extends MyMessage<GameInstanceMult> {

  private static final long serialVersionUID = 2456135923168952005L;


  public RestoreMultGameMessage(GameInstanceMult data) {
    super(data);
  }

  @Override
  public void accept(MessageVisitor visitor, int pos) {
    visitor.visit(this, pos);
  }
}
