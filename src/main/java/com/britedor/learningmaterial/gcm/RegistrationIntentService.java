/*
 * Fetches a messaging registration token for the sender ID held in the app resources, passes it to
 * sendRegistrationToServer, subscribes it to each topic in TOPICS, and records in the default
 * shared preferences whether all of that finished without an exception. In either outcome it then
 * sends a local REGISTRATION_COMPLETE broadcast, so a listener learns only that the attempt ended
 * and must read SENT_TOKEN_TO_SERVER to know whether it worked.
 */
package com.britedor.learningmaterial.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.britedor.learningmaterial.R;
import com.britedor.learningmaterial.Singleton;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fetched before the try so the catch block can also write the failure flag.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            Singleton.Logcat.d("GCM Registration Token received");
            // TODO: Implement this method to send any registration to your app's servers.
            sendRegistrationToServer(token);

            subscribeTopics(token);

            sharedPreferences.edit()
                    .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true)
                    .apply();
        } catch (Exception e) {
            Singleton.Logcat.d("Failed to complete token refresh : " + e);
            sharedPreferences.edit()
                    .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false)
                    .apply();
        }

        // Sent after both branches and carries no extras.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {
        // TODO : 送出 token
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub gcmPubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS)
            gcmPubSub.subscribe(token, "/topics/" + topic, null);
    }
}
