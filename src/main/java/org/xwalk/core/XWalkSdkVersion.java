package org.xwalk.core;

/** Information about the current SDK. */
class XWalkSdkVersion {
    /**
     * Version number of this SDK, used to describe the SDK's own level.
     */
    public static final int SDK_VERSION = 1;
}
