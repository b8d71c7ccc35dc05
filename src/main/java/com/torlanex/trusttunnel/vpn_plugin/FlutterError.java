/*
 * Throwable carrying an error code, an optional message and an arbitrary details object.
 * getMessage returns the stored message instead of Throwable's own.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class FlutterError extends Throwable {
    private final String code;
    private final Object details;
    private final String message;

    /**
     * Bits 2 and 4 of mask mark message and details as omitted, and each then defaults to null.
     */
    public FlutterError(String code, String message, Object details, int mask, DefaultConstructorMarker marker) {
        this(code, (mask & 2) != 0 ? null : message, (mask & 4) != 0 ? null : details);
    }

    @Override // java.lang.Throwable
    public String getMessage() {
        // Needed because the message is never given to Throwable's constructor. It may be null,
        // and Throwable's toString uses it.
        return this.message;
    }

    public FlutterError(String code, String message, Object details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    public final String getCode() {
        return this.code;
    }

    public final Object getDetails() {
        return this.details;
    }
}
