package app.emitter

import kotlinx.coroutines.flow.FlowCollector

/** What values are emitted into: kotlinx-coroutines' FlowCollector (`suspend fun emit(value)`). */
typealias Emitter<T> = FlowCollector<T>
