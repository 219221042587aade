/*
 * Requests a deferred deep link from the server and races it against a one-second timeout,
 * reporting through a DeferredCallback. requestDeferredDeeplink builds a signed request tagged
 * with this instance's fixed requestId, queues it, and schedules the timeout under the same id.
 * handleResponse and handleError cancel that timeout, then ignore the result if timedOut is set or
 * the request was cancelled. onTimeout sets timedOut and cancels queued requests carrying the tag.
 * resultCode and turlId are shared state: resultCode holds the request duration on a server
 * answer, -1 on errors and -2 when the timeout cancelled the request.
 */
package analytics;

import analytics.util.Logger;
import analytics.util.NullUtils;

import android.text.TextUtils;
import android.util.Pair;

import com.reyun.solar.engine.network.ParseError;
import com.reyun.solar.engine.network.Request;
import com.reyun.solar.engine.network.VolleyError;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.network.RequestQueue;

import org.json.JSONObject;

/**
 * DeferredDeeplink管理类
 * <p>获取deferredDeeplink延迟深度链接及相关回调</p>
 */
public class DeferredDeeplinkManager {

  /**
   * Double-checked lazy singleton; volatile ensures other threads see a fully constructed
   * instance.
   */
  public volatile static DeferredDeeplinkManager instance = null;
  /**
   * Reset at each request start and set by onTimeout; once set, late responses and errors for that
   * request are dropped.
   */
  public final AtomicBoolean timedOut = new AtomicBoolean(false);
  /**
   * Generated once per instance, so every request made through the singleton shares this tag and
   * timeout key.
   */
  public final String requestId = UUID.randomUUID().toString();
  public int resultCode;
  public String turlId;

  public static DeferredDeeplinkManager getInstance() {
    if (instance == null) {
      synchronized (DeferredDeeplinkManager.class) {
        if (instance == null) {
          instance = new DeferredDeeplinkManager();
        }
      }
    }
    return instance;
  }

  private void handleError(VolleyError volleyError, DeferredCallback callback, Request request) {
    try {
      // Cancelled first so a pending timeout does not also act on a request that has already
      // failed.
      SolarEngineSdk.getInstance().getDelayedTaskScheduler().cancelTimeout(requestId);
      if (timedOut.get()) {
        Logger.debug("DeferredDeeplinkManager", "handlerError break: timeout");
        return;
      }
      if (request.isCanceled()) {
        Logger.debug("DeferredDeeplinkManager", "handlerError break: canceled");
        return;
      }
      // When a network response exists, its body bytes are logged as a numeric array; otherwise
      // the error itself is logged.
      Logger.warn("DeferredDeeplinkManager",
          "deferredDeeplink error: msg = " + (volleyError.networkResponse == null ? volleyError
              : Arrays.toString(volleyError.networkResponse.data)));
      if (volleyError.networkResponse != null) {
        int code = volleyError.networkResponse.statusCode;
        byte[] data = volleyError.networkResponse.data;
        String dataStr = Arrays.toString(data);
        Logger.warn("DeferredDeeplinkManager", "deferredDeeplink error: data = " + dataStr);
        Logger.warn("DeferredDeeplinkManager", "deferredDeeplink error: code = " + code);
      }
      resultCode = -1;
      // 1101 marks a body that could not be parsed and 1104 any other network error; both report
      // resultCode -1.
      if (volleyError instanceof ParseError) {
        callback.onFailure(resultCode, 1101);
      } else {
        callback.onFailure(resultCode, 1104);
      }
    } catch (Exception e) {
      resultCode = -1;
      callback.onFailure(resultCode, 1101);
      Logger.warn("DeferredDeeplinkManager", "onErrorResponse Exception: " + e);
    }
  }

  private void onTimeout(DeferredDeeplinkRequest deeplinkRequest, DeferredCallback callback,
      String name) {
    // Set before cancelling so a response racing with the timeout is discarded by handleResponse.
    timedOut.set(true);
    Logger.warn("DeferredDeeplinkManager", "deferredDeeplink error: timeout");
    // Cancels every queued request whose tag equals the name passed by the scheduler, which is
    // requestId as scheduled in requestDeferredDeeplink.
    RequestQueue.getInstance().cancelAll(request -> TextUtils.equals(name, String.valueOf(request.getTag())));
    // Failure 1102 with -2 is reported only if the cancel reached this request; otherwise no
    // callback is made here.
    if (deeplinkRequest.isCanceled()) {
      resultCode = -2;
      callback.onFailure(resultCode, 1102);
    }
  }

  private void handleResponse(JSONObject response, DeferredCallback callback, Request request) {
    try {
      SolarEngineSdk.getInstance().getDelayedTaskScheduler().cancelTimeout(requestId);
      if (timedOut.get()) {
        Logger.debug("DeferredDeeplinkManager", "handlerResponse break: timeout");
        return;
      }
      if (request.isCanceled()) {
        Logger.debug("DeferredDeeplinkManager", "handlerResponse break: canceled");
        return;
      }
      // The request duration doubles as resultCode, as the callback documents; e.g. a 350 ms
      // request gives 350.
      resultCode = (int) request.getDuration();
      Logger.debug("DeferredDeeplinkManager", "handlerResponse duration: " + resultCode);
      Logger.debug("DeferredDeeplinkManager", "handlerResponse success: " + response.toString());
      // optInt returns 0 when status is missing, so a body without status takes the status-0
      // branch.
      int status = response.optInt("status");
      switch (status) {
        case 0:
          // sedpStatus
          boolean sedpStatus = response.optBoolean("sedp_status");
          if (sedpStatus) {
            //数据
            JSONObject data = response.optJSONObject("data");
            if (NullUtils.isNull(data)) {
              callback.onFailure(resultCode, 1106);
            } else {
              //sedp_link
              String sedpLink = data.getString("sedp_link");
              //urlScheme
              String urlScheme = data.getString("sedp_urlscheme");
              //当匹配状态sedp_status为true时，回传turl_id
              String tUrlId = data.getString("turl_id");
              // Only non-empty values are copied into the result, and turlId is stored for
              // getTurlId only when the server sent one.
              JSONObject jsonObject = new JSONObject();
              if (NullUtils.isNotEmpty(sedpLink)) {
                jsonObject.put("sedp_link", sedpLink);
              }
              if (NullUtils.isNotEmpty(tUrlId)) {
                this.turlId = tUrlId;
                jsonObject.put("turl_id", tUrlId);
              }
              if (NullUtils.isNotEmpty(urlScheme)) {
                jsonObject.put("sedp_urlscheme", urlScheme);
              }
              callback.onSuccess(resultCode, jsonObject);
            }
          } else {
            callback.onFailure(resultCode, 1106);
          }
          break;
        // Status 100 maps to 1105; every other non-zero status maps to 1104.
        case 100:
          callback.onFailure(resultCode, 1105);
          break;
        default:
          callback.onFailure(resultCode, 1104);
          break;
      }
    } catch (Exception e) {
      resultCode = -1;
      callback.onFailure(resultCode, 1101);
      Logger.warn("DeferredDeeplinkManager", "onResponse Exception: " + e);
    }
  }

  private DeferredDeeplinkRequest buildRequest(Map headers, JSONObject object,
      DeferredCallback callback) {
    // Both handlers capture the callback passed to this call, so each request reports to the
    // caller that started it.
    DeferredDeeplinkRequest request = new DeferredDeeplinkRequest(object,
        (VolleyError error, Request req) -> handleError(error, callback, req),
        (response, req) -> handleResponse((JSONObject) response, callback, req));
    // Caching and retries on server errors are enabled; the retry timing comes from
    // DeferredDeeplinkRequest.
    request.setShouldCache(true);
    request.setShouldRetryServerErrors(true);
    request.setHeaders(headers);
    request.setParams(Collections.emptyMap());
    return request;
  }

  public int getResultCode() {
    return resultCode;
  }

  public String getTurlId() {
    return turlId;
  }

  public void requestDeferredDeeplink(DeferredCallback callback) {
    Logger.debug("DeferredDeeplinkManager", "request deferred deeplink");
    Map headers = SolarEngineUtils.getRequestHeaders();
    Pair<JSONObject, String> data = RequestBodyBuilder.composeBody();
    // The signature from composeBody goes into the Sig header, which needs the headers map to
    // accept put.
    headers.put("Sig", data.second);
    Logger.debug("DeferredDeeplinkManager", "start request: body = " + data.first.toString());
    Logger.debug("DeferredDeeplinkManager", "start request: si = " + data.second);
    DeferredDeeplinkRequest request;
    // Reset before queuing so a timeout from an earlier call does not cause this call's response
    // to be dropped.
    timedOut.set(false);
    request = buildRequest(headers, data.first, callback);
    request.setTag(requestId);
    RequestQueue.getInstance().add(request);
    // 1 秒后超时
    SolarEngineSdk.getInstance().getDelayedTaskScheduler()
        .scheduleTimeout(requestId, 1000L,
            name -> onTimeout(request, callback, name));
  }


  /**
   * resultCode is the duration on a server answer, -1 on errors and -2 on timeout; errorCode is
   * one of 1101, 1102, 1104, 1105 or 1106.
   */
  public interface DeferredCallback {

    /**
     * 延迟深层链接获取失败时回调
     *
     * @param resultCode 请求耗时
     * @param errorCode 错误码
     */
    void onFailure(int resultCode, int errorCode);

    /**
     * 延迟深层链接获取成功时回调
     *
     * @param resultCode 请求耗时
     * @param jsonObject 具体数据
     */
    void onSuccess(int resultCode, JSONObject jsonObject);
  }
}
