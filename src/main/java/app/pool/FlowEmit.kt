/*
 * Holds FlowCollector.emit as a suspend function value that takes the collector and the value to
 * emit.
 */
package app.pool

import kotlinx.coroutines.flow.FlowCollector

val emitAction: suspend (FlowCollector<Any?>, Any?) -> Unit = FlowCollector<Any?>::emit
