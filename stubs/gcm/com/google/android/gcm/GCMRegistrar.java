// Stand-in for the GCM client library's GCMRegistrar (no registry serves that library).
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {
    public static void register(Context context, String senderId) {
        context.startService(new Intent("com.google.android.c2dm.intent.REGISTER")
                .setPackage("com.google.android.gsf").putExtra("sender", senderId));
    }
}
