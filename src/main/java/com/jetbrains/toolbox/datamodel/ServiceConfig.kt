/*
 * Marker type for the configuration handed to ServiceGenerator.connect.
 */
package com.jetbrains.toolbox.datamodel

interface ServiceConfig
