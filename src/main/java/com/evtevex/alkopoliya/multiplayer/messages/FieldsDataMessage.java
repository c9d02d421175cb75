/*
 * Carries an array of MapFieldsData as one message; accept passes this object and the pos argument
 * to the visitor overload declared for this type.
 */
package com.evtevex.alkopoliya.multiplayer.messages;

import com.evtevex.alkopoliya.multiplayer.MessageVisitor;
import com.evtevex.alkopoliya.structs.MapFieldsData;

public class FieldsDataMessage extends MyMessage<MapFieldsData[]> {

  private static final long serialVersionUID = 5059122377469178411L;

  public FieldsDataMessage(MapFieldsData[] data) {
    super(data);
  }

  @Override
  public void accept(MessageVisitor visitor, int pos) {
    visitor.visit(this, pos);
  }
}
