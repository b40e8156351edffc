/*
 * Stand-in for the APK expansion downloader library's IDownloaderClient (the library is not
 * served): what the download service reports to the game, and its states.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_PAUSED_NETWORK_UNAVAILABLE = 6;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
    int STATE_FAILED_UNLICENSED = 15;

    /** The service's messenger, for DownloaderServiceMarshaller.CreateProxy. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
