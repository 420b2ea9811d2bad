package android.support.v4.content;

/**
 * Base of the permission helper android.support.v4.app.ActivityCompat; it adds nothing.
 */
public class ContextCompat {
}
