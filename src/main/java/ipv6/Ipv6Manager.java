/*
 * Runs a single background lookup of a globally routable IPv6 address, stores it, marks the "ipv6"
 * dependency ready, then calls every listener that waited. An atomic flag lets start launch the
 * lookup only once. addListener and the lookup task share the listener list, done and result under
 * the instance lock, so each listener is called exactly once.
 */
package ipv6;

import analytics.SolarEngineSdk;
import analytics.util.Logger;
import analytics.util.ThreadPools;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Looks up the device's global IPv6 address once per process and tells its listeners.
 */
public class Ipv6Manager {
    private static final Ipv6Manager INSTANCE = new Ipv6Manager();
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final List<Listener> listeners = new ArrayList<>();
    private boolean done;
    /**
     * Stays 1 (none) until the lookup ends; address stays "" until then, which is also what a
     * failed lookup leaves.
     */
    private int result = 1;
    private volatile String address = "";

    public interface Listener {
        /**
         * @param result 0 found, 1 none
         */
        void onResult(int result, String address);
    }

    public static Ipv6Manager getInstance() {
        return INSTANCE;
    }

    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        ThreadPools.executeCommon(() -> {
            String found = findGlobalAddress();
            List<Listener> waiting;
            // Result, done and the listener snapshot change together under the lock. addListener
            // therefore either queues its listener before the snapshot is taken, or sees done and
            // calls back itself.
            synchronized (this) {
                address = found;
                result = found.isEmpty() ? 1 : 0;
                done = true;
                waiting = new ArrayList<>(listeners);
                listeners.clear();
            }
            Logger.debug("Ipv6Manager", "ipv6 result = " + result + " address = " + found);
            SolarEngineSdk.getInstance().getDependencyRegistry().noticeDependencyReady("ipv6");
            // Callbacks run on the pool thread after the lock is released, so a slow listener does
            // not hold up addListener.
            for (Listener listener : waiting) {
                listener.onResult(result, found);
            }
        });
    }

    /**
     * Once the result is known a listener is called at once, else when it arrives.
     */
    public void addListener(Listener listener) {
        synchronized (this) {
            if (!done) {
                listeners.add(listener);
                return;
            }
        }
        listener.onResult(result, address);
    }

    public String getIpv6Address() {
        return address;
    }

    private static String findGlobalAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    // Skips loopback, link-local, site-local and wildcard addresses, and the mask
                    // keeps out the unique local range fc00::/7. The first address that remains
                    // wins.
                    if (a instanceof Inet6Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()
                            && !a.isSiteLocalAddress() && !a.isAnyLocalAddress()
                            && (a.getAddress()[0] & 0xfe) != 0xfc) {
                        String host = a.getHostAddress();
                        int scope = host.indexOf('%');
                        // Example: "2001:db8::1%wlan0" loses its scope suffix and becomes
                        // "2001:db8::1".
                        return scope < 0 ? host : host.substring(0, scope);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("Ipv6Manager", "ipv6 lookup error", e);
        }
        return "";
    }
}
