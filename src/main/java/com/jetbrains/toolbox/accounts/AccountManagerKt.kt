/*
 * Extension getters that pick each kind of provider out of the manager's provider list by its
 * type.
 */
@file:JvmName("AccountManagerKt")

package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.SelfSettings

/**
 * single() throws unless exactly one provider of this type is in the list.
 */
val AccountManager.jba: JetBrainsAccountProvider
    get() = providers.filterIsInstance<JetBrainsAccountProvider>().single()

val AccountManager.enterprise: ToolboxEnterpriseAccountProvider
    get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().single()

val AccountManager.space: SpaceAccountProvider
    get() = providers.filterIsInstance<SpaceAccountProvider>().single()

val SelfSettings.activeAccountId: String
    get() = jba.active
