package app.coroutine.flow

import app.spec.StateSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

/** A state that a tracked entry reports. */
public open class Item

/** The state that holds nothing back; merged states are Sentinel only when every entry is. */
public object Sentinel : Item()

/** Told each distinct merged state for a spec. */
public fun interface StateListener {
    public fun onStateChanged(spec: StateSpec, state: Item)
}

/** Combines the latest value of every flow into one state through [firstMatchSuspend]. */
public class MergedFlow(flows: Array<Flow<Item>>) :
    Flow<Item> by combineTransform(*flows, transform = { items -> firstMatchSuspend(this, items) })

/** Hands each state it collects to [listener] with [spec]. */
public class ActionCollector(
    private val listener: StateListener,
    private val spec: StateSpec,
) : FlowCollector<Item> {
    override suspend fun emit(value: Item) {
        listener.onStateChanged(spec, value)
    }
}
