/*
 * Compile-time constants read across the app: the salt mixed into hashed device ids, the host
 * names, and the app and push sender identifiers.
 */
package com.lordelor.kpopidol;

public final class Config {
    // Salt string for device_id encoding
    public static final String DEVICE_ID_SALT = "DEVICE_ID_SALT_PLACEHOLDER";

    public static final String API_HOST = "api.idolapp.example";
    public static final String WEB_HOST = "m.idolapp.example";
    public static final String FB_APP_ID = "FB_APP_ID_PLACEHOLDER";
    public static final String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";
}
