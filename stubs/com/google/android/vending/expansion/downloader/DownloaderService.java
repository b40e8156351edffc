/*
 * Stand-in for the APK expansion downloader library's DownloaderService, the base of the game's
 * download service. A download needs a Google Play licence; the Play licence server is not
 * rebuilt: its stand-in here refuses every app, so a needed download ends unlicensed.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public abstract class DownloaderService extends Service implements IDownloaderService {
    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            DownloaderServiceMarshaller.dispatch(msg, DownloaderService.this);
        }
    });
    private Messenger mClient;
    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;

    /** The app's licensing public key from Google Play. */
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        download();
        return START_NOT_STICKY;
    }

    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    public void requestContinueDownload() {
        download();
    }

    public void setDownloadFlags(int flags) {
        mFlags = flags;
    }

    public void onClientUpdated(Messenger clientMessenger) {
        mClient = clientMessenger;
        setState(mState);
    }

    /** A cellular network is used only with FLAGS_DOWNLOAD_OVER_CELLULAR; then the licence is checked. */
    private void download() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            setState(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE && (mFlags & FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
            setState(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        } else if (!isLicensed(getPublicKey(), getSALT())) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    /** The licence server stand-in: it refuses every app, whatever its key and salt. */
    private boolean isLicensed(String publicKey, byte[] salt) {
        return false;
    }

    private void setState(int state) {
        mState = state;
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
