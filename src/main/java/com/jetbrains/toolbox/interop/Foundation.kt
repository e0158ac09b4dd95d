/*
 * Static helpers over the Objective-C runtime: look up classes and selectors, then send messages
 * through objc_msgSend.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Objective-C runtime calls through Foundation.framework (macOS only); the library is loaded on
 * first use.
 */
object Foundation {
  /**
   * Nothing touches the native library until one of the helpers below is first called.
   */
  private val foundation: NativeInteropFoundationMac by lazy {
    Native.load("Foundation", NativeInteropFoundationMac::class.java)
  }

  @JvmStatic
  fun getClass(className: String): ID = foundation.objc_getClass(className)

  @JvmStatic
  fun createSelector(selectorName: String): Pointer = foundation.sel_registerName(selectorName)

  @JvmStatic
  fun convertCFEncodingToNS(cfEncoding: Long): Long = foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding)

  @JvmStatic
  fun invoke(receiver: ID, selector: Pointer, vararg args: Any?): ID = foundation.objc_msgSend(receiver, selector, *args)

  /**
   * Registers the selector on every call. sel_registerName returns the same selector for the same
   * name, so passing the name each time gives a consistent selector.
   */
  @JvmStatic
  fun invoke(receiver: ID, selectorName: String, vararg args: Any?): ID = invoke(receiver, createSelector(selectorName), *args)

  @JvmStatic
  fun nsString(text: String): ID = NSString.create(text)
}
