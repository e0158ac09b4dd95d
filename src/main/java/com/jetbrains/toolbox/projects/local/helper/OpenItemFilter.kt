/*
 * Predicate that keeps only open items not marked installed.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.datamodel.OpenItem

internal object OpenItemFilter : (OpenItem) -> Boolean {

  override fun invoke(p1: OpenItem): Boolean {
    return !p1.installed
  }
}
