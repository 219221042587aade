/*
 * Connects a Flutter method channel to Android services. onMethodCall sends each named call to
 * helpers that read package, device, locale, location and notification data, open the store
 * listing, go to the home screen, or start and log to the Facebook SDK. The application context
 * comes from onAttachedToEngine and the activity from the ActivityAware callbacks. Many branches
 * use context with !!, so a call made before attachment throws, and the catch in onMethodCall
 * turns that into an error reply. The location helpers return null instead of throwing, and some
 * branches reply with a fixed false or an error.
 */
package app.myapp.plugin

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.webkit.WebSettings

import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.facebook.FacebookSdk

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.Currency
import java.util.Locale

import org.json.JSONException

class MyAppPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /**
   * Assigned in onAttachedToEngine; onDetachedFromEngine uses it, so that callback relies on
   * attach having run first.
   */
  private lateinit var channel: MethodChannel
  /**
   * Application context from the engine binding; initFacebook and activateFacebookApp cast it to
   * Application.
   */
  private var context: Context? = null
  /**
   * Null while no activity is attached; only getImFcmNotificationParams reads it, and a null
   * activity gives an empty string there.
   */
  private var activity: Activity? = null

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // Clears the reference so a destroyed activity is not kept across a configuration change;
    // onReattachedToActivityForConfigChanges sets it again.
    this.activity = null
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The Dart side must open a channel with exactly this name, or its calls never reach this
    // handler.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "##@@_My_flutter_plugin_##@@")
    channel.setMethodCallHandler(this)
    this.context = flutterPluginBinding.applicationContext
  }

  override fun onDetachedFromActivity() {
    onDetachedFromActivityForConfigChanges()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  /**
   * The more specific NameNotFoundException is caught first and gets its own error code; every
   * other Exception becomes code "-1" with its message.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    try {
      when (call.method) {
        "getMyAppInfo" -> {
          // Flags 0 is enough because only the version fields are read.
          val info = context!!.packageManager.getPackageInfo(context!!.packageName, 0);
          // "bv" is the version code sent as a string, and "ua" is the WebView user agent,
          // URL-encoded here.
          result.success(hashMapOf(
            "v" to info.versionName,
            "bv" to getVersionCode(info).toString(),
            "dn" to getDeviceName(),
            "deviceMode" to getDeviceMode(),
            "os" to (Build.VERSION.RELEASE ?: ""),
            "ua" to URLEncoder.encode(getUserAgent(), "utf-8")
          ))
        }
        "openGoogleMyInfo" -> {
          try {
            // A failure to open the store is only printed, so this call still replies true.
            openOwnStoreListing(context!!)
          } catch (e: Exception) {
            e.printStackTrace()
          }
          result.success(true)
        }

        "hideMyAppToHome" -> {
          val intent = Intent()
          intent.setAction(Intent.ACTION_MAIN)
          intent.addCategory(Intent.CATEGORY_HOME)
          // NEW_TASK is needed because the intent is started from the application context, not
          // from an activity.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          context!!.startActivity(intent)
          result.success(true)
        }

        "queryMyAppCache" -> {
          result.success(AppCacheManager.getCacheSize(context!!))
        }
        "getImFcmNotificationParams" -> {
          try {
            // With no attached activity, activity?.intent is null and the reply is an empty
            // string.
            result.success(getNotificationMessage(activity?.intent))
          } catch (e: Throwable) {
            result.error("-1", e.message, null)
          }
        }

        "clearMyAppCache" -> {
          AppCacheManager.clearCache(context!!)
          result.success(true)
        }

        "getMyAppUserCountry" -> {
          result.success(getCountryCode(context!!))
        }
        "getLastKnownLocation" -> {
          // Order is criteria provider first, then network, then GPS; null means no fix or no
          // context.
          val location = getLastKnownLocation()
          if (location == null) {
            result.success(null)
          } else {
            result.success(hashMapOf("longitude" to location.longitude, "latitude" to location.latitude))
          }
        }
        "queryMyLocation" -> {
          // Scans every enabled provider for the most accurate cached fix.
          val location = getBestLocation()
          if (location == null) {
            result.success(null)
          } else {
            result.success(hashMapOf("longitude" to location.longitude, "latitude" to location.latitude))
          }
        }

        "appEventByAf" -> {
          // These branches reply false without doing any work.
          result.success(false)
        }
        "appEventAfCreate" -> {
          result.success(false)
        }

        "createAwsFileInstance" -> {
          result.success(false)
        }

        "appEventByFacebook" -> {
          val money = call.argument<Double>("money")
          if (money != null) {
            logPurchase(money)
            result.success(true)
          } else {
            // A missing "money" argument is answered with an error, and nothing is logged.
            result.error("-1", "error name", null)
          }
        }

        "facebookInit" -> {
          // Null id or token become empty strings inside initFacebook.
          initFacebook(call.argument("fbId"), call.argument("fbToken"))
          result.success(true)
        }

        "awsFileUpload" -> {
          // Always answered with an error and an empty message.
          result.error("-1", "", null);
        }
      }
    } catch (e: PackageManager.NameNotFoundException) {
      result.error("Name not fount", e.message, null)
    } catch (e: Exception) {
      e.printStackTrace()
      result.error("-1", e.message, null)
    }
  }

  private fun initFacebook(fbId: String?, fbToken: String?) {
    if (FacebookSdk.isInitialized()) return // Facebook has been initialized
    // Id and token are set before sdkInitialize; the early return above makes repeat calls do
    // nothing.
    FacebookSdk.setApplicationId(fbId ?: "")
    FacebookSdk.setClientToken(fbToken ?: "")
    FacebookSdk.sdkInitialize(context!!)
    FacebookSdk.setAdvertiserIDCollectionEnabled(true)
    FacebookSdk.setAutoLogAppEventsEnabled(true)
    FacebookSdk.setAutoInitEnabled(true)
    FacebookSdk.fullyInitialize()
    FacebookSdk.setAutoLogAppEventsEnabled(true)
    // The cast to Application throws if the context is not one; that exception reaches the catch
    // in onMethodCall.
    AppEventsLogger.activateApp(context as Application)
    activateFacebookApp()
  }

  private fun activateFacebookApp() {
    try {
      val appEventsLogger = AppEventsLogger.newLogger(context as Application) //第一个参数就是上下文
      // Errors here are only logged, so initialization still counts as done.
      appEventsLogger.logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP)
    } catch (e: Exception) {
      Log.e("[Facebook]", "facebook启动" + e.message)
    }
  }

  private fun logPurchase(money: Double?) {
    try {
      // Only positive amounts are logged; for zero or a negative value a logger is created but no
      // event is sent.
      var flag = money != null && money > 0
      val bundle = Bundle()
      val logger = AppEventsLogger.newLogger(context!!)
      if (flag) {
        // The amount also goes into the bundle as text, e.g. 9.99 becomes "9.99", and the purchase
        // is logged in USD.
        bundle.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, money.toString())
        logger.logPurchase(BigDecimal(money!!), Currency.getInstance("USD"), bundle)
      }
    } catch (e: Throwable) {
      e.printStackTrace()
      Log.e("appEventByFacebook", "" + e.message)
    }
  }


  /**
   * locales[0] is the first locale in the user's preference list.
   */
  private fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]

  // Most accurate last known fix over all enabled providers, else the criteria-based one
  private fun getBestLocation(): Location? {
    // Returns null when the engine has not supplied a context.
    val cx = context ?: return null
    var location: Location? = null
    try {
      val locationManager = cx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      val allProviders = locationManager.getProviders(true)
      for (item in allProviders) {
        val l = locationManager.getLastKnownLocation(item)
        // A smaller accuracy value means a tighter radius in meters, so a 5 m GPS fix replaces a
        // 40 m network fix.
        if (l != null && (location == null || l.accuracy < location.accuracy)) {
          location = l
        }
      }
      if (location == null) {
        // Used only when no enabled provider had a cached fix.
        location = getBestLastKnownLocation(locationManager)
      }
    } catch (e: Throwable) {
      e.printStackTrace()
      Log.e("Location", "" + e.message)
      // Errors such as a missing location permission give null, not a partial result.
      return null
    }
    return location
  }

  private fun getLastKnownLocation(): Location? {
    val cx = context ?: return null
    var location: Location? = null
    try {
      val locationManager = cx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
      // If this throws, location is still null; a non-null fix has already been returned, so the
      // catch below returns null.
      location = getBestLastKnownLocation(locationManager)
      if (location != null) {
        return location
      }
      val allProviders = locationManager.getProviders(true)
      // Network is preferred over GPS; if neither is enabled the result is null.
      val provider = if (allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
        LocationManager.NETWORK_PROVIDER
      } else {
        if (allProviders.contains(LocationManager.GPS_PROVIDER)) {
          LocationManager.GPS_PROVIDER
        } else {
          null
        }
      }
      if (provider == null) {
        return null
      }
      location = locationManager.getLastKnownLocation(provider)
    } catch (e: Throwable) {
      e.printStackTrace()
      Log.e("getLastKnownLocation", "" + e.message)
    }
    return location
  }


  @SuppressLint("MissingPermission")
  private fun getBestLastKnownLocation(locationManager: LocationManager): Location? {
    val criteria = Criteria()
    // Coarse accuracy at low power with cost allowed; getBestProvider with true considers only
    // enabled providers.
    criteria.accuracy = Criteria.ACCURACY_COARSE
    criteria.isAltitudeRequired = false
    criteria.isBearingRequired = false
    criteria.isCostAllowed = true
    criteria.powerRequirement = Criteria.POWER_LOW

    val provider = locationManager.getBestProvider(criteria, true)
    // Checks for an empty name as well as null before querying.
    if (provider != null && provider.isNotEmpty()) {
      return locationManager.getLastKnownLocation(provider)
    }
    return null
  }

  @SuppressLint("MissingPermission")
  private fun getCountryCode(context: Context): String {
    try {
      // The safe cast falls back to the locale's country when no telephony service is available.
      val telephonyManager = context
        .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        ?: return getLocale(context).country
      val countryCode = telephonyManager.networkCountryIso
      if (countryCode == null || countryCode.isEmpty()) {
        return getLocale(context).country
      } else {
        // networkCountryIso is lower case, e.g. "us", so it is upper-cased to "US" to match
        // Locale.country.
        return countryCode.uppercase()
      }
    } catch (e: Exception) {
      // Any failure gives an empty country code.
      return ""
    }
  }

  private fun getVersionCode(pi: PackageInfo): Long {
    // API level 28 added getLongVersionCode; older releases only have the int versionCode.
    return if (Build.VERSION.SDK_INT >= 28) {
      pi.getLongVersionCode()
    } else {
      pi.versionCode.toLong()
    }
  }

  private fun getUserAgent(): String {
    return try {
      // If the WebView user agent cannot be read, the result is an empty string, which stays empty
      // after encoding.
      WebSettings.getDefaultUserAgent(context!!)
    } catch (e: Exception) {
      e.printStackTrace()
      ""
    }
  }

  private fun getDeviceName(): String {
    // The setting may be unset; a name like "Tab 1" is returned encoded as "Tab+1".
    val deviceName =
      Settings.Global.getString(context!!.contentResolver, Settings.Global.DEVICE_NAME)
    if (deviceName != null && deviceName.isNotEmpty()) {
      return URLEncoder.encode(deviceName, "utf-8");
    } else {
      return ""
    }
  }

  private fun getDeviceMode(): String {
    // The result is manufacturer_model, e.g. "Acme" and "X 1" give "Acme_X 1". The space is code
    // 32, so the model stays unencoded, while the manufacturer is always encoded. If either value
    // is empty, the result is an empty string.
    val deviceModel = Build.MODEL
    if (deviceModel.isNotEmpty()) {
      val deviceManufacturer = Build.MANUFACTURER
      if (deviceManufacturer.isNotEmpty()) {
        return URLEncoder.encode(deviceManufacturer, "utf-8") + "_" +
            encodeUserAgent(deviceModel)
      }
    }
    return ""
  }

  // Strips line breaks and URL-encodes the text when a control or non-ASCII character is found
  private fun encodeUserAgent(userAgent: String?): String {
    if (TextUtils.isEmpty(userAgent)) {
      return ""
    }
    // Only "\n" is removed; a "\r" or any other control character still triggers encoding of the
    // whole string.
    var newUserAgent = userAgent!!.replace("\n", "")
    for (i in 0 until newUserAgent.length) {
      val c = newUserAgent[i]
      // Codes 0–31 are control characters, and 127 and above cover DEL and non-ASCII text.
      if (c.code <= 31 || c.code >= 127) {
        try {
          // The whole string is encoded once, and the early return ends the scan.
          newUserAgent = URLEncoder.encode(newUserAgent, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
          e.printStackTrace()
          return ""
        }
        return newUserAgent
      }
    }
    return newUserAgent
  }

  private fun openOwnStoreListing(context: Context) {
    // Opens this app's own listing.
    val appPackage = context.packageName
    openStoreListing(context, appPackage)
  }

  private fun openStoreListing(context: Context, appPackage: String?) {
    if (appPackage != null) {
      try {// Try the market:// link first
        val uri = Uri.parse("market://details?id=$appPackage")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
          // setPackage limits the intent to the Play Store app; if it is missing, startActivity
          // throws and the web fallback runs.
          setPackage("com.android.vending")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
      } catch (anfe: Exception) {// Fall back to the web listing on Google Play
        anfe.printStackTrace()
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=$appPackage")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If this start also fails, the exception goes to the caller, which catches it in
        // openGoogleMyInfo.
        context.startActivity(intent)
      }
    }
  }

  private fun getNotificationMessage(intent: Intent?): String {
    val data = intent?.extras
    return if (data != null) {
      try {
        // An absent "message" extra, or one that is not a String, gives null, which becomes an
        // empty string.
        data.getString("message") ?: ""
      } catch (e: JSONException) {
        Log.e("FcmNotification", "推送数据解析错误===${e.message}")
        e.printStackTrace()
        ""
      }
    } else {
      ""
    }
  }
}
