/*
 * Runs one HTTP queue per kind of traffic; each is a lazily created singleton with its own daemon
 * worker thread. add records the request in current and puts it into a priority queue tagged with
 * an arrival number. The worker takes entries one at a time, performs them unless cancelled, and
 * always removes them from current and inFlight afterwards. perform sends to the config's chosen
 * channel, parses a 2xx reply, and loops on 5xx or I/O errors while the request's flags and retry
 * policy allow. A request gets at most one delivery, and a cancelled one gets none. cancelAll
 * holds the lock on current to see waiting and running requests together.
 */
package analytics.network;

import analytics.util.Logger;

import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.Response;
import com.reyun.solar.engine.network.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends requests over HttpURLConnection on one daemon worker thread per queue, in priority then
 * arrival order, retrying by each request's retry policy and flags, and delivers the outcome on
 * that thread. Three queues: attribution/deep link/remote config, events, SDK logs.
 */
public class RequestQueue {

    public interface RequestFilter {
        boolean apply(Request request);
    }

    /**
     * Each constructor starts a worker thread, so a queue is created only on first use, through
     * its synchronized getter.
     */
    private static RequestQueue instance;
    private static RequestQueue eventQueue;
    private static RequestQueue logQueue;

    /**
     * Ordered by Entry.compareTo, so a later request with a higher priority overtakes earlier ones
     * with a lower priority.
     */
    private final PriorityBlockingQueue<Entry> waiting = new PriorityBlockingQueue<>();
    /**
     * Every request added and not yet finished, whether waiting or running. Its own monitor also
     * guards inFlight.
     */
    private final Set<Request> current = new HashSet<>();
    /**
     * Only a request that is being sent has an entry, so cancelAll can disconnect it mid-transfer;
     * a retry overwrites the entry with its new connection.
     */
    private final Map<Request, HttpURLConnection> inFlight = new HashMap<>();
    /**
     * Arrival counter that breaks ties, so requests of equal priority run first in, first out.
     */
    private final AtomicLong sequence = new AtomicLong();

    private RequestQueue(String name) {
        Thread worker = new Thread(this::work, "se-network-" + name);
        // Daemon, so a worker waiting in take never keeps the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue("default");
        }
        return instance;
    }

    public static synchronized RequestQueue getEventQueue() {
        if (eventQueue == null) {
            eventQueue = new RequestQueue("event");
        }
        return eventQueue;
    }

    public static synchronized RequestQueue getLogQueue() {
        if (logQueue == null) {
            logQueue = new RequestQueue("log");
        }
        return logQueue;
    }

    public void add(Request request) {
        synchronized (current) {
            // Recorded in current before it enters the queue, so cancelAll can reach it as soon as
            // the worker could take it.
            current.add(request);
        }
        waiting.add(new Entry(request, sequence.incrementAndGet()));
    }

    /**
     * Cancels every waiting or running request the filter accepts; a running one is disconnected.
     */
    public void cancelAll(RequestFilter filter) {
        synchronized (current) {
            for (Request request : current) {
                if (filter.apply(request)) {
                    // A waiting request is only flagged, and the worker skips it when taken. A
                    // running one is also disconnected: its I/O then throws and perform returns
                    // without delivering.
                    request.cancel();
                    HttpURLConnection connection = inFlight.get(request);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
    }

    private void work() {
        while (true) {
            Request request;
            try {
                request = waiting.take().request;
            } catch (InterruptedException e) {
                // An interrupt ends this worker, and the queue then stops processing.
                return;
            }
            try {
                if (!request.isCanceled()) {
                    perform(request);
                }
            } catch (Throwable t) {
                // Catches every Throwable, including one thrown from a delivery callback, so one
                // bad request cannot stop the worker.
                Logger.error("RequestQueue", "request failed", t);
            } finally {
                // Runs for cancelled and failed requests too, so neither collection keeps finished
                // requests.
                synchronized (current) {
                    current.remove(request);
                    inFlight.remove(request);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void perform(Request request) {
        VolleyError error;
        try {
            // Only this one channel is used, the primary or else the first added; no other channel
            // is tried on failure.
            RequestConfig.TimeoutConfig channel = request.getRequestConfig().getTimeoutConfig();
            request.setActiveChannel(channel);
            // The query is built once and reused by every retry; for example, url X with params
            // {a=1} gives X?a=1.
            String url = channel.getUrl() + query(request.getParams());
            while (true) {
                try {
                    NetworkResponse networkResponse = send(request, channel, url);
                    // A cancel that came during the send drops the reply without delivering
                    // anything.
                    if (request.isCanceled()) {
                        return;
                    }
                    // Only 2xx replies are parsed. A parse failure is delivered as the response's
                    // error and is not retried.
                    if (networkResponse.statusCode >= 200 && networkResponse.statusCode < 300) {
                        Response response = request.parseNetworkResponse(networkResponse);
                        if (response.isSuccess()) {
                            request.deliverResponse(response.result);
                        } else {
                            request.deliverError(response.error);
                        }
                        return;
                    }
                    error = new VolleyError(networkResponse);
                    // Any non-2xx status below 500, such as 304 or 404, ends the loop at once. A
                    // 5xx retries only when the request asks for server-error retries.
                    if (networkResponse.statusCode < 500 || !request.shouldRetryServerErrors()) {
                        break;
                    }
                } catch (IOException e) {
                    if (request.isCanceled()) {
                        return;
                    }
                    error = new VolleyError(e);
                    // I/O failures such as timeouts, refused connections or a disconnect retry
                    // only when the request allows connection-error retries.
                    if (!request.shouldRetryConnectionErrors()) {
                        break;
                    }
                }
                // The loop ends only by return, break or an exception. A VolleyError thrown by the
                // retry policy is delivered below as the final error. Since send reads
                // getCurrentTimeout on each attempt, a policy that raises its timeout here
                // lengthens the next connect timeout.
                request.getRetryPolicy().retry(error);
            }
        } catch (VolleyError e) {
            error = e;
        } catch (IOException | RuntimeException e) {
            error = new VolleyError(e);
        }
        // A cancelled request never receives a callback, on success or on failure.
        if (!request.isCanceled()) {
            request.deliverError(error);
        }
    }

    /**
     * Returns only after the whole body is read; the finally block always disconnects, even when
     * reading throws.
     */
    private NetworkResponse send(Request request, RequestConfig.TimeoutConfig channel, String url) throws IOException {
        long start = System.nanoTime();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        synchronized (current) {
            // Registered before any I/O, so a cancel during connecting or reading can disconnect
            // it.
            inFlight.put(request, connection);
        }
        try {
            boolean post = request.getRequestConfig().getMethod() == 1;
            connection.setRequestMethod(post ? "POST" : "GET");
            // The connect timeout comes from the retry policy and the read timeout from the
            // channel; for ConfigSettings these are 2500 ms and 60000 ms by default.
            connection.setConnectTimeout(request.getRetryPolicy().getCurrentTimeout());
            connection.setReadTimeout(channel.getTimeout());
            connection.setUseCaches(false);
            Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A GET never sends a body, even if the request has one.
            byte[] body = post ? request.getBody() : null;
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            Map<String, String> responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // Skips the status line, which HttpURLConnection reports under a null key, and
                // keeps only the first value of a repeated header.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    responseHeaders.put(header.getKey(), header.getValue().get(0));
                }
            }
            // For status 400 and above, the error stream is read so the error body still reaches
            // the caller; if it is null, read returns an empty array.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = read(in);
            // The time covers connecting, upload and the full body read, converted from
            // nanoseconds to milliseconds.
            return new NetworkResponse(status, data, responseHeaders, (System.nanoTime() - start) / 1000000L);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads to end of stream in 4096-byte chunks; try-with-resources closes the stream
            // even on failure.
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String query(Map<String, String> params) throws IOException {
        // With no params, no '?' is added at all.
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("?");
        for (Map.Entry<String, String> param : params.entrySet()) {
            // A length above 1 means a pair already follows the '?', so later pairs get '&'. For
            // example {a=1, b=x y} gives ?a=1&b=x+y, in the map's iteration order.
            if (sb.length() > 1) {
                sb.append('&');
            }
            // String.valueOf turns a null value into the text null rather than throwing.
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    private static final class Entry implements Comparable<Entry> {
        final Request request;
        final long order;

        Entry(Request request, long order) {
            this.request = request;
            this.order = order;
        }

        /**
         * Compares other against this, reversing the order, so the larger priority leaves the
         * queue first.
         */
        @Override
        public int compareTo(Entry other) {
            // HIGH before NORMAL before LOW, then first come first served.
            int byPriority = other.request.getPriority().compareTo(request.getPriority());
            // Equal priorities fall back to the arrival number; for example, orders 3 and 7 run 3
            // first.
            return byPriority != 0 ? byPriority : Long.compare(order, other.order);
        }
    }
}
