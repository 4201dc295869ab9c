/*
 * IOException whose message depends on the HTTP status: 401 reports a wrong or expired code, 423
 * asks the user to add a device on the computer, 429 reports too many attempts, and any other
 * status is quoted.
 */
package app.ui;

import java.io.IOException;

public final class PairingHttpException extends IOException {
    public PairingHttpException(String responseBody, int statusCode) {
        super(statusCode != 401 ? statusCode != 423 ? statusCode != 429 ? androidx.fragment.app.SharedSteps.concat("The computer returned HTTP ", statusCode, ".") : "Too many incorrect attempts. Wait a few minutes, then try again." : "Open WingDeck on the computer and choose Add a device." : "That code is incorrect or expired. Check the code shown on the computer.");
    }
}
