/*
 * Checks auto-tracking of page views and clicks with three activities. ShopPage's button has a
 * view id tag and a click listener, CartPage only sets a title, and SecretPage carries @AutoTrack
 * and is expected to send no view. The AutoTrackManager flags are switched on before the SDK
 * starts. Pages are opened one at a time, each after the previous view is stored. The test then
 * checks page names, titles and referrers, the click's element properties, and that a page's
 * layout pass after stop hooks nothing.
 */
package analytics.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import analytics.SdkHarness;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import autotrack.AutoTrack;

import com.reyun.solar.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AutoTrackTest {

    public static class ShopPage extends Activity {
        Button buy;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Shop");
            buy = new Button(this);
            buy.setText("Buy");
            // The tag under this id is what the click event reports as _element_id.
            buy.setTag(R.id.solar_engine_tag_view_id, "buy_button");
            buy.setOnClickListener(v -> { });
            setContentView(buy);
        }
    }

    public static class CartPage extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setTitle("Cart");
        }
    }

    @AutoTrack
    public static class SecretPage extends Activity {
    }

    /**
     * The properties of the page view of page whose referrer is referrer (null: none); fails if none.
     */
    private static JSONObject page(List<JSONObject> views, Class<?> page, Class<?> referrer) throws Exception {
        for (JSONObject view : views) {
            JSONObject properties = view.getJSONObject("properties");
            if (page.getCanonicalName().equals(properties.getString("_page_name"))
                    && (referrer == null ? !properties.has("_referrer_name")
                    : referrer.getCanonicalName().equals(properties.optString("_referrer_name")))) {
                return properties;
            }
        }
        throw new AssertionError("no view of " + page.getSimpleName() + " after " + referrer + " in " + views);
    }

    @Test
    public void resumedPagesAreSentWithTheirReferrerMarkedOnesSkippedAndClicksSent() throws Exception {
        // Set before the SDK starts, so the flags are already on when its lifecycle callbacks are
        // registered.
        AutoTrackManager.getInstance().autoTrackEnabled = true;
        AutoTrackManager.getInstance().pageTrackEnabled = true;
        AutoTrackManager.getInstance().autoTrackAppClick = true;
        SdkHarness h = SdkHarness.start();
        // The callbacks are registered on the SDK's start thread, just before the cold start is tracked.
        h.waitUntil(() -> !h.storedRows("_appStart").isEmpty(), 5000);

        // Each page view is made on a thread of its own: the next page is opened once it is stored.
        ShopPage shop = Robolectric.buildActivity(ShopPage.class).setup().get();
        h.waitUntil(() -> h.storedRows("_appViewScreen").size() == 1, 20000);
        Robolectric.buildActivity(CartPage.class).setup();
        h.waitUntil(() -> h.storedRows("_appViewScreen").size() == 2, 20000);
        // SecretPage is not waited for since it stores nothing; the last ShopPage's view must name
        // CartPage as referrer, which shows the marked page was skipped.
        Robolectric.buildActivity(SecretPage.class).setup();
        ActivityController<ShopPage> last = Robolectric.buildActivity(ShopPage.class).setup();
        List<JSONObject> views = h.waitForEvents("_appViewScreen", 3, 20000);

        // The store sends in its own order: the pages are told apart by name and referrer.
        JSONObject first = page(views, ShopPage.class, null);
        assertEquals("Shop", first.getString("_page_title"));
        JSONObject cart = page(views, CartPage.class, ShopPage.class);
        assertEquals("Shop", cart.getString("_referrer_title"));
        // The marked page sent nothing and is nobody's referrer.
        page(views, ShopPage.class, CartPage.class);
        // Exactly 3 after waiting for 3 shows the marked page added no view.
        assertEquals(3, h.events("_appViewScreen").size());

        shop.buy.performClick();
        JSONObject click = h.waitForEvents("_applicationClick", 1, 20000).get(0).getJSONObject("properties");
        assertEquals("buy_button", click.getString("_element_id"));
        assertEquals("Buy", click.getString("_element_content"));
        assertEquals(Button.class.getName(), click.getString("_element_type"));
        // The button was hooked once, however many layout passes ran.
        assertEquals(1, h.storedRows("_applicationClick").size());

        // A stopped page hooks no views on its layout passes.
        last.pause().stop();
        Button later = new Button(last.get());
        later.setOnClickListener(v -> { });
        last.get().setContentView(later);
        last.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        // A hooked view is expected to carry a delegate here; null shows the stopped page hooked
        // nothing.
        assertNull(later.getAccessibilityDelegate());
        h.stop();
    }
}
