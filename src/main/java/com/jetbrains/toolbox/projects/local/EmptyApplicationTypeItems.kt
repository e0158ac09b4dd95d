/*
 * Maps any application type to a new, empty mutable string list, ignoring its argument.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.feed.ApplicationType

import java.util.ArrayList

private object EmptyApplicationTypeItems : (ApplicationType) -> MutableList<String> {
  override fun invoke(it: ApplicationType): MutableList<String> = ArrayList<String>()
}
