/*
 * Saves the service's last recorded state as its name in private SharedPreferences, so the state
 * outlives the process. Reads default to STOPPED when nothing is stored.
 */
package com.elroria.deepface.service;

import android.content.Context;

public class ServiceTracker {
    private static final String PREFS_NAME = "ServiceTracker";
    private static final String KEY_STATE = "serviceState";

    public enum ServiceState {
        STARTED,
        STOPPED
    }

    public void setServiceState(Context context, ServiceState state) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_STATE, state.name()).apply();
    }

    public ServiceState getServiceState(Context context) {
        String state = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_STATE, ServiceState.STOPPED.name());
        // valueOf throws IllegalArgumentException if the stored string is not a ServiceState name.
        return ServiceState.valueOf(state);
    }
}
