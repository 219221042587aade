/*
 * Parses an incoming re-engagement URI, checks its attribution parameters, and reports the outcome
 * to a caller callback and as an app re-engagement event. analyzeUri reads se_from, then sedp_link
 * and turl_id, and checks them according to the se_from value. It collects every other key=value
 * pair as a custom parameter and rebuilds a URL from the scheme, host, path and those pairs.
 * Callback codes are 1 for a null or empty URI, 2 for any failed check, and 0 with a
 * DeeplinkResult on success. The event is dispatched only on the success path, after the callback.
 */
package analytics;

import analytics.sdk.api.ResultCallback;
import analytics.util.Logger;
import analytics.util.NullUtils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics.model.AppReEngagementEventModel;
import analytics.model.DeeplinkResult;

/**
 * 深层次链接管理类
 * <p>用于拉活App</p>
 */
public class DeepLinkManager {

  public DeepLinkManager() {

  }

  /**
   * Returns the instance created when InstanceHolder is first loaded; the public constructor still
   * allows separate instances to be made.
   */
  public static DeepLinkManager getInstance() {
    return InstanceHolder.getInstance();
  }

  public void analyzeUri(Uri uri, ResultCallback resultCallback) {
    // 判空校验
    if (uri == null) {
      if (NullUtils.isNotNull(resultCallback)) {
        resultCallback.onResult(1, null);
      }
      return;
    }
    // regex:[se_from] 正则校验uri是否包含[se_from]
    Logger.debug("DeepLinkManager", "analysisUriAndReport: uri = " + uri);
    // Matching works on the whole string form, so every check below sees the raw, still-encoded
    // text.
    String urI = uri.toString();
    if (TextUtils.isEmpty(urI)) {
      if (NullUtils.isNotNull(resultCallback)) {
        resultCallback.onResult(1, null);
      }
      return;
    }
    // Only the first se_from occurrence counts, and its value runs up to the next '&'; e.g.
    // '...?se_from=links&x=1' yields 'links'.
    Pattern patternFra = Pattern.compile("se_from=([^&]+)");
    Matcher matcherFra = patternFra.matcher(urI);
    String fromStr = "";
    if (matcherFra.find()) {
      fromStr = matcherFra.group(1);
    }
    if (TextUtils.isEmpty(fromStr)) {
      if (NullUtils.isNotNull(resultCallback)) {
        resultCallback.onResult(2, null);
      }
      return;
    }
    //regex:[sedeplink在前的]分割uri参数
    Pattern patternSll = Pattern.compile("sedp_link=([^&]+)&.*?turl_id=([^&]+)");
    Matcher matcherSll = patternSll.matcher(urI);
    String seDplink = "";
    String turlId = "";
    if (matcherSll.find()) {
      seDplink = matcherSll.group(1);
      turlId = matcherSll.group(2);
    }
    //判空校验和分情况处理
    if (fromStr.equals("links")) {
      // Links 请求需校验 host、sedp_link、turl_id
      //  正则表达式模式
      String host = "";
      // Group 2 is the host: the text after "://" up to the first '/', ':', '?' or '#'.
      String regex = "^(\\w+)://([^/:?#]+)";
      // The pattern is anchored at the start and needs a word-character scheme followed by '://',
      // so a URI without one leaves host empty and is rejected.
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(urI);
      // 查找匹配
      if (matcher.find()) {
        // 获取域名部分
        host = matcher.group(2);
      }
      //判空校验
      if (TextUtils.isEmpty(host)) {
        if (NullUtils.isNotNull(resultCallback)) {
          resultCallback.onResult(2, null);
        }
        return;
      } else if (!host.matches("(.+\\.)?(us)?go\\.tracking-host\\.example")) {
        // Only the expected hosts and their subdomains pass.
        if (NullUtils.isNotNull(resultCallback)) {
          // String.matches must cover the whole host, so any subdomain prefix or the optional 'us'
          // prefix passes, but extra text after the expected domain fails.
          resultCallback.onResult(2, null);
        }
        return;
      } else if (NullUtils.isEmpty(seDplink) || NullUtils.isEmpty(turlId)) {
        if (NullUtils.isNotNull(resultCallback)) {
          resultCallback.onResult(2, null);
        }
        return;
      }
    } else if (fromStr.equals("urlscheme")) {
      // urlscheme sources skip the host check and need only both captured values.
      if (NullUtils.isEmpty(seDplink) || NullUtils.isEmpty(turlId)) {
        if (NullUtils.isNotNull(resultCallback)) {
          resultCallback.onResult(2, null);
        }
        return;
      }
    } else {
      // Any other se_from value, including different letter case, is rejected.
      if (NullUtils.isNotNull(resultCallback)) {
        resultCallback.onResult(2, null);
      }
      return;
    }
    // regex:不限制参数顺序分割自定义参数
    Map<String, String> customParams = new HashMap<>();
    // Scans the whole URI string, not just the query, and keys stop at '?', '&' or '='. A repeated
    // key keeps its last value because put overwrites.
    Pattern patternLast = Pattern.compile("([^?&=]+)=([^&]+)");
    Matcher matcherLast = patternLast.matcher(urI);
    String keyStr;
    while (matcherLast.find()) {
      keyStr = matcherLast.group(1);
      if (!TextUtils.isEmpty(keyStr)) {
        // These attribution keys are carried separately and kept out of the custom map.
        switch (keyStr) {
          case "sedp_urlscheme":
          case "sedp_link":
          case "download":
          case "turl_id":
          case "se_from":
            break;
          default:
            customParams.put(keyStr, matcherLast.group(2));
            break;
        }
      }
    }
    String scheme = uri.getScheme();
    String host = uri.getHost();
    String path = uri.getPath();
    // Built from the parsed Uri parts, so the original query and fragment are dropped here.
    String baseURL = scheme + "://" + host + path;
    //拼接带参数的完整url
    String newUrl = baseURL;
    if (!customParams.isEmpty()) {
      StringBuilder queryBuilder = new StringBuilder();
      boolean first = true;
      // HashMap iteration order is unspecified, so the parameter order in newUrl may differ from
      // the incoming URI.
      for (Map.Entry<String, String> entry : customParams.entrySet()) {
        if (!first) {
          queryBuilder.append("&");
        }
        queryBuilder.append(entry.getKey())
            .append("=")
            .append(entry.getValue());
        first = false;
      }
      newUrl = newUrl + "?" + queryBuilder;
    }
    Logger.debug("DeepLinkManager",
        "analysisUriAndReport: seDplink = " + seDplink + ", turlId = " + turlId + ", seFrom = "
            + fromStr + ", customParams = " + customParams + ", baseURL = " + baseURL + " , url = "
            + newUrl);
    DeeplinkResult deeplinkResult = new DeeplinkResult(seDplink, turlId, fromStr, customParams,
        baseURL, newUrl);
    // The callback runs before the event is built, so an exception thrown by the callback stops
    // the event from being dispatched.
    if (NullUtils.isNotNull(resultCallback)) {
      resultCallback.onResult(0, deeplinkResult);
    }
    // 上报 应用再营销事件
    AppReEngagementEventModel reEngagementEventModel = new AppReEngagementEventModel();
    reEngagementEventModel.sedpLink = seDplink;
    reEngagementEventModel.turlId = turlId;
    reEngagementEventModel.seFrom = fromStr;
    // The event carries the full original URI string, not the rebuilt newUrl.
    reEngagementEventModel.deeplinkUrl = urI;
    SolarEngineSdk.getInstance().dispatchEvent(EventFactory.createAppReEngagementEvent(reEngagementEventModel));
  }

  /**
   * The JVM initialises this holder once, on first access, so INSTANCE is created lazily and
   * thread-safely without locking.
   */
  public abstract static class InstanceHolder {

    public static final DeepLinkManager INSTANCE = new DeepLinkManager();

    public static DeepLinkManager getInstance() {
      return INSTANCE;
    }

  }
}
