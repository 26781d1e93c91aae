// Stand-in for the accessory SDK's file transfer: a file sent to the stand-in watch is copied whole into
// its folder on the main thread, after the call; cancelAll drops the transfers still pending.
package com.samsung.android.sdk.accessoryfiletransfer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SAFileTransfer {

    public static final int ERROR_NONE = 0;
    public static final int ERROR_FATAL = 1;

    private final EventListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Object mPending = new Object();
    private int mLastId = 0;

    public SAFileTransfer(SAAgent agent, EventListener listener) {
        // The agent argument is ignored in this stub.
        mListener = listener;
    }

    public int send(SAPeerAgent peerAgent, String fileUri) {
        if (peerAgent == null) {
            throw new IllegalArgumentException("no peer agent to send to");
        }
        int id = ++mLastId;
        File source = new File(Uri.parse(fileUri).getPath());
        mHandler.postAtTime(() -> {
            File target = new File(peerAgent.folder, source.getName());
            target.getParentFile().mkdirs();
            try {
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                mListener.onTransferCompleted(id, source.getPath(), ERROR_FATAL);
                return;
            }
            // Progress is reported once, at 100, where the real SDK reports it as the transfer
            // runs.
            mListener.onProgressChanged(id, 100);
            mListener.onTransferCompleted(id, target.getPath(), ERROR_NONE);
        }, mPending, SystemClock.uptimeMillis());
        return id;
    }

    public void cancelAll() {
        mHandler.removeCallbacksAndMessages(mPending);
        mListener.onCancelAllCompleted(ERROR_NONE);
    }

    public interface EventListener {
        void onProgressChanged(int transId, int progress);

        void onTransferCompleted(int transId, String fileName, int errorCode);

        void onCancelAllCompleted(int errorCode);
    }
}
