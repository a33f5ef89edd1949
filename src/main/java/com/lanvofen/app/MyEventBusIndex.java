/*
 * Gives EventBus a precomputed table of subscriber classes and their event-handling methods, so
 * registration can look methods up there instead of scanning each class by reflection. The static
 * block fills the table once, when the class is first loaded, and getSubscriberInfo is the only
 * read path; putIndex is private, so nothing changes the map after that block.
 */
package com.lanvofen.app;

import com.lanvofen.app.model.MessageEvent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class MyEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class, so a subclass of a listed class has no entry of its
     * own.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // The true argument is SimpleSubscriberInfo's shouldCheckSuperclass flag. The two-argument
        // SubscriberMethodInfo takes EventBus's defaults for thread mode, priority and stickiness,
        // which match a bare @Subscribe.
        putIndex(new SimpleSubscriberInfo(com.lanvofen.app.api.ApiExecutor.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MessageEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.lanvofen.app.api.LifeCycleAPI.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MessageEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.lanvofen.app.api.NJSBridge.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MessageEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.lanvofen.app.api.AudioAPI.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MessageEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.lanvofen.app.api.InAppPurchaseAPI.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MessageEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.lanvofen.app.api.DownloadAPI.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MessageEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.lanvofen.app.HypnoWebView.HypnoWebViewClient.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MessageEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.lanvofen.app.helper.PermisionHelper.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MessageEvent.class),
        }));

        putIndex(new SimpleSubscriberInfo(com.lanvofen.app.WebViewActivity.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onEventMainThread", MessageEvent.class),
        }));

    }

    /**
     * Because the map is keyed by class, a second entry for the same class would replace the
     * first.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Returns null for any class not listed above.
        return SUBSCRIBER_INDEX.get(subscriberClass);
    }
}
