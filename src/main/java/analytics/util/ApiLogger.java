/*
 * Formats debug log lines recording that a public API method was called, optionally followed by
 * its arguments. Callers chain addParam on a ParamLogBuilder and pass it to logOpenApiWithParams,
 * which picks the short or the multi-line form by whether any parameter was added; logOpenApi
 * gives the short form directly.
 */
package analytics.util;

public abstract class ApiLogger {

    public static class ParamLogBuilder {
        private final StringBuilder builder = new StringBuilder();

        /**
         * Each pair becomes one line indented by ten spaces, with a newline before every pair but
         * the first, so addParam("a", 1).addParam("b", null) yields two lines ending "a = 1" and
         * "b = null"; returns this for chaining.
         */
        public ParamLogBuilder addParam(String key, Object value) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append("          ")
                    .append(key)
                    .append(" = ")
                    .append(value == null ? "null" : value.toString());
            return this;
        }

        public String describe() {
            return builder.toString();
        }
    }

    public static void logOpenApiWithParams(String moduleTag, String methodName, ParamLogBuilder paramsBuilder) {
        String logMessage;
        // Reads the builder's length directly, so an unused builder gives the one-line message;
        // paramsBuilder must not be null.
        if (paramsBuilder.builder.length() == 0) {
            logMessage = String.format("Open API [%s] invoked.", methodName);
        } else {
            logMessage = "Open API [" + methodName + "] invoked with parameters:\n" + paramsBuilder.describe();
        }
        Logger.debug(moduleTag, logMessage);
    }

    public static void logOpenApi(String moduleTag, String methodName) {
        Logger.debug(moduleTag, String.format("Open API [%s] invoked.", methodName));
    }
}
