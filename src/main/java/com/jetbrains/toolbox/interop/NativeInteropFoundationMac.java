/*
 * JNA mapping of Objective-C runtime and CoreFoundation C functions: class lookup, varargs message
 * sending, selector registration and encoding conversion.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

@SuppressWarnings("SpellCheckingInspection")
public interface NativeInteropFoundationMac extends Library {
    ID objc_getClass(String className);

    ID objc_msgSend(ID receiver, Pointer selector, Object... args);

    Pointer sel_registerName(String selectorName);

    long CFStringConvertEncodingToNSStringEncoding(long cfEncoding);
}
