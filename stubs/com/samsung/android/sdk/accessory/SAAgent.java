// Stand-in for the accessory SDK's agent: one stand-in watch is in reach and accepts a connection.
// It answers on the main thread, after the call.
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Constructor;

public abstract class SAAgent extends Service {

    public static final int PEER_AGENT_FOUND = 0;
    public static final int CONNECTION_SUCCESS = 0;

    /** The stand-in watch, once looked for. */
    public SAPeerAgent watch;
    private final Class<? extends SASocket> mSocketClass;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        mSocketClass = socketClass;
    }

    protected void findPeerAgents() {
        if (watch == null) {
            watch = new SAPeerAgent(new File(getFilesDir(), "watch"));
        }
        // Unlike the real SDK, which searches for peers and can report none, this stub always
        // reports PEER_AGENT_FOUND with its one watch.
        mHandler.post(() -> onFindPeerAgentsResponse(new SAPeerAgent[] {watch}, PEER_AGENT_FOUND));
    }

    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        mHandler.post(() -> {
            SASocket socket;
            try {
                Constructor<?> constructor = mSocketClass.getDeclaredConstructors()[0];
                constructor.setAccessible(true);
                socket = (SASocket) (constructor.getParameterCount() == 0
                        ? constructor.newInstance() : constructor.newInstance(this));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            socket.peer = peerAgent;
            peerAgent.socket = socket;
            // This stub always reports CONNECTION_SUCCESS, where the real SDK can report a failed
            // connection.
            onServiceConnectionResponse(peerAgent, socket, CONNECTION_SUCCESS);
        });
    }

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);
}
