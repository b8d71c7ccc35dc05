package com.torlanex.trusttunnel.vpn_plugin

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService

/**
 * Stand-in for the TUN device and the system's VPN settings, which Robolectric lacks (its
 * establish() gives null): applied with @Config(shadows = [VpnTestDevice::class]), establish()
 * hands back one end of a pipe as the device's descriptor, and the per-app rules given to the
 * builder are kept in [apps] ("+" allowed, "-" disallowed). [install] grants the VPN permission,
 * as the user would.
 */
@Implements(VpnService.Builder::class)
class VpnTestDevice {
  @RealObject
  private lateinit var builder: VpnService.Builder

  @Implementation
  protected fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { systemEnds += it[1]; it[0] }

  @Implementation
  protected fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { apps += "+$packageName" }

  @Implementation
  protected fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { apps += "-$packageName" }

  companion object {
    val apps = mutableListOf<String>()
    /** The system's end of each device. */
    private val systemEnds = mutableListOf<ParcelFileDescriptor>()

    @JvmStatic
    fun install() = ShadowVpnService.setPrepareResult(null)
  }
}
