// Stand-in for play-services-iid's InstanceID (not served here): only the members the app calls.
// It hands out a registration token per sender id, made once and kept in the app's private
// preferences, as the real service keeps the token it registered for this app instance.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    static final String PREFS = "com.google.android.gms.iid.stand-in";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The id of this app instance, made on first use. */
    private String getId() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    /** The token for a sender id and scope; the same until the sender id changes. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // Made locally from random UUIDs; the real getToken asks Google's servers for the
            // token and can fail with an IOException on network errors.
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
