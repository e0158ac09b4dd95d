/*
 * JNA struct passed by value, holding two wide strings; FieldOrder fixes target before description
 * in native memory.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Structure;
import com.sun.jna.WString;

@Structure.FieldOrder({"target", "description"})
public class LnkInfo extends Structure implements Structure.ByValue {
  public WString target;
  public WString description;

  public LnkInfo() {
    this.read();
  }
}
