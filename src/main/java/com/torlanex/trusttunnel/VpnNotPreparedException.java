package com.torlanex.trusttunnel;

/**
 * Thrown when the VPN is started before the user has granted VPN permission
 * ({@code VpnService.prepare} still returns an Intent).
 */
public final class VpnNotPreparedException extends IllegalStateException {
    public VpnNotPreparedException() {
        super("VPN permission has not been granted; VpnService.prepare must be confirmed first");
    }
}
