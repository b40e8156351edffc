/*
 * Robolectric tests of ObbMgr's expansion-file check and download flow, run against a ServiceHost
 * for ObbDownloaderService. setUp sets the package versionCode to 12, calls OnCreate and then
 * OnStart, and lets the host answer the manager's binds, so each test starts bound. The tests
 * cover a main OBB that is present and needs no download, a Wi-Fi download refused for licensing,
 * and a download with no network set up that waits for the game's permission.
 */
package com.galrodex.obb;

import static com.google.android.vending.expansion.downloader.IDownloaderClient.STATE_FAILED_UNLICENSED;
import static com.google.android.vending.expansion.downloader.IDownloaderClient.STATE_PAUSED_BY_REQUEST;
import static com.google.android.vending.expansion.downloader.IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.galrodex.example.PluginStart;
import com.galrodex.example.ServiceHost;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ObbMgrTest {
    private Application app;
    private ServiceHost<ObbDownloaderService> host;
    private ObbMgr obb;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The version code goes into the OBB name and path, for example main.12.<package>.obb.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 12;
        host = new ServiceHost<>(ObbDownloaderService.class);
        obb = ObbMgr.Instance();
        obb.OnCreate(app);
        obb.OnStart();
        host.answerBinds();
    }

    @Test
    public void presentMainObbNeedsNoDownload() throws Exception {
        assertEquals("main.12.com.galrodex.yxsm.raldevel.obb", obb.GetMainObbFileName(12));
        File main = new File(obb.GetMainObbFilePath(12));
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.galrodex.yxsm.raldevel/main.12.com.galrodex.yxsm.raldevel.obb"), main);
        // An empty file at the main OBB path is enough for StartDownLoadObb to report no download
        // and start no service.
        main.getParentFile().mkdirs();
        main.createNewFile();
        assertEquals(DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED, obb.StartDownLoadObb());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingMainObbDownloadIsRefusedItsLicence() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(DownloaderClientMarshaller.DOWNLOAD_REQUIRED, obb.StartDownLoadObb());
        // The unlicensed state only appears after the host runs the started service.
        host.runStarts();
        assertEquals(STATE_FAILED_UNLICENSED, obb.GetState());
        assertEquals("Download failed: this app is not licensed from Google Play", obb.GetStateString(obb.GetState()));

        obb.PauseDownload();
        // The pause takes effect only after idling, and it replaces the failed state with
        // paused-by-request.
        PluginStart.idle();
        assertEquals(STATE_PAUSED_BY_REQUEST, obb.GetState());
        obb.OnStop();
        // OnStop leaves exactly one unbound connection, so the bind made in setUp is released.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void cellularDownloadWaitsForTheGamesPermission() {
        // No active network is configured here, and the download stops to wait for cellular
        // permission.
        obb.StartDownLoadObb();
        host.runStarts();
        assertEquals(STATE_PAUSED_NEED_CELLULAR_PERMISSION, obb.GetState());
        // Answering false leaves the pause unchanged. Answering true resumes the download, which
        // then fails on licensing as in the previous test.
        obb.ContinueDownLoadObb(false);
        PluginStart.idle();
        assertEquals(STATE_PAUSED_NEED_CELLULAR_PERMISSION, obb.GetState());
        obb.ContinueDownLoadObb(true);
        PluginStart.idle();
        assertEquals(STATE_FAILED_UNLICENSED, obb.GetState());
    }
}
