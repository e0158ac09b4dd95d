/*
 * Reads an installed IDE's product-info.json and icon and matches them to the feed. Both readers
 * return null on any failure. findTool picks the feed tool by product code, and
 * versionFromProductInfo builds the installed version, preferring feed data and the local icon.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.datamodel.ProductInfo
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.model.TVersion
import java.util.Base64
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * The product-info.json at [path]; null when it is missing or unreadable.
 */
fun readProductInfo(fileSystem: FileSystem, path: Path): ProductInfo? = try {
    // A missing file gives null without logging. Any read or parse error is caught below and
    // logged at debug level.
    if (!fileSystem.exists(path)) null
    else fileSystem.read(path) { jsonx.decodeFromString(ProductInfo.serializer(), readUtf8()) }
} catch (t: Throwable) {
    // Throwable is caught, so errors as well as exceptions end in null.
    Logger.debug("Failed to read $path: ${t.message}")
    null
}

/**
 * The product's SVG icon, which product-info.json names relative to its own folder, as a data URL.
 */
fun readProductIcon(fileSystem: FileSystem, productInfo: ProductInfo, productInfoPath: Path): String? {
    val iconPath = productInfoPath.parent?.resolve(productInfo.svgIconPath ?: return null) ?: return null
    return try {
        "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(fileSystem.read(iconPath) { readByteArray() })
    } catch (t: Throwable) {
        Logger.debug("Failed to read icon $iconPath: ${t.message}")
        null
    }
}

/**
 * The feed's tool with the product code of the installed product.
 */
fun FeedProvider.findTool(productInfo: ProductInfo): Tool? =
    feed.value.tools.firstOrNull { it.intelliJPlatformData?.productCode == productInfo.productCode }

@JvmName("findToolIn")
fun findTool(feedProvider: FeedProvider, productInfo: ProductInfo): Tool? = feedProvider.findTool(productInfo)

/**
 * The installed version: the feed's version that lists the installed build, else the version
 * product-info.json names; the product's own icon wins over the feed's.
 */
fun versionFromProductInfo(productInfo: ProductInfo, tool: Tool, iconUrl: String?): TVersion {
    // Matches by exact build number. The first version that lists the build wins.
    val feedVersion = tool.toolVersions.firstOrNull { version -> version.builds.any { it.number == productInfo.buildNumber } }
    // Without a feed match, order is 0, quality has order 0 and majorVersion is null. whatsNew is
    // always null here.
    return TVersion(
        name = feedVersion?.name ?: productInfo.version,
        order = feedVersion?.order ?: 0,
        quality = feedVersion?.quality ?: ApplicationQuality(order = 0),
        majorVersion = feedVersion?.majorVersion,
        icon = iconUrl?.let { DataUrl(it) } ?: feedVersion?.icon,
        whatsNew = null
    )
}
