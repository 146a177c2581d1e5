package com.bytedance.sdk.openadsdk;

/** Stand-in for Pangle's TTAdLoadType. */
public enum TTAdLoadType {
    PRELOAD, LOAD
}
