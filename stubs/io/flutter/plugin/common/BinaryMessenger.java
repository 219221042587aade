// Stand-in for the Flutter embedding's BinaryMessenger: one method-call handler per channel name.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A class holding a plain handler map here, whereas Flutter's BinaryMessenger is an interface that
 * sends encoded byte messages.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
}
