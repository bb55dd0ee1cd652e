package consent;

/**
 * Stand-in for the User Messaging Platform's FormError: a the error code, b the message.
 */
public final class FormError {
    public final int a;
    public final String b;

    public FormError(int code, String message) {
        this.a = code;
        this.b = message;
    }
}
