/*
 * Builds an autoreleased Objective-C NSString from a Java string by invoking selectors on the
 * NSString class. The empty string goes through the class's string selector. Any other text is
 * encoded as UTF-16LE bytes, then sent through alloc, initWithBytes:length:encoding: and
 * autorelease. Class and selector lookups happen once, during static initialization.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public class NSString {
  private static final ID nsStringCls = Foundation.getClass("NSString");

  private static final Pointer stringSel = Foundation.createSelector("string");//NON-NLS
  private static final Pointer allocSel = Foundation.createSelector("alloc");//NON-NLS
  private static final Pointer autoreleaseSel = Foundation.createSelector("autorelease");//NON-NLS

  private static final Pointer initWithBytesLengthEncodingSel = Foundation.createSelector("initWithBytes:length:encoding:");//NON-NLS
  // kCFStringEncodingUTF16LE
  private static final long nsEncodingUTF16LE = Foundation.convertCFEncodingToNS(0x14000100);

  @NotNull
  public static ID create(@NotNull String text) {
    // Empty input skips the byte path altogether and returns the class's plain string result.
    if (text.isEmpty()) {
      return Foundation.invoke(nsStringCls, stringSel);
    }
    byte[] data = text.getBytes(StandardCharsets.UTF_16LE);


    ID idResult = Foundation.invoke(nsStringCls, allocSel);
    idResult = Foundation.invoke(
      idResult,
      initWithBytesLengthEncodingSel,
      (Object)data,
      Integer.valueOf(data.length),
      (Object)nsEncodingUTF16LE);
    // Under Cocoa ownership rules the caller does not own the autoreleased result.
    return Foundation.invoke(idResult, autoreleaseSel);
  }
}
