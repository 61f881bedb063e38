package app.spec

/**
 * Names what a set of tracked states is collected for.
 */
public data class StateSpec(val id: String)
