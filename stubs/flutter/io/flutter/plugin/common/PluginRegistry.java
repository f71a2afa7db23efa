// Stand-in for Flutter's PluginRegistry: only the v1 Registrar that registerWith receives.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();

        Context context();

        /** The activity the plugin is registered for, or null when there is none. */
        Activity activity();
    }
}
