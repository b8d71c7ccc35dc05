package com.torlanex.trusttunnel.vpn_plugin;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Error carrying a code, message and details. getMessage returns the stored message, which may be
 * null.
 */
public final class FlutterError extends Throwable {
    private final String code;
    private final Object details;
    private final String message;

    /**
     * Bits 2 and 4 of i mark message and details as omitted, and each then defaults to null.
     */
    public FlutterError(String str, String str2, Object obj, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(str, (i & 2) != 0 ? null : str2, (i & 4) != 0 ? null : obj);
    }

    @Override // java.lang.Throwable
    public String getMessage() {
        return this.message;
    }

    public FlutterError(String code, String str, Object obj) {
        this.code = code;
        this.message = str;
        this.details = obj;
    }

    public final String getCode() {
        return this.code;
    }

    public final Object getDetails() {
        return this.details;
    }
}
