package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * A call made in a state that does not allow it.
 */
public class WrongStateException extends VpnException {

    /**
     * The tests expect it for a second start and for an update while idle.
     */
    public WrongStateException(@NonNull String message) {
        super(message);
    }
}
