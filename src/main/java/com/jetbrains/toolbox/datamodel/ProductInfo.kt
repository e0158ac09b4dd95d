/*
 * Carries serializable product metadata; the BuildNumber and IntelliJProductCode fields must
 * themselves be serializable, and the optional SVG icon path defaults to null.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.IntelliJProductCode
import kotlinx.serialization.Serializable

@Serializable
class ProductInfo(
    val name: String,
    val version: String,
    val buildNumber: BuildNumber,
    val productCode: IntelliJProductCode,
    val svgIconPath: String? = null
)
