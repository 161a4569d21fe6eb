// Stand-in for the Flutter embedding: the engine's platform views. The Dart side creates a view
// by type, id and arguments, and disposes it by id.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Flutter's controller, args reach factories undecoded, and a reused view id silently
 * replaces the earlier view instead of failing.
 */
public class PlatformViewsController {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final PlatformViewRegistry registry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    };

    public PlatformViewsController(Context context) {
        this.context = context;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public PlatformView createView(String viewType, int viewId, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("No factory registered for platform view type " + viewType);
        }
        PlatformView view = factory.create(context, viewId, args);
        views.put(viewId, view);
        return view;
    }

    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view != null) {
            view.dispose();
        }
    }
}
