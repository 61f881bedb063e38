/*
 * Wraps a Throwable as a serializable value; it compares equal to another Failure when the wrapped
 * exceptions are equal, and takes its hash and text from the exception.
 */
package app.data;

import java.io.Serializable;

import intrinsics.Checks;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        Checks.checkNotNullParameter(exception, "exception");
        this.exception = exception;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof Failure) {
            Throwable exception = ((Failure) o).exception;
            // Throwable does not override equals, so two failures match only when they wrap the
            // same exception object.
            if (Checks.equal(this.exception, exception)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return exception.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + exception + ")";
    }
}
