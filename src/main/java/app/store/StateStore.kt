package app.store

import app.coroutine.flow.Item
import app.spec.StateSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The tracked states; each entry applies to the specs its predicate accepts.
 */
public class StateStore(@JvmField public val entries: List<Entry>) {

    public class Entry(private val appliesTo: (StateSpec) -> Boolean, initial: Item) {
        @JvmField public val state: MutableStateFlow<Item> = MutableStateFlow(initial)

        public fun matches(spec: StateSpec): Boolean = appliesTo(spec)

        public fun track(): Flow<Item> = state
    }
}
