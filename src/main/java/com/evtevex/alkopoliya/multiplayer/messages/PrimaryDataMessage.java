/*
 * Carries a PrimaryData object, readable through getData; accept passes this message and pos to
 * the visitor overload declared for this type.
 */
package com.evtevex.alkopoliya.multiplayer.messages;

import com.evtevex.alkopoliya.multiplayer.MessageVisitor;
import com.evtevex.alkopoliya.multiplayer.PrimaryData;

public class PrimaryDataMessage extends MyMessage<PrimaryData> {

  private static final long serialVersionUID = -4193211532731744774L;

  public PrimaryDataMessage(PrimaryData data) {
    super(data);
  }

  @Override
  public void accept(MessageVisitor visitor, int pos) {
    visitor.visit(this, pos);
  }
}
