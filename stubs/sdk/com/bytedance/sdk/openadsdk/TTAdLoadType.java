package com.bytedance.sdk.openadsdk;

/** Stand-in for Pangle's TTAdLoadType. */
public enum TTAdLoadType {
    UNKNOWN, PRELOAD, LOAD
}
