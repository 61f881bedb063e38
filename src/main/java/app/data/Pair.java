/*
 * Immutable, serializable pair of two nullable values, with equality and hashing taken from both
 * parts in order.
 */
package app.data;

import java.io.Serializable;

import intrinsics.Checks;

public final class Pair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        Object otherFirst = other.first;
        if (!Checks.equal(this.first, otherFirst)) {
            return false;
        }
        if (!Checks.equal(second, other.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Object first = this.first;
        // The hash is 31 times the first hash plus the second, with null counting as 0; for
        // example, hashes 2 and 3 give 65.
        int result = (first == null ? 0 : first.hashCode()) * 31;
        Object second = this.second;
        return result + (second != null ? second.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Prints as (first, second); for example, a pair of "a" and 1 gives (a, 1).
        return "(" + first + ", " + second + ")";
    }
}
