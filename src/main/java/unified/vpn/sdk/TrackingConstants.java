package unified.vpn.sdk;

/**
 * Names the tracker knows.
 */
class TrackingConstants {

    /**
     * M_SYSTEM tags always-on starts; A_REVOKED tags stops after consent is revoked.
     */
    @interface GprReason {
        String M_SYSTEM = "m_system";
        String A_REVOKED = "a_revoked";
    }
}
