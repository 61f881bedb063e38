/*
 * Computes a value on first request and caches it for all later callers across threads. The
 * UninitializedValue sentinel marks the unset state, so null can be a cached result.
 */
package app.data;

import java.io.Serializable;

import functions.Initializer;

import intrinsics.Checks;

public final class SafeLazy implements Serializable {
    public Initializer initializer;
    /**
     * Volatile, so a value stored under the lock is seen by the unlocked first read in getValue.
     */
    public volatile Object _value;
    public final Object lock;

    public SafeLazy(Initializer initializer) {
        this.initializer = initializer;
        _value = UninitializedValue.INSTANCE;
        // Locks on itself, so outside code that synchronizes on this object competes with
        // initialization.
        lock = this;
    }

    // Double-checked initialization; the initializer is released once the value is stored.
    public final Object getValue() {
        Object value = this._value;
        UninitializedValue uninitialized = UninitializedValue.INSTANCE;
        if (value != uninitialized) {
            return value;
        }
        Object result;
        synchronized (lock) {
            result = this._value;
            if (result == uninitialized) {
                Initializer initializer = this.initializer;
                // The initializer is non-null here because it is cleared only after a value has
                // been stored.
                Checks.checkNotNull(initializer);
                result = initializer.invoke();
                this._value = result;
                this.initializer = null;
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        // toString never starts the computation; it reads the value only after it has been set.
        return _value != UninitializedValue.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
