package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import java.io.File

/**
 * Handler to install or uninstall applications
 */
abstract class ApplicationHandler {

    /**
     * Name of the handler
     */
    abstract val name: String

    /**
     * Called after application installed
     */
    open suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {}

    /**
     * Called after in-place application update (same ID and Path)
     */
    open suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {}

    /**
     * Called when application version changed
     */
    open suspend fun onApplicationRemoved(item: LocalFeedItem) {}

    /**
     * Called on application being removed, before actual removal
     */
    open suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) {}

    /**
     * Called on application removed, after actual removal
     */
    open suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress? = null) {}

    /**
     * Called on application running/checking/parsing
     */
    open suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress? = null) {}

    /**
     * Called just before application base image would be patched; allow to optimize patch
     */
    open fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {}

    /**
     * Process install step in a way handler needs;
     * must not throw and returned step value must not be null
     */
    open fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep {
        // The default passes the step through unchanged; an override must return a non-null step
        // and must not throw.
        return step
    }

    /**
     * Process command in a way handler needs;
     * must not throw and returned command value must not be null or empty
     */
    open fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: Command,
        tempDir: File,
        logsDir: File
    ): Command {
        // The default runs the command exactly as given; an override must return a non-empty
        // command and must not throw.
        return command
    }

    /**
     * Called after install step command has been processed and executed;
     * may perform cleanup, do not throw
     */
    open fun cleanupInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: Command,
        tempDir: File,
        logsDir: File
    ) {}

    /**
     * Called after install step has been processed and executed;
     * may perform cleanup, do not throw
     */
    open fun cleanupInstallStep(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep, tempDir: File, logsDir: File) {}

    /**
     * Called after “reset settings and cache” from application context menu
     */
    open suspend fun reset(item: LocalFeedItem) {}

}
