// Stand-in for the ad service's listener: no ad ever calls it.
package com.google.android.gms.ads;

/**
 * An interface here; the real AdListener is an abstract class.
 */
public interface AdListener {
    void onAdLoaded();
    void onAdFailedToLoad(int errorCode);
    void onAdOpened();
    void onAdLeftApplication();
    void onAdClosed();
}
