/*
 * Wires the Flutter plugin to the VPN code. On engine attach it initialises the two bridges with
 * the application context and binds one implementation to each channel API. On detach it unbinds
 * them by passing null. The activity callbacks keep the current activity in a companion field. The
 * static notification helpers read that field: a permission request needs an activity, while
 * opening settings can fall back to the application context.
 */
package com.torlanex.trusttunnel.vpn_plugin

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * The plugin that the Flutter engine loads: it registers the four channel APIs on attach and
 * removes them on detach, and keeps the current activity while one is attached.
 */
class VpnPlugin : FlutterPlugin, ActivityAware {

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val context = binding.applicationContext
    // The application context is used, so nothing here holds an activity; openNotificationSettings
    // falls back to VpnControlBridge.applicationContext() when no activity is attached.
    VpnControlBridge.init(context)
    PerAppVpnBridge.INSTANCE.init(context)
    val messenger = binding.binaryMessenger
    IVpnManager.setUp(messenger, VpnManagerImpl(context))
    IVpnControl.setUp(messenger, VpnControlImpl(context))
    IAnalytics.setUp(messenger, AnalyticsImpl(context))
    IDeepLink.setUp(messenger, DeepLinkImpl())
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val messenger = binding.binaryMessenger
    // Passing null in place of an implementation removes that API's handler from the messenger.
    IVpnManager.setUp(messenger, null)
    IVpnControl.setUp(messenger, null)
    IAnalytics.setUp(messenger, null)
    IDeepLink.setUp(messenger, null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    currentActivity = binding.activity
  }

  /**
   * Between this and onReattachedToActivityForConfigChanges, the companion helpers act as if no
   * activity were attached.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    currentActivity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    currentActivity = binding.activity
  }

  override fun onDetachedFromActivity() {
    currentActivity = null
  }

  companion object {
    /**
     * Identifies this request in the activity's permission-result callback.
     */
    private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 7301

    @Volatile
    private var currentActivity: Activity? = null

    fun getCurrentActivity(): Activity? = currentActivity

    fun areNotificationsEnabled(context: Context): Boolean =
      (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()

    /** From Android 13 posting also needs the runtime notification permission. */
    fun canPostNotifications(context: Context): Boolean {
      // Below Android 13 there is no runtime permission, so only the app-level notification switch
      // decides.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
      ) {
        return false
      }
      return areNotificationsEnabled(context)
    }

    /** Asks through the current activity; without one, or when granted already, nothing happens. */
    fun requestNotificationPermissionIfNeeded() {
      val activity = currentActivity ?: return
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
      ) {
        return
      }
      activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST_CODE)
    }

    /** Opens this app's notification settings, from the activity when there is one. */
    fun openNotificationSettings() {
      // Without an activity or an application context the call does nothing.
      val context: Context = currentActivity ?: VpnControlBridge.applicationContext() ?: return
      val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
      // context.
      if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    }
  }
}
