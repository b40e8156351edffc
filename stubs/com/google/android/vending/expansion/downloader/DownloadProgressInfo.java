/*
 * Stand-in for the APK expansion downloader library's DownloadProgressInfo. The licence server
 * stand-in refuses every download, so no progress is ever reported and the class holds nothing.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
}
