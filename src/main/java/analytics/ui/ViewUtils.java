/*
 * Finds an activity's root view and walks its tree, installing an accessibility delegate on each
 * clickable view. The delegate turns the framework's click accessibility event into an app-click
 * event dispatched through SolarEngineSdk. The weak set of hooked views is shared by every walk,
 * so repeated passes hook a view once. getViewId and getViewContent give a view's id name and its
 * text for describing it.
 */
package analytics.ui;

import analytics.EventFactory;
import analytics.SolarEngineSdk;
import analytics.model.AppClickEventModel;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class ViewUtils {

    /**
     * Views already hooked; trackViews runs on every layout pass and hooks each view once.
     */
    private static final Set<View> trackedViews = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * The activity's window decor view, or with fromDecor false its content view; null if none.
     */
    public static ViewGroup getRootView(Activity activity, boolean fromDecor) {
        if (activity.getWindow() == null) {
            return null;
        }
        // With fromDecor false the android.R.id.content frame is used, which holds the views set
        // by setContentView but not the decor's own children.
        View root = fromDecor ? activity.getWindow().getDecorView() : activity.findViewById(android.R.id.content);
        return root instanceof ViewGroup ? (ViewGroup) root : null;
    }

    /**
     * Hooks every clickable view under root not hooked yet: its clicks become app-click events.
     */
    public static void trackViews(Activity activity, ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // add returns false for a view already in the set, so a view is hooked at most once
            // across passes. A view that becomes clickable later is hooked on a later pass.
            // Non-clickable views are still descended into below.
            if (child.isClickable() && trackedViews.add(child)) {
                child.setAccessibilityDelegate(new ClickDelegate(
                        Build.VERSION.SDK_INT >= 29 ? child.getAccessibilityDelegate() : null));
            }
            if (child instanceof ViewGroup) {
                trackViews(activity, (ViewGroup) child);
            }
        }
    }

    /**
     * The view's id as its resource entry name; null for a view without an id.
     */
    public static String getViewId(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        // For a view declared with id submit_button this gives "submit_button". An id with no
        // resource entry, such as one from View.generateViewId, makes getResourceEntryName throw
        // Resources.NotFoundException.
        return view.getResources().getResourceEntryName(view.getId());
    }

    /**
     * The view's text (else its content description) and its class name; never null.
     */
    public static Pair<String, String> getViewContent(View view) {
        // TextView covers its subclasses such as Button and EditText. The first element of the
        // pair is null when neither text nor a content description is set.
        CharSequence content = view instanceof TextView ? ((TextView) view).getText() : null;
        if (TextUtils.isEmpty(content)) {
            content = view.getContentDescription();
        }
        // e.g. a Button labelled "OK" gives ("OK", "android.widget.Button").
        return new Pair<>(content == null ? null : content.toString(), view.getClass().getName());
    }

    private static class ClickDelegate extends View.AccessibilityDelegate {
        private final View.AccessibilityDelegate previous;

        ClickDelegate(View.AccessibilityDelegate previous) {
            this.previous = previous;
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                AppClickEventModel model = new AppClickEventModel();
                model.view = host;
                SolarEngineSdk.getInstance().dispatchEvent(EventFactory.createAppClickEvent(model, true));
            }
            // Every event type, clicks included, is passed on, either to the delegate kept from
            // before or to the default behaviour, so the view's accessibility output is unchanged.
            if (previous != null) {
                previous.sendAccessibilityEvent(host, eventType);
            } else {
                super.sendAccessibilityEvent(host, eventType);
            }
        }
    }
}
