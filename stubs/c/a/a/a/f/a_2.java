/* Stand-in for Play services' OnFailureListener (obfuscated names as the app uses them). */
package c.a.a.a.f;

public interface a_2 {
    void a(Exception exception);
}
