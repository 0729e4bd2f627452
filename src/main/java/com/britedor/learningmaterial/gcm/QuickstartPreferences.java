package com.britedor.learningmaterial.gcm;

/**
 * Constants for quickstart preferences which are stored by the default preference manager for
 * your application.
 */
public class QuickstartPreferences {

    /**
     * Used to store whether the registration token was sent to the app's servers.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    /**
     * The name of the {@code Intent} action used by the registration intent service to broadcast
     * that the registration attempt has finished.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
