/*
 * Provides a validity check and JSON encoding for application packages.
 */
package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.feed.ApplicationPackage
import com.jetbrains.toolbox.feed.ApplicationPackageType
import kotlinx.serialization.json.JsonElement

/**
 * Only a package whose type is Unknown is rejected.
 */
public fun ApplicationPackage.isValid(): Boolean =
    type != ApplicationPackageType.Unknown

/**
 * Encodes with the parser from SelfSettings and the generated ApplicationPackage serializer.
 */
public fun ApplicationPackage.toJson(): JsonElement =
    SelfSettings.parser.encodeToJsonElement(ApplicationPackage.serializer(), this)
