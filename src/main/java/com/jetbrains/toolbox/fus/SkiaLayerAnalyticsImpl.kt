/*
 * Bridges Skiko's rendering analytics hooks to usage statistics. The renderer and device factories
 * each return an object that captures the Skiko version, the OS id and the graphics API's enum
 * name; device objects also capture a possibly null device name. Every callback on such an object
 * logs its own counter from Fus.Counters.Skia through the shared statisticsManager's logger. Each
 * event is filled with the same captured values. The objects keep no state beyond that capture, so
 * each callback only logs and may run any number of times.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.skiko.ExperimentalSkikoApi
import org.jetbrains.skiko.GraphicsApi
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.SkiaLayerAnalytics

class SkiaLayerAnalyticsImpl(
    private val statisticsManager: StatisticsManager
) : SkiaLayerAnalytics {
    @ExperimentalSkikoApi
    override fun renderer(skikoVersion: String, os: OS, api: GraphicsApi): SkiaLayerAnalytics.RendererAnalytics =
        Renderer(skikoVersion, os.id, api.name)

    @ExperimentalSkikoApi
    override fun device(skikoVersion: String, os: OS, api: GraphicsApi, deviceName: String?): SkiaLayerAnalytics.DeviceAnalytics =
        Device(skikoVersion, os.id, api.name, deviceName)

    @ExperimentalSkikoApi
    private inner class Renderer(skikoVersion: String, os: String, graphicsApi: String) : SkiaLayerAnalytics.RendererAnalytics {
        // Built once per renderer and reused by both callbacks, so init and deviceChosen events
        // carry identical version, OS and API fields.
        private val fillData: (FusFieldDescriptions.SkiaAnalytics) -> Unit = { data ->
            data.skikoVersion = skikoVersion
            data.os = os
            data.graphicsApi = graphicsApi
        }

        override fun init() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.rendererInit, fillData)
        }

        override fun deviceChosen() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.rendererDeviceChosen, fillData)
        }
    }

    @ExperimentalSkikoApi
    private inner class Device(skikoVersion: String,
                               os: String,
                               graphicsApi: String,
                               deviceName: String?
                               ) : SkiaLayerAnalytics.DeviceAnalytics {
        /**
         * Works like the renderer's filler and also sets deviceName, which may be null when Skiko
         * supplies none; it is assigned exactly as given.
         */
        private val fillData: (FusFieldDescriptions.SkiaAnalytics) -> Unit = { data ->
            data.skikoVersion = skikoVersion
            data.os = os
            data.graphicsApi = graphicsApi
            data.deviceName = deviceName
        }

        override fun init() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.deviceInit, fillData)
        }

        override fun contextInit() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.deviceContextInit, fillData)
        }

        override fun beforeFirstFrameRender() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.deviceBeforeFirstFrameRender, fillData)
        }

        override fun afterFirstFrameRender() {
            statisticsManager.logger.logVararg(Fus.Counters.Skia.deviceAfterFirstFrameRender, fillData)
        }
    }
}
