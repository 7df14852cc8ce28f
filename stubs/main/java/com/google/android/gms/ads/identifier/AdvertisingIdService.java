// Stand-in for Google Play services: the advertising-id service binder (id kept per device in prefs).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdService extends Binder {
    public static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String id;
    /** Whether the user limited ad tracking; tests may set it. */
    public boolean limitAdTracking;

    public AdvertisingIdService(Context context) {
        attachInterface(null, DESCRIPTOR);
        // The id lives in this app's own preferences, so each app gets its own id, unlike the real
        // device-wide one.
        SharedPreferences prefs =
                context.getSharedPreferences("gms_advertising_id", Context.MODE_PRIVATE);
        String kept = prefs.getString("id", null);
        if (kept == null) {
            kept = UUID.randomUUID().toString();
            prefs.edit().putString("id", kept).apply();
        }
        id = kept;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code == 1) {
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }
        if (code == 2) {
            data.enforceInterface(DESCRIPTOR);
            data.readInt();
            reply.writeNoException();
            reply.writeInt(limitAdTracking ? 1 : 0);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
