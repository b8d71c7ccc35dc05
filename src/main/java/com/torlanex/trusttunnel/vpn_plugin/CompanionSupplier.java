/*
 * Supplies a message codec as a Kotlin Function0: the selector fixed at construction picks which
 * interface's codec factory runs, and invoke calls that factory again on every call.
 */
package com.torlanex.trusttunnel.vpn_plugin;

// Returns the value of the factory chosen by selector.
public final class CompanionSupplier implements kotlin.jvm.functions.Function0<Object> {
    public final int selector;

    public CompanionSupplier(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke() {
        // Selectors 0 to 3 map one to one; 4 and any other value get IVpnManager's codec.
        switch (selector) {
            case 0:
                return IAnalytics.Companion.newCodec();
            case 1:
                return IDeepLink.Companion.newCodec();
            case 2:
                return IVpnControl.Companion.createCodec();
            case 3:
                return IVpnControlFlutterApi.createCodec();
            default:
                return IVpnManager.Companion.createCodec();
        }
    }
}
