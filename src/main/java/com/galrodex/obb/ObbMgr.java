/*
 * Drives an expansion-file download through the Play downloader library and keeps its latest state
 * and progress for polling. OnCreate must run first to store the application context and create
 * the client stub. OnStart and OnStop connect and disconnect that stub. Once the service connects,
 * onServiceConnected stores the proxy that the pause and continue calls use, and both do nothing
 * before that. State and progress callbacks only overwrite the fields that GetState, GetProgress
 * and IsHaveProgress return.
 */
package com.galrodex.obb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class ObbMgr implements IDownloaderClient {
    private static ObbMgr s_instance = null;

    private Context mContext = null;
    private IDownloaderService mRemoteService = null;
    private IStub mDownloaderClientStub = null;

    /**
     * Stays 0 until the first onDownloadStateChanged. Afterwards it holds the library's state
     * code, which GetStateString turns into text.
     */
    private int mState = 0;
    /**
     * Null until the first progress callback, which is what IsHaveProgress tests.
     */
    DownloadProgressInfo mProgress;

    public static ObbMgr Instance() {
        if (s_instance == null) {
            s_instance = new ObbMgr();
        }

        return s_instance;
    }

    public void OnCreate(Context context) {
        // The application context is stored, so the singleton does not hold on to the passed
        // activity.
        mContext = context.getApplicationContext();
        InitDownload();
    }

    public void OnStart() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(mContext);
        }
    }

    public void OnStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(mContext);
        }
    }

    public String GetMainObbFileName(int versionCode) {
        // For example, versionCode 12 with package com.example.app gives
        // "main.12.com.example.app.obb".
        return "main." + versionCode + "." + mContext.getPackageName() + ".obb";
    }

    public String GetMainObbFilePath(int versionCode) {
        String mainFileName = GetMainObbFileName(versionCode);
        // The library's helper resolves the name to a full path in its save location.
        return Helpers.generateSaveFileName(mContext, mainFileName);
    }

    public int StartDownLoadObb() {
        int ret = 0;

        PendingIntent pendingIntent = GetLaunchIntent();
        try {
            // Returns the library's result code, or -1 when the package lookup fails. The launch
            // intent is passed to the service.
            ret = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext, pendingIntent, ObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Unity", "startDownloadServiceIfRequired failed: " + e.toString());
            ret = -1;
        }

        return ret;
    }

    public void ContinueDownLoadObb(boolean continueDownStatus) {
        RequestContinueDownLoadObb(continueDownStatus);
    }

    public void PauseDownload() {
        if (null != mRemoteService) {
            mRemoteService.requestPauseDownload();
        }
    }

    public int GetState() {
        return mState;
    }

    public boolean IsHaveProgress() {
        return mProgress != null;
    }

    public DownloadProgressInfo GetProgress() {
        return mProgress;
    }

    public String GetStateString(int state) {
        final int stringResourceID = Helpers.getDownloaderStringResourceIDFromState(state);
        return mContext.getString(stringResourceID);
    }

    @Override
    public void onServiceConnected(Messenger messenger) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        // Hands the service this client's messenger, so that state and progress updates reach the
        // callbacks below.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        SetState(newState);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        mProgress = progress;
    }

    private void InitDownload() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ObbDownloaderService.class);
    }

    private void SetState(int state) {
        mState = state;
    }

    private void RequestContinueDownLoadObb(boolean continueDownStatus) {
        if (null != mRemoteService) {
            if (continueDownStatus) {
                // true allows downloading over cellular, while false clears every flag. Either
                // way, continuation is requested next.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
            } else {
                mRemoteService.setDownloadFlags(0);
            }

            mRemoteService.requestContinueDownload();
            Log.e("Unity", "continue download status");
        }
    }

    private PendingIntent GetLaunchIntent() {
        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        // (int)(Math.random() * 10000) is 0 to 9999, so the request code falls between 1 and
        // 10000.
        int requestID = (int) (Math.random() * 10000) + 1;
        return PendingIntent.getActivity(mContext, requestID, launchIntent, 0);
    }
}
