// Stand-in for the accessory SDK's socket: a connection to the stand-in watch, which keeps what it is sent.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class SASocket {

    SAPeerAgent peer;

    protected SASocket(String name) {
    }

    public void send(int channelId, byte[] data) throws IOException {
        if (peer == null) {
            throw new IOException("socket is closed");
        }
        peer.received.add(new String(data, StandardCharsets.UTF_8));
    }

    public void close() {
        if (peer != null) {
            peer.socket = null;
            peer = null;
        }
    }

    public abstract void onReceive(int channelId, byte[] data);

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onServiceConnectionLost(int reason);
}
