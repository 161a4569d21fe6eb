/*
 * Adds the face-verification plug-in to the given engine's plug-in registry. An Exception while
 * constructing or adding it is logged under TAG with its stack trace and kept from reaching the
 * caller.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file. Registers the app's plug-ins with the engine.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.aliyun.face.aliyun_face_plugin.AliyunFacePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin aliyun_face_plugin, com.aliyun.face.aliyun_face_plugin.AliyunFacePlugin", e);
    }
  }
}
