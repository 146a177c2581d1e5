/*
 * Every privacy switch here returns true unless a subclass overrides it.
 */
package com.bytedance.sdk.openadsdk;

/** Stand-in for Pangle's TTCustomController: the privacy switches the app overrides. */
public abstract class TTCustomController {
    public boolean alist() {
        return true;
    }

    public boolean isCanUseWifiState() {
        return true;
    }

    public boolean isCanUseWriteExternal() {
        return true;
    }

    public boolean isCanUseMessage() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public boolean isCanUsePermissionRecordAudio() {
        return true;
    }

    public boolean isCanUseLocation() {
        return true;
    }
}
