/* Stand-in for Play services' OnSuccessListener (obfuscated names as the app uses them). */
package c.a.a.a.f;

public interface b_2<T> {
    void a(T result);
}
