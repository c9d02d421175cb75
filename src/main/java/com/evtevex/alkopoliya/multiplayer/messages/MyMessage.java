/*
 * Base for visitor-dispatched messages: holds one typed payload set at construction, and each
 * subclass implements accept to route itself.
 */
package com.evtevex.alkopoliya.multiplayer.messages;

import com.evtevex.alkopoliya.multiplayer.MessageVisitor;

import java.io.Serializable;

public abstract class MyMessage<T> implements Serializable {

  private static final long serialVersionUID = -8485326505971129435L;

  /**
   * Written along with the message, so its runtime value must be Serializable or writing throws
   * NotSerializableException.
   */
  protected T data;

  public MyMessage(T d) {
    data = d;
  }

  public T getData() {
    return data;
  }

  public abstract void accept(MessageVisitor visitor, int pos);
}
