/*
 * Declares a CharSequence subtype that adds no members of its own, so it works only as a marker
 * type.
 */
package com.intellij.util.text;

public interface CharSequenceBackedByArray extends CharSequence {
}
