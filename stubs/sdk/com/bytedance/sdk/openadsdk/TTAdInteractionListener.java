package com.bytedance.sdk.openadsdk;

import java.util.Map;

/** Stand-in for Pangle's TTAdInteractionListener. */
public interface TTAdInteractionListener {
    void onAdEvent(int type, Map data);
}
