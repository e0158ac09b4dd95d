/*
 * ServiceInstance with a fixed id, display name and URL, tied to its parent generator.
 */
package com.jetbrains.toolbox.datamodel

class DataloreServiceInstance(override val parent: ServiceGenerator<DataloreServiceInstance>) : ServiceInstance {

    override val id: String = "Datalore"
    override val name: String = "Datalore"
    /**
     * UTM query parameters tag visits arriving through this link.
     */
    override val instanceUrl: String =
        "https://datalore.jetbrains.com/?utm_source=product&utm_medium=link&utm_campaign=TBA"
}
