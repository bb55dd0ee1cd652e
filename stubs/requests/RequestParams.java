package requests;

/**
 * Stand-in for the User Messaging Platform's ConsentRequestParameters; the int picks the build
 * (15: the default parameters, no debug geography, not under age of consent).
 */
public final class RequestParams {
    public final int kind;

    public RequestParams(int kind) {
        this.kind = kind;
    }
}
