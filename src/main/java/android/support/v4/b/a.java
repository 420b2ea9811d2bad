package android.support.v4.b;

/**
 * Base of the permission helper android.support.v4.a.a; it adds nothing.
 */
public class a {
}
