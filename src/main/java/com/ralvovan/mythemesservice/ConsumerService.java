/*
 * A bound service that finds the watch, keeps one socket to it for UTF-8 text and hands files to
 * an SAFileTransfer. A caller binds, gets this instance from LocalBinder, registers a FileAction
 * and calls findPeers. onFindPeerAgentsResponse then asks to connect to the first peer, and
 * onServiceConnectionResponse stores the socket and the peer. The socket and the peer are set and
 * cleared together: sendData needs the socket, sendFile the peer. Connection news and received
 * text reach the screen through the static MyThemes.updateTextView.
 */
package com.ralvovan.mythemesservice;

import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ralvovan.activities.MyThemes;
import com.ralvovan.ultilities.MessageSpace;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

// The phone's side of the connection to the watch: messages over a socket, files over the file transfer.
public class ConsumerService extends SAAgent {

    private static final String TAG = "ConsumerService";
    private static final int CHANNEL_ID = 104;

    /**
     * Every bind gets this same binder, and its getService hands back this instance, so callers in
     * the same process call its methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private WatchSocket mSocket = null;
    private SAPeerAgent mPeerAgent = null;
    private SAFileTransfer mFileTransfer = null;
    /**
     * Only one listener is kept, and a second registerFileAction replaces the first. It must be
     * registered before any transfer or cancel reports back, because the listener below calls it
     * without a check.
     */
    private FileAction mFileAction = null;

    public interface FileAction {
        void onFileActionError();

        void onFileActionProgress(long progress);

        void onFileActionTransferComplete();

        void onFileActionCancelAllComplete();
    }

    public class LocalBinder extends Binder {
        public ConsumerService getService() {
            return ConsumerService.this;
        }
    }

    public ConsumerService() {
        // Connections are made as WatchSocket, and the cast in onServiceConnectionResponse relies
        // on this.
        super(TAG, WatchSocket.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFileTransfer = new SAFileTransfer(this, new SAFileTransfer.EventListener() {
            @Override
            public void onProgressChanged(int transId, int progress) {
                mFileAction.onFileActionProgress(progress);
            }

            @Override
            public void onTransferCompleted(int transId, String fileName, int errorCode) {
                // Any code other than ERROR_NONE counts as an error. The transfer id and file name
                // are dropped, so the FileAction can't tell which transfer ended.
                if (errorCode == SAFileTransfer.ERROR_NONE) {
                    mFileAction.onFileActionTransferComplete();
                } else {
                    mFileAction.onFileActionError();
                }
            }

            @Override
            public void onCancelAllCompleted(int errorCode) {
                mFileAction.onFileActionCancelAllComplete();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerFileAction(FileAction action) {
        mFileAction = action;
    }

    public void findPeers() {
        findPeerAgents();
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        if (result == PEER_AGENT_FOUND) {
            requestServiceConnection(peerAgents[0]);
        } else {
            MyThemes.updateTextView(MessageSpace.GEAR_NOT_FOUND);
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        if (result == CONNECTION_SUCCESS) {
            mSocket = (WatchSocket) socket;
            mPeerAgent = peerAgent;
            MyThemes.updateTextView(MessageSpace.GEAR_CONNECTED);
        } else {
            MyThemes.updateTextView(MessageSpace.GEAR_CONNECTION_FAILED);
        }
    }

    /**
     * With no open connection the text is dropped without a word, and a send failure is only
     * logged. For example, "hello watch" goes out as 11 UTF-8 bytes on channel 104.
     */
    public void sendData(String data) {
        if (mSocket == null) {
            return;
        }
        try {
            mSocket.send(CHANNEL_ID, data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns false when nothing was open. Otherwise it closes the socket, forgets the peer as
     * well and returns true; after that sendData does nothing and sendFile has no peer.
     */
    public boolean closeConnection() {
        if (mSocket == null) {
            return false;
        }
        mSocket.close();
        mSocket = null;
        mPeerAgent = null;
        return true;
    }

    // the transaction id; IllegalArgumentException with no watch
    public int sendFile(String path) {
        return mFileTransfer.send(mPeerAgent, Uri.fromFile(new File(path)).toString());
    }

    public void cancelAllTransactions() {
        mFileTransfer.cancelAll();
    }

    public class WatchSocket extends SASocket {

        public WatchSocket() {
            super(WatchSocket.class.getName());
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
            // Whatever the channel, the bytes are decoded as UTF-8 and shown as they are.
            MyThemes.updateTextView(new String(data, StandardCharsets.UTF_8));
        }

        @Override
        public void onError(int channelId, String errorMessage, int errorCode) {
            Log.e(TAG, errorMessage);
        }

        @Override
        public void onServiceConnectionLost(int reason) {
            // This is the same reset as closeConnection, without closing the socket.
            mSocket = null;
            mPeerAgent = null;
            MyThemes.updateTextView(MessageSpace.GEAR_DISCONNECTED);
        }
    }
}
