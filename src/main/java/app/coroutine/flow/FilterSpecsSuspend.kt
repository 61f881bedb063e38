package app.coroutine.flow

import app.spec.StateSpec
import app.store.StateStore
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Tracks the entries of [store] that apply to [spec], merges their flows and
 * collects the distinct merged states with an [ActionCollector] for [action].
 */
public suspend fun filterSpecsSuspend(store: StateStore, spec: StateSpec, action: StateListener) {
    val entries = store.entries.filter { it.matches(spec) }

    val flows = entries.map { entry ->
        entry.track()
    }

    // distinctUntilChanged drops any merged state equal to the one just before it, so action never
    // sees the same state twice in a row.
    val source = MergedFlow(flows.toList().toTypedArray()).distinctUntilChanged()
    // collect suspends until the merged flow completes or the calling coroutine is cancelled.
    source.collect(ActionCollector(action, spec))
}
