/*
 * Reads and rewrites the Info.plist inside a macOS application bundle as an XML DOM. Every public
 * operation opens Contents/Info.plist through openInfoPlist, finds the wanted key elements with
 * findKeys, and reads the value element that follows each key. patchPlist removes the old
 * key/value pairs, appends new ones to the root's last dict and writes the file back, while
 * readPlist and resolveExecutablePath only read.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.errorResult
import java.io.File
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Parses/Patches Contents/Info.plist of an application bundle and returns properties
 * of the bundled application
 */
object PlistHelper {

  /**
   * These are the values patchPlist writes. version fills all three version keys, and
   * bundleIdentifier becomes a suffix of a fixed identifier.
   */
  data class PListUpdate(
    val bundleName: String,
    val bundleIdentifier: String,
    val version: String,
    val targetLocation: String,
    val iconFilePath: String,
  )

  data class PListParsed(
    val targetLocation: String,
    val iconFilePath: String,
  )

  /**
   * A new factory and builder are built on each access, so calls share no parser state.
   */
  private val docBuilder: DocumentBuilder
    get() {
      val docFactory = DocumentBuilderFactory.newInstance()
      docFactory.isNamespaceAware = true
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      return docFactory.newDocumentBuilder()
    }

  private fun getInfoPlistPath(bundlePath: File): File {
    return bundlePath / "Contents/Info.plist"
  }

  /**
   * Runs some checks, opens Info.plist file as Document (by path)
   */
  private fun openInfoPlist(bundlePath: File): Document {
    val plist = getInfoPlistPath(bundlePath)
    val errorMessagePrefix = "Failed to open original application Info.plist: $plist"
    val doc = try {
      docBuilder.parse(plist)
    } catch (t: Throwable) {
      // Any failure while reading or parsing, including a missing file, is reported through
      // errorResult with the path and the cause's message.
      errorResult("$errorMessagePrefix: ${t.message}", t)
    }

    val rootTagName = doc.documentElement.tagName
    if (rootTagName != "plist") {
      errorResult("Root element should be 'plist' but was $rootTagName")
    }
    return doc
  }

  private fun findKeys(doc: Document, keysToFind: Set<String>): Map<String, Element> {
    val result = mutableMapOf<String, Element>()
    // This returns dict elements at every depth below the root, not only its direct children.
    val dictElements = doc.documentElement.getElementsByTagName("dict")

    // Range over all <dict> elements to find <key> strings
    for (dictElementId in 0 until dictElements.length) {
      val element = dictElements.item(dictElementId) as? Element ?: continue
      // A key inside a nested dict is seen once from each enclosing dict. When a name matches more
      // than once, the later match replaces the earlier one, so the map keeps one element per
      // name.
      val keyElements = element.getElementsByTagName("key")
      for (keyElementId in 0 until keyElements.length) {
        val keyElement = keyElements.item(keyElementId) as? Element ?: continue
        val key = keyElement.textContent ?: continue
        if (keysToFind.contains(key)) {
          result[key] = keyElement
        }
      }
    }

    return result
  }

  /**
   * Updates Info.plist of the bundle located at [path] and writes it back in place.
   */
  fun patchPlist(path: File, parsed: PListUpdate) {
    val doc = openInfoPlist(path)
    val found = findKeys(doc, setOf(
      "CFBundleName",
      "CFBundleIdentifier",
      "CFBundleVersion",
      "CFBundleLongVersionString",
      "CFBundleShortVersionString",
      "CFBundleIconFile",
      "JetBrainsToolboxApp"
    ))
    // Remove existing entries that are written again below
    for (toRemove in found.values) {
      val parent = toRemove.parentNode
      // The value is found by searching onward from the key itself. A removed node has no
      // siblings, so the value must be removed before the key. Only one pair per key name is
      // removed.
      parent.removeChild(toRemove.nextSiblingElement("string"))
      parent.removeChild(toRemove)
    }

    // New pairs go into the last dict that is a direct child of the root. If there is none, an
    // empty dict is appended.
    val dictElement = doc.documentElement.lastChildElement("dict")
      ?: doc.documentElement.appendChild(doc.createElement("dict")) as Element

    // Each call appends a key element and then a string element at the end of the dict.
    fun appendInfo(name: String, value: String) {
      (dictElement.appendChild(doc.createElement("key")) as Element)
        .appendChild(doc.createTextNode(name))
      (dictElement.appendChild(doc.createElement("string")) as Element)
        .appendChild(doc.createTextNode(value))
    }

    appendInfo("CFBundleName", parsed.bundleName)
    // For example, a bundleIdentifier of 42 gives com.jetbrains.toolbox.linkapp.p42.
    appendInfo("CFBundleIdentifier", "com.jetbrains.toolbox.linkapp.p${parsed.bundleIdentifier}")
    appendInfo("CFBundleVersion", parsed.version)
    appendInfo("CFBundleLongVersionString", parsed.version)
    appendInfo("CFBundleShortVersionString", parsed.version)
    appendInfo("CFBundleIconFile", parsed.iconFilePath)
    // Here we also save installation location info
    appendInfo("JetBrainsToolboxApp", parsed.targetLocation)

    // Write plist by path
    doc.writeToFile(getInfoPlistPath(path))
  }

  /**
   * Reads Info.plist of the bundle located at [path] and returns the bundle location
   * together with its icon file, falling back to the default icon.
   */
  fun readPlist(path: File): PListParsed {
    // The default icon comes from StandardPaths.applicationDir and is kept unless the bundle names
    // a usable icon.
    var iconFilePath =
      (StandardPaths.applicationDir / "Contents/Resources/JB_256.icns").absolutePath

    val doc = openInfoPlist(path)
    val found = findKeys(doc, setOf(
      "CFBundleIconFile"
    ))
    for (key in found.keys) {
      if (key == "CFBundleIconFile") {
        val iconPath = found[key]!!.nextSiblingElement("string")?.textContent
        // The value is accepted only if it is a string ending in .icns.
        if (iconPath == null || !iconPath.endsWith(".icns")) {
          Logger.debug("CFBundleIconFile value was incorrect: $iconPath")
          continue
        }
        // The name is resolved under the bundle's Contents/Resources and must be an existing
        // regular file.
        val iconFullPath = path / "Contents/Resources/$iconPath"
        if (!iconFullPath.isFile) {
          Logger.debug("CFBundleIconFile value was incorrect: No file found $iconFullPath")
          continue
        }
        Logger.debug("Found icon file $iconFullPath")
        iconFilePath = iconFullPath.absolutePath
      }
    }
    // targetLocation is the absolute path of the bundle passed in, not a value read from the
    // plist.
    return PListParsed(path.absolutePath, iconFilePath)
  }

  /**
   * Returns the declared executable under Contents/MacOS. It returns null when the key is missing
   * or empty, or when the file is absent or not executable. A plist that cannot be opened is
   * handled by errorResult instead.
   */
  fun resolveExecutablePath(appDirectory: File): File? {
    val doc = openInfoPlist(appDirectory)
    val found = findKeys(doc, setOf(
      "CFBundleExecutable"
    ))

    val exec = found["CFBundleExecutable"]
    val executableName = exec?.nextSiblingElement("string")?.textContent
    if (executableName.isNullOrEmpty()) {
      return null
    }

    val file = appDirectory / "Contents/MacOS/$executableName"
    Logger.debug("Resolved bundle executable path ${file.absolutePath}")

    if (!file.exists()) {
      return null
    }

    if (!file.canExecute()) {
      return null
    }

    return file
  }

  // Walks from this element (itself included) over its following siblings
  private fun Element.nextSiblingElement(name: String): Element? {
    // The search starts at the element itself, so a key searched for "string" never matches
    // itself. Non-element nodes such as whitespace text are skipped.
    var elem: Node? = this
    while (elem != null) {
      if ((elem as? Element)?.tagName == name)
        return elem
      elem = elem.nextSibling
    }
    return null
  }

  private fun Element.lastChildElement(name: String): Element? {
    // Only direct children are scanned, from last to first, so the last matching child is
    // returned.
    for (i in childNodes.length - 1 downTo 0) {
      val element = childNodes.item(i) as? Element ?: continue
      if (element.tagName == name)
        return element
    }
    return null
  }

}
