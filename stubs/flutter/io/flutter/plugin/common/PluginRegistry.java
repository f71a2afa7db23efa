// Stand-in for Flutter's PluginRegistry: only the v1 Registrar that registerWith receives.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();
    }
}
