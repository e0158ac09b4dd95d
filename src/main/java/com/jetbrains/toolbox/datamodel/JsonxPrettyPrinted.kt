package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.JsonPrettyPrintedConfigLambda
import kotlinx.serialization.json.Json

/**
 * JSON format of requests sent to running IDEs.
 */
val jsonxPrettyPrinted: Json = Json(builderAction = JsonPrettyPrintedConfigLambda)
