/*
 * Pulls a JavaScript callback name out of the bridge request URL's query string and returns an
 * empty string unless it is a dotted identifier path.
 */
package jsbridge;

import analytics.util.Logger;
import analytics.util.NullUtils;

import java.net.URI;
import java.util.regex.Pattern;

public abstract class UrlUtil {
    /**
     * Accepts names like onData or app.cb_1.$x, where each dot-separated segment starts with a
     * letter, _ or $; spaces, brackets or parentheses fail, so only a name can be joined into the
     * evaluated code.
     */
    private static final Pattern FUNC_NAME_PATTERN =
            Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    public static String getFuncName(String scheme) {
        try {
            // A malformed scheme throws URISyntaxException, which the catch below turns into an
            // empty string.
            URI url = new URI(scheme);
            String query = url.getQuery();
            if (NullUtils.isNotNull(query)) {
                String[] params = query.split("&");
                for (String s : params) {
                    String[] keyValue = s.split("=");
                    // A pair must split into exactly two parts, so "funcName=" and "funcName=a=b"
                    // are skipped; the first two-part funcName decides the result, e.g.
                    // ?funcName=app.onData&x=1 gives "app.onData".
                    if (keyValue.length == 2 && keyValue[0].equals("funcName")) {
                        if (FUNC_NAME_PATTERN.matcher(keyValue[1]).matches()) {
                            return keyValue[1];
                        }
                        Logger.warn("UrlUtil", "funcName is not a function name");
                        return "";
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("UrlUtil", "analysisUrl err", e);
        }
        return "";
    }
}
