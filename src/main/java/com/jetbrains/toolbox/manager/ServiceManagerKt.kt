/*
 * Adds a space shortcut that throws unless exactly one SpaceServiceGenerator is registered.
 */
@file:JvmName("ServiceManagerKt")

package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.datamodel.SpaceServiceGenerator

val ServiceManager.space: SpaceServiceGenerator
    get() = serviceGenerators.filterIsInstance<SpaceServiceGenerator>().single()
