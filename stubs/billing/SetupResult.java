package billing;

/**
 * Stand-in for Play Billing's BillingResult: responseCode 0 is OK, 1 user cancelled.
 */
public final class SetupResult {
    public final int responseCode;
    public final String debugMessage;

    public SetupResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
