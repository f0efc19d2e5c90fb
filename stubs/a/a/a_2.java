/*
 * Stand-in for the runtime-permission helper library that PermissionHelper uses (package a.a),
 * which no registry serves: a pending permission request.
 */
package a.a;

public interface a_2 {
    /** Goes on with the request. */
    void a();

    /** Cancels the request. */
    void b();
}
