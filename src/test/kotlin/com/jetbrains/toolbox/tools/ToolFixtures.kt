/*
 * Builds feed tools and installed tool instances for the tests in this package. feedTool gives a
 * tool with a single version. toolInstance wraps a feed tool into a tool build with fixed version
 * 2024.1 and build 241.1, launched by bin/idea.sh, and a channel whose installation folder is the
 * given path. It only records that path, so callers create the folder and its files themselves.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.datamodel.UpdateFilter
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.Build
import com.jetbrains.toolbox.feed.Distribution
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.feed.Tool
import com.jetbrains.toolbox.feed.ToolVersion
import com.jetbrains.toolbox.feed.logic.currentToolPlatform
import com.jetbrains.toolbox.model.Channel
import com.jetbrains.toolbox.model.TBuild
import com.jetbrains.toolbox.model.TVersion
import com.jetbrains.toolbox.model.ToolBuild
import com.jetbrains.toolbox.model.ToolInstance
import okio.Path

/** A feed tool of the IntelliJ platform with one version holding [builds], runnable here by [command] when given. */
fun feedTool(code: String, version: String, vararg builds: String, command: String? = null) = Tool(
    applicationType = ApplicationType("IDEA-$code"), name = "IDE $code", description = "", homeUrl = "",
    intelliJPlatformData = IntelliJPlatformData(productCode = IntelliJProductCode(code)),
    toolVersions = listOf(ToolVersion(version, 10, ApplicationQuality(name = "release", order = 0), ApplicationMajorVersion(version, 10), null,
        builds = builds.map { Build(BuildNumber(it), distributions = listOfNotNull(command?.let {
            // Inside let, it is the command, not the build number. Only when a command is given
            // does a build get a Run distribution for the current platform; otherwise
            // listOfNotNull leaves the list empty.
            Distribution(currentToolPlatform, ApplicationPackageType.Run, command = it, downloadUrl = "", downloadSize = 0)
        })) })),
    patches = emptyList(),
)

/**
 * Version 2024.1 and build 241.1 stay fixed whatever tool is passed; only the channel's type and
 * name and the model tool follow the argument.
 */
fun toolInstance(folder: Path, tool: Tool = feedTool("IU", "2024.1", "241.1")) = ToolInstance(
    ToolBuild(
        com.jetbrains.toolbox.model.Tool.of(tool),
        TVersion("2024.1", 10, ApplicationQuality(order = 0), null, null, null),
        TBuild(BuildNumber("241.1"), null, currentToolPlatform, ApplicationPackageType.Run, 0, "bin/idea.sh", "", 0L, null,
            emptyList(), emptyList(), emptyMap(), false, emptyMap()),
    ),
    Channel(tool.applicationType, tool.name, UpdateFilter(), folder, false),
)
