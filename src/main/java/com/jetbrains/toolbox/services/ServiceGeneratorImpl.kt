/*
 * Base class for service generators. It holds the service id, a state flow of Service info seeded
 * from that id, and its own coroutine scope. By default, the scope runs on the IO dispatcher with
 * a SupervisorJob, so one failing child does not cancel the others. Subclasses use this scope for
 * flow sharing.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.Service
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

abstract class ServiceGeneratorImpl<I: ServiceInstance>(
	final override val id: String,
	private val allowsMultipleInstances: Boolean,
	override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob(),
) : ServiceGenerator<I>, CoroutineScope {

	private val _info = MutableStateFlow(Service(id))
	override val info = _info.asStateFlow()

	override val fusId: String = id

	/**
	 * Replaces the service info if the given service has this generator's id.
	 */
	override fun update(service: Service): Boolean {
		// With a mismatched id, info stays unchanged and the method returns false.
		val isTheSame = this.id == service.id
		if (isTheSame) _info.value = service
		return isTheSame
	}

	override fun toString(): String = _info.value.toString()

}
