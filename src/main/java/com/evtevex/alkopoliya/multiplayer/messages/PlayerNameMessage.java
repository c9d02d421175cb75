/*
 * Sends a player name String as its payload; accept routes it with pos to the visitor overload for
 * this type.
 */
package com.evtevex.alkopoliya.multiplayer.messages;

import com.evtevex.alkopoliya.multiplayer.MessageVisitor;

public class PlayerNameMessage extends MyMessage<String> {

  private static final long serialVersionUID = 4232526311546866236L;

  public PlayerNameMessage(String name) {
    super(name);
  }

  @Override
  public void accept(MessageVisitor visitor, int pos) {
    visitor.visit(this, pos);
  }
}
