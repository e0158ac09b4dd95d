/*
 * Manages at most one Datalore service instance and ties it to the persisted dataloreConnected
 * flag. On construction, that flag decides whether an instance exists. Connect sets the flag,
 * creates an instance and opens its URL. Disconnect clears both.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class DataloreServiceGeneratorImpl(
	private val storageManager: StorageManager,
	) : ServiceGeneratorImpl<DataloreServiceInstance>("Datalore", false) {
	private val _instance: MutableStateFlow<DataloreServiceInstance?> =
		MutableStateFlow(
			if (storageManager.storage.value.dataloreConnected) DataloreServiceInstance(
				this
			) else null
		)

	/**
	 * A null instance becomes an empty list and an instance becomes a one-element list. Eager
	 * sharing in this generator's scope keeps the value current even with no collectors.
	 */
	override val serviceInstances: StateFlow<List<DataloreServiceInstance>> = _instance.map { it?.let { listOf(it) } ?: emptyList() }
		.stateIn(this, SharingStarted.Eagerly, emptyList())

	override val requiresLogin: Boolean
		get() = false

	override suspend fun connect(config: ServiceConfig) {
		// Any other config type is ignored, leaving storage and the instance unchanged.
		if (config !is DataloreServiceConfig) return
		storageManager.storage.update { it.copy(dataloreConnected = true) }
		val sp = DataloreServiceInstance(this)
		_instance.value = sp
		config.osIntegrationManager?.openUrl(sp.instanceUrl)
	}

	/**
	 * instanceId is not checked, since only one instance can exist.
	 */
	override suspend fun disconnect(instanceId: String) {
		storageManager.storage.update { it.copy(dataloreConnected = false) }
		_instance.value = null
	}

	companion object
}
