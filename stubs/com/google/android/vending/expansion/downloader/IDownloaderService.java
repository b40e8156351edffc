/*
 * Stand-in for the APK expansion downloader library's IDownloaderService: the requests a client
 * sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Lets the download use a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** The client's messenger: the service reports its state to it from now on. */
    void onClientUpdated(Messenger clientMessenger);
}
