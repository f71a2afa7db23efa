// Stand-in for Flutter's FlutterLoader: there is no Dart snapshot to load here, so both steps
// only return.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {
    public void startInitialization(Context applicationContext) {
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
    }
}
