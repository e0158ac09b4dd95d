/*
 * Reads an IntelliJ recent-projects XML file and turns each listed project path into a
 * LocalProject. getProjectList parses the file into a map from raw path to that project's optional
 * meta-info option nodes, and detectProjectsFromFile runs detectProject on every entry, dropping
 * any that fail or return null. detectProject expands path macros, skips missing or empty
 * projects, and derives the last-modified time, name and icons from the project's .idea directory.
 * Icons are read as base64 data URLs and registered with the IconManager, which returns their ids.
 */
package com.jetbrains.toolbox.projects.local.helper

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.datamodel.project.IconManager
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.feed.DataUrl
import com.jetbrains.toolbox.feed.IntelliJConfiguration
import com.jetbrains.toolbox.getPresentablePath
import com.jetbrains.toolbox.isEmptyDirectory
import java.io.File
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

class IntellijProjectDetector(private val iconManager: IconManager) {

    /**
     * When the factory can't be created this is null, so loadXML yields null and getProjectList
     * returns an empty map. The DOCTYPE feature is set inside its own runCatching so that a parser
     * lacking it still produces a factory.
     */
    private val docFactory: DocumentBuilderFactory? = runCatching {
        DocumentBuilderFactory.newInstance().apply {
            // Recent project files never need a DOCTYPE or external entities
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            isExpandEntityReferences = false
        }
    }.onFailure { Logger.error(it, "Couldn't create XML Document builder") }.getOrNull()

    /**
     * baseDir is prefixed to every recorded path before macro expansion and before building the
     * display path.
     */
    fun detectProjectsFromFile(config: IntelliJConfiguration, recentProjects: File, baseDir: String = ""): List<LocalProject> {
        val projectsList = getProjectList(recentProjects)
        val detectedProjects = projectsList.mapNotNull { (projectPath, metaInfo) ->
            runCatching { detectProject(baseDir, projectPath, recentProjects, metaInfo) }
                .onFailure { Logger.warn(it, "Failed to process project $baseDir $projectPath") }
                .getOrNull()
        }
        // A lone project is reported only when showSingleProject is set: one detected project with
        // the flag off gives an empty list, while two are always returned.
        return if (detectedProjects.size > 1 || config.showSingleProject) detectedProjects else emptyList()
    }

    private fun detectProject(baseDir: String, project: String, path: File, metaInfo: NodeList?): LocalProject? {
        // getFullPath replaces the home macro and swaps the config-dir macro for the grandparent
        // of the recent-projects file.
        val fullPathStr = getFullPath(baseDir, project, path)
        val projectFile = File(fullPathStr)

        if (!projectFile.exists()) return null

        val displayPath = (baseDir + project).getPresentablePath()
        val canonicalPath = projectFile.canonicalPath
        val dotIdea = getDotIdeaFile(projectFile)

        // A plain project file, such as a .ipr file, is kept even without a .idea directory. Only
        // a directory that has no .idea and is empty gets skipped.
        if (!projectFile.isFile && !dotIdea.exists() && projectFile.isEmptyDirectory()) {
            Logger.info("$project is empty $canonicalPath ${dotIdea.absolutePath}")

            return null
        }

        val lastModified = getProjectLastModifiedTime(dotIdea, metaInfo, projectFile)
        if (lastModified == null) {
            Logger.info("Cannot detect last modified time for $project")
            return null
        }

        val name = getProjectName(projectFile, dotIdea)
        val lightIcon = readIconWithPriority("icon", dotIdea)
        val darkIcon = readIconWithPriority("icon_dark", dotIdea)

        return LocalProject(
            name = name,
            path = canonicalPath,
            displayPath = displayPath,
            lastModified = lastModified,
            lightIconId = lightIcon?.let { iconManager.add(it) },
            darkIconId = darkIcon?.let { iconManager.add(it) }
        )
    }

    /**
     * Sources are tried in order: the projectOpenTimestamp from meta info, then the modification
     * time of .idea/workspace.xml, then the project file's own modification time. A directory that
     * matches none of these yields null, and the project is dropped.
     */
    private fun getProjectLastModifiedTime(dotIdea: File, metaInfo: NodeList?, projectFile: File): Instant? =
        metaInfo?.getProjectLastModifiedTimeFromMetaInfo()
            ?: dotIdea.div("workspace.xml").takeIf { it.exists() }
                ?.let { Instant.fromEpochMilliseconds(it.lastModified()) }
            ?: projectFile.takeIf { it.isFile }?.let { Instant.fromEpochMilliseconds(it.lastModified()) }

    /**
     * For a file project, .idea is looked for next to the file.
     */
    private fun getDotIdeaFile(projectFile: File): File = (if (projectFile.isDirectory) projectFile else projectFile.parentFile).div(".idea")

    /**
     * The trimmed contents of .idea/.name take precedence. Otherwise "app.ipr" gives "app", and a
     * directory keeps its full name.
     */
    private fun getProjectName(projectFile: File, dotIdea: File): String {
        return if (dotIdea.div(".name").exists()) {
            dotIdea.div(".name").readText().trim()
        } else {
            if (projectFile.isDirectory) projectFile.name else projectFile.nameWithoutExtension
        }
    }

    /**
     * Formats are tried in enum order and the first existing file wins. For example, icon.svg
     * becomes "data:image/svg+xml;base64,..." even when icon.png also exists.
     */
    private fun readIconWithPriority(name: String, dotIdea: File): DataUrl? {
        return ImageFormat.entries.firstNotNullOfOrNull { format ->
            val icon = dotIdea.div("$name.${format.extension}")
            if (!icon.exists()) {
                null
            } else {
                val encodedProjectIcon = Base64.getEncoder().encode(icon.readBytes()).decodeToString()
                "data:image/${format.encodedFormat};base64,$encodedProjectIcon"
            }?.let(::DataUrl)
        }
    }

    // Expands the IntelliJ path macros used in recent project entries
    private fun getFullPath(baseDir: String, project: String, path: File): String =
        (baseDir + project)
            .replace("\$USER_HOME\$", StandardPaths.home.absolutePath)
            .replace("\$APPLICATION_CONFIG_DIR\$", path.parentFile.parentFile.absolutePath)

    /**
     * Returns a map in which meta info is null for paths known only from recentPaths. An
     * unreadable file gives an empty map.
     */
    private fun getProjectList(file: File): Map<String, NodeList?> {
        val xmlDoc = file.loadXML() ?: return emptyMap()

        val projectsList = mutableMapOf<String, NodeList?>()
        val options = xmlDoc.getElementsByTagName("option")
        options.filterItems().forEach { element ->
            val attribute = element.getAttribute("name")

            when {
                // Each map entry's key is a project path. The first RecentProjectMetaInfo under
                // its value supplies the option list that holds timestamps. putAll replaces any
                // null placed earlier by recentPaths.
                attribute == "additionalInfo" -> {
                    val map = element.getElementsByTagName("map")
                    val data = map.filterItems()
                        .flatMap { mapElement ->
                            mapElement.getElementsByTagName("entry")
                                .filterItems()
                        }.associate { entry ->
                            val metaInfo = (entry.getElementsByTagName("value")
                                .item(0) as Element)
                                .getElementsByTagName("RecentProjectMetaInfo")
                                .item(0) as Element
                            entry.getAttribute("key") to metaInfo.getElementsByTagName("option")
                        }

                    projectsList.putAll(data)
                }

                // Paths are added only when absent, so meta info from additionalInfo survives
                // whichever option comes first. Any parse failure here is logged and the list is
                // skipped.
                attribute == "recentPaths" -> {
                    runCatching {
                        val list = element.getElementsByTagName("list").item(0) as Element
                        list.childNodes.filterItems().forEach { projectPathElement ->
                            projectsList.putIfAbsent(projectPathElement.getAttribute("value"), null)
                        }
                    }.onFailure { Logger.info(it) }
                }
            }

        }
        return projectsList
    }

    /**
     * Returns null when the timestamp option is missing or isn't a number, which lets the caller
     * fall back to file times.
     */
    private fun NodeList.getProjectLastModifiedTimeFromMetaInfo(): Instant? {
        val element = filterItems().firstOrNull { it.getAttribute("name") == "projectOpenTimestamp" }
        return if (element != null) {
            val lastModifiedLong = element.getAttribute("value").toLongOrNull()
            return if (lastModifiedLong != null) {
                Instant.fromEpochMilliseconds(lastModifiedLong)
            } else {
                Logger.error("Failed to parse project open timestamp ${element.getAttribute("value")}")
                null
            }
        } else null
    }

    private fun File.loadXML(): Document? {
        Logger.info("Reading recent projects from $this")

        return runCatching {
            docFactory?.newDocumentBuilder()?.parse(this)
        }.onFailure { Logger.info(it, "Failed to read $this") }.getOrNull()
    }

    /**
     * Keeps only Element nodes, which drops the text and whitespace nodes that sit between tags.
     */
    private fun NodeList.filterItems(): List<Element> =
        (0 until this.length).map { this.item(it) }.filterIsInstance<Element>()

    /**
     * Declaration order sets icon priority: SVG before PNG. encodedFormat is the MIME subtype used
     * in the data URL.
     */
    private enum class ImageFormat(val extension: String, val encodedFormat: String) {
        SVG("svg", "svg+xml"),
        PNG("png", "png"),
    }
}
