// Stand-in for ConnectivityManager of the Bixolon printer SDK, which no registry serves: the
// connection that writes command bytes to the printer and hands its replies to a Handler. The
// obfuscated names are kept: b() drops queued data, c(bytes) writes bytes.
package com.bixolon.printer.connectivity;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;

public class ConnectivityManager {
    private final Context context;
    private final Handler handler;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public ConnectivityManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /** Drops the bytes not yet written. */
    public void b() {
        pending.reset();
    }

    /** Writes bytes to the printer (queued here). */
    public void c(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
    }
}
