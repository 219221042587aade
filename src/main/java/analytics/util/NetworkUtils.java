/*
 * Classifies the device's current connection into the integer codes listed in the class comment,
 * for use in deciding whether network work may proceed. getNetworkType checks for an active
 * network and then Wi-Fi through network capabilities, and hands the remaining cases to
 * getNetworkTypeCode. getNetworkStatus is a separate path through per-type NetworkInfo that hands
 * connected mobile data to getCellularNetworkType. isNetworkAvailable turns getNetworkType's code
 * and the SDK configuration into a yes or no answer, and missing permissions or caught exceptions
 * yield code 1.
 */
package analytics.util;

import analytics.SolarEngineSdk;
import analytics.permission.PermissionUtils;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 网络类型返回值: 0 无网络, 1 未知, 2 2G, 3 3G, 4 4G, 5 5G, 9 WIFI
 */
public abstract class NetworkUtils {

    /**
     * Without ACCESS_NETWORK_STATE it logs and returns 1. Wi-Fi is checked first, so a device on
     * both Wi-Fi and mobile data reports 9; connected mobile data is refined by
     * getCellularNetworkType, neither connected gives 0, and any Throwable falls through to 1.
     */
    public static int getNetworkStatus(Context context) {
        try {
            if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                Logger.error("NetworkManager", "not found 请在AndroidManifest.xml文件注册权限" + Manifest.permission.ACCESS_NETWORK_STATE);
                return 1;
            }
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (NullUtils.isNotNull(wifiInfo) && wifiInfo.isConnected()) {
                return 9;
            } else {
                NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (NullUtils.isNotNull(mobileInfo) && mobileInfo.isConnected()) {
                    return getCellularNetworkType(context);
                } else {
                    return 0;
                }
            }
        } catch (Throwable e) {
            Logger.error("NetworkManager", e.getMessage());
        }
        return 1;
    }

    /**
     * Maps the telephony network type using a shorter list than getNetworkTypeCode, so HSPA yields
     * 1 here but 3 there. Without READ_PHONE_STATE, and for any type not listed, the result is 1.
     */
    public static int getCellularNetworkType(Context context) {
        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return 1;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = telephonyManager.getNetworkType();
        // 3G   联通的3G为UMTS或HSDPA 电信的3G为EVDO
        if (networkType == TelephonyManager.NETWORK_TYPE_UMTS
                || networkType == TelephonyManager.NETWORK_TYPE_HSDPA) {
            return 3;
        } else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE || networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
            // 2G   移动和联通的2G为GPRS或EGDE，电信的2G为CDMA
            return 2;
        } else if (networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            return 3;
        } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            return 4;
        } else if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
            return 5;
        } else if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            return 1;
        } else {
            return 1;
        }
    }


    /**
     * A null context counts as available. Code 0 gives false; otherwise the configuration's
     * any-network flag allows everything, and without it only the 2G code 2 is refused, so 2G with
     * the flag off gives false while 1 (unknown) gives true.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (NullUtils.isNull(context)) {
            return true;
        }
        int networkType = getNetworkType(context);
        if (networkType == 0) {
            return false;
        }
        if (SolarEngineSdk.getInstance().getConfig().isAnyNetworkAllowed()) {
            return true;
        }
        return networkType != 2;
    }

    //当前有无网络
    public static boolean hasActiveNetwork(ConnectivityManager connectivityManager) {
        if (connectivityManager == null) {
            return false;
        }
        // Each lookup here returns null when there is no usable network, and each null means
        // false; a present network must still pass hasAnyTransport.
        Network activeNet = connectivityManager.getActiveNetwork();
        if (activeNet == null) {
            return false;
        }
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(activeNet);
        if (nc == null) {
            return false;
        }
        return hasAnyTransport(nc);
    }

    /**
     * True if the capabilities list any of the checked transports, or if the network is marked
     * validated even without one of them; null gives false.
     */
    public static boolean hasAnyTransport(NetworkCapabilities nc) {
        if (nc == null) return false;
        return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || nc.hasTransport(7)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Unlike hasActiveNetwork this does not accept a null manager, so callers check for null
     * first, as getNetworkType does.
     */
    public static boolean isWifiConnected(ConnectivityManager connectivityManager) {
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (nc != null) {
                return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        }
        return false;
    }

    /**
     * 获取网络状态，wifi,3g,2g,无网络。
     */
    public static int getNetworkTypeCode(Context context, TelephonyManager telephonyManager, ConnectivityManager connectivityManager) {
        //如果有网络但无READ_PHONE_STATE权限则返回未知UNKNOWN
        if (!PermissionUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return 1;
        }
        // Stays 0, which is NETWORK_TYPE_UNKNOWN, when there is no telephony manager or the lookup
        // throws.
        int networkSubtype = 0;
        if (NullUtils.isNotNull(telephonyManager)) {
            // On API 30 and above the data network type is read only with carrier privileges;
            // otherwise getNetworkType is used, with exceptions logged and ignored.
            if (Build.VERSION.SDK_INT >= 30 && telephonyManager.hasCarrierPrivileges()) {
                networkSubtype = telephonyManager.getDataNetworkType();
            } else {
                try {
                    networkSubtype = telephonyManager.getNetworkType();
                } catch (Exception e) {
                    Logger.error("NetworkManager", e.getMessage());
                }
            }
        }
        // From API 30 an unknown type is final and gives 1; on older releases the subtype of the
        // active NetworkInfo is tried instead.
        if (networkSubtype == TelephonyManager.NETWORK_TYPE_UNKNOWN && Build.VERSION.SDK_INT >= 30) {
            return 1;
        }
        if (networkSubtype == TelephonyManager.NETWORK_TYPE_UNKNOWN && connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                networkSubtype = info.getSubtype();
            }
        }
        // Groups radio technologies into 2, 3, 4 or 5; any value not listed, including an unknown
        // the fallback could not resolve, gives 1.
        switch (networkSubtype) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
        }
        return 1;
    }

    /**
     * 获取网络状态，wifi,3g,2g,无网络。
     */
    public static int getNetworkType(Context context) {
        // Order matters: lack of an active network is checked before Wi-Fi so 0 wins, and Wi-Fi
        // before telephony so 9 wins over a cellular code. A null connectivity manager skips both
        // checks and goes straight to getNetworkTypeCode, and any exception gives 1.
        try {
            if (!PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                Logger.error("NetworkManager", "not found 请在AndroidManifest.xml文件注册权限" + Manifest.permission.ACCESS_NETWORK_STATE);
                return 1;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            //如果当前没有网络则直接返回无网络
            if (connectivityManager != null && !hasActiveNetwork(connectivityManager)) {
                return 0;
            }
            if (connectivityManager != null && isWifiConnected(connectivityManager)) {
                return 9;
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return getNetworkTypeCode(context, telephonyManager, connectivityManager);
        } catch (Exception e) {
            return 1;
        }
    }


}
