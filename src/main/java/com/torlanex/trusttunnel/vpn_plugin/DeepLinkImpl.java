/*
 * Implements IDeepLink by passing each URI straight to the static DeepLink.decode.
 */
package com.torlanex.trusttunnel.vpn_plugin;

import com.torlanex.trusttunnel.DeepLink;

public final class DeepLinkImpl implements IDeepLink {
    @Override // com.torlanex.trusttunnel.vpn_plugin.IDeepLink
    public String decode(String uri) {
        return DeepLink.decode(uri);
    }
}
