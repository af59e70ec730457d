/*
 * Stand-in for Play services' Task (obfuscated names as the app uses them). The in-process data
 * layer answers at once, so a task is made complete and calls each listener as it is added.
 */
package c.a.a.a.f;

public class d<T> {

    private final T result;
    private final Exception failure;

    public d(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    /** Success listener. */
    public d<T> a(b_2<T> listener) {
        if (failure == null) {
            listener.a(result);
        }
        return this;
    }

    /** Failure listener. */
    public d<T> a(a_2 listener) {
        if (failure != null) {
            listener.a(failure);
        }
        return this;
    }
}
