package com.galrodex.obb;

import com.galrodex.raldevel.util.ResourceUtils;
import com.google.android.vending.expansion.downloader.DownloaderService;

import java.nio.charset.StandardCharsets;

/**
 * The service that downloads the game's expansion (.obb) files for ObbMgr. Its licensing public
 * key and salt are settings: the string resources obb_public_key and obb_salt.
 */
public class ObbDownloaderService extends DownloaderService {

    @Override
    public String getPublicKey() {
        return getString(ResourceUtils.getStringId(this, "obb_public_key"));
    }

    @Override
    public byte[] getSALT() {
        return getString(ResourceUtils.getStringId(this, "obb_salt")).getBytes(StandardCharsets.UTF_8);
    }
}
