// Stand-in for the Flutter embedding: the activity that hosts a Flutter UI. onCreate makes its
// engine, attaches it to this activity and configures it; the first frame is reported once the
// activity has resumed. The Flutter view itself is a plain view here (no renderer).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";
    private FlutterEngine flutterEngine;
    private boolean firstFrameScheduled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.getPlugins().attachToActivity(this);
        configureFlutterEngine(flutterEngine);
        setContentView(new View(this));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!firstFrameScheduled) {
            firstFrameScheduled = true;
            new Handler(Looper.getMainLooper()).post(this::onFlutterUiDisplayed);
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Registers the generated plug-ins, found by reflection as Flutter does. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.w(TAG, "No plug-ins registered: the app's plug-in registrant class is missing or failed.", e);
        }
    }

    public void onFlutterUiDisplayed() {
    }
}
