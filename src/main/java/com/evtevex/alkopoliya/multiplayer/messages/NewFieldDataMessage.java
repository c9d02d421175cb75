/*
 * Wraps a single NewMapFieldsData payload; accept calls visit(this, pos), so Java picks the
 * visitor overload taking this class at compile time.
 */
package com.evtevex.alkopoliya.multiplayer.messages;

import com.evtevex.alkopoliya.multiplayer.MessageVisitor;
import com.evtevex.alkopoliya.structs.NewMapFieldsData;

public class NewFieldDataMessage extends MyMessage<NewMapFieldsData> {

  /**
   * Deserialization needs this value to match the sender's class; changing it makes earlier
   * written instances unreadable.
   */
  private static final long serialVersionUID = 5059122377469178411L;

  public NewFieldDataMessage(NewMapFieldsData data) {
    super(data);
  }

  @Override
  public void accept(MessageVisitor visitor, int pos) {
    visitor.visit(this, pos);
  }
}
