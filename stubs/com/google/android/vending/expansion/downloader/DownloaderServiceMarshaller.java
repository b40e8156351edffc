/*
 * Stand-in for the APK expansion downloader library's DownloaderServiceMarshaller: carries a
 * client's requests to the download service as messages.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    /** The client's side: each call becomes a message to the service's messenger. */
    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }

            private void send(int what, int arg, Messenger replyTo) {
                Message msg = Message.obtain(null, what, arg, 0);
                // The client messenger travels in replyTo and the flags in arg1. The library's
                // marshaller puts both in the message's data bundle.
                msg.replyTo = replyTo;
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /** The service's side: hands a proxy's message on to the service. */
    static void dispatch(Message msg, IDownloaderService service) {
        switch (msg.what) {
            case MSG_REQUEST_PAUSE_DOWNLOAD:
                service.requestPauseDownload();
                break;
            case MSG_REQUEST_CONTINUE_DOWNLOAD:
                service.requestContinueDownload();
                break;
            case MSG_SET_DOWNLOAD_FLAGS:
                service.setDownloadFlags(msg.arg1);
                break;
            case MSG_REQUEST_CLIENT_UPDATE:
                service.onClientUpdated(msg.replyTo);
                break;
        }
    }
}
