package com.torlanex.trusttunnel.vpn_plugin

import android.content.Context

/**
 * Drives [TrustTunnelVpnService] for the Dart side. A configuration whose endpoint address,
 * domain, server name or DNS server list is not valid is refused with a [FlutterError] whose
 * details are a [PlatformErrorResponse] naming each wrong field. A start without VPN permission
 * is refused with the service's VpnNotPreparedException.
 */
internal class VpnManagerImpl(private val context: Context) : IVpnManager {

    override fun start(configuration: String) {
        checkConfiguration(configuration)
        TrustTunnelVpnService.start(context, configuration)
    }

    override fun stop() {
        TrustTunnelVpnService.stop(context)
    }

    /** A null configuration changes nothing; a stopped VPN stays stopped. */
    override fun updateConfiguration(configuration: String?) {
        configuration ?: return
        checkConfiguration(configuration)
        if (TrustTunnelVpnService.isServiceRunning()) {
            TrustTunnelVpnService.start(context, configuration)
        }
    }

    override fun getCurrentState(): VpnManagerState = TrustTunnelVpnService.currentState()

    /** The address is required; domain, server name and DNS servers are checked when present. */
    private fun checkConfiguration(configuration: String) {
        fun wrong(key: String, valid: (String) -> Boolean) =
            TunnelConfig.value(configuration, key) != null &&
                TunnelConfig.string(configuration, key)?.let(valid) != true
        val wrongFields = listOfNotNull(
            PlatformFieldName.IP_ADDRESS.takeIf { TunnelConfig.endpoint(configuration) == null },
            PlatformFieldName.DOMAIN.takeIf { wrong(TunnelConfig.DOMAIN, TunnelConfig::isHostName) },
            PlatformFieldName.SERVER_NAME.takeIf { wrong(TunnelConfig.SERVER_NAME, TunnelConfig::isHostName) },
            PlatformFieldName.DNS_SERVERS.takeIf {
                TunnelConfig.value(configuration, TunnelConfig.DNS_SERVERS) != null &&
                    TunnelConfig.list(configuration, TunnelConfig.DNS_SERVERS)?.all(TunnelConfig::isDnsServer) != true
            },
        )
        if (wrongFields.isNotEmpty()) {
            throw FlutterError(
                "invalid-configuration",
                "Wrong configuration values: ${wrongFields.joinToString()}",
                PlatformErrorResponse(
                    fieldErrors = wrongFields.map { PlatformFieldError(PlatformFieldErrorCode.FIELD_WRONG_VALUE, it) },
                ),
            )
        }
    }
}
