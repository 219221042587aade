/*
 * Sends a method call over the named channel on a started MainActivity's Flutter engine and
 * records the reply. Reply holds which of the three Result callbacks fired, with its payload.
 */
package com.dordatia.dordatia;

import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side: calls a method on MyAppPlugin's channel of a started MainActivity. */
final class Dart {
    static final String CHANNEL = "##@@_My_flutter_plugin_##@@";

    /** The reply: kind is "success", "error", "notImplemented" or "no reply". */
    static final class Reply {
        /**
         * Stays "no reply" when no callback has fired by the time call returns.
         */
        String kind = "no reply";
        Object value;
        String code;
        String message;

        @Override
        public String toString() {
            // Only error and success carry details; notImplemented and "no reply" print as the
            // bare kind.
            return kind.equals("error") ? "error " + code + ": " + message
                    : kind.equals("success") ? "success: " + value : kind;
        }
    }

    static Reply call(MainActivity activity, String method, Object arguments) {
        Reply reply = new Reply();
        // A new MethodChannel on the engine's Dart executor, with the same name as the plugin's,
        // reaches the plugin's handler.
        new MethodChannel(activity.getFlutterEngine().getDartExecutor(), CHANNEL)
                .invokeMethod(method, arguments, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply.kind = "success";
                        reply.value = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.kind = "error";
                        reply.code = errorCode;
                        reply.message = errorMessage;
                    }

                    @Override
                    public void notImplemented() {
                        reply.kind = "notImplemented";
                    }
                });
        // The reply is returned as soon as invokeMethod returns, so it reflects only a result
        // delivered before then.
        return reply;
    }
}
