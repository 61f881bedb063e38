package app.coroutine.flow

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the first item that is not [Sentinel], or [Sentinel] when every item is.
 */
public suspend fun firstMatchSuspend(target: FlowCollector<Item>, items: Array<Item>) {
    val sentinel = Sentinel
    // Items are compared with equals. An empty array emits the sentinel.
    val result = items.firstOrNull { it != sentinel } ?: sentinel
    target.emit(result)
}
