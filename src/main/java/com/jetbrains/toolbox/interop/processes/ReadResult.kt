/*
 * Whether a read brought any new bytes.
 */
package com.jetbrains.toolbox.interop.processes

enum class ReadResult { NOT_AVAILABLE, NEW_DATA_ARRIVED }
