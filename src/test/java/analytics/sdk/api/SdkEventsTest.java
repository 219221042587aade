/*
 * Sends one custom event and every typed event through the tracker's track methods, then checks
 * that each arrives under its wire name with its field renamed. The fields become underscore keys
 * in properties: orderId becomes _order_id under _appOrder, ecpm becomes _ad_ecpm under _appImp,
 * and adNetwork becomes _adnetwork under _appAttr. All calls are made first and checked
 * afterwards, so delivery order between events is not assumed.
 */
package analytics.sdk.api;

import static org.junit.Assert.assertEquals;

import analytics.SdkHarness;
import analytics.model.AdClickEventModel;
import analytics.model.AdImpressionEventModel;
import analytics.model.AppReEngagementEventModel;
import analytics.model.AttrEventModel;
import analytics.model.CustomEventModel;
import analytics.model.LoginEventModel;
import analytics.model.OrderEventModel;
import analytics.model.PurchaseEventModel;
import analytics.model.RegisterEventModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkEventsTest {

    /**
     * Waits for the first event with this name and returns its properties object, which is where
     * the typed fields are checked.
     */
    private static JSONObject props(SdkHarness h, String name) throws Exception {
        return h.waitForEvents(name, 1, 20000).get(0).getJSONObject("properties");
    }

    @Test
    public void customAndTypedEventsReachTheServerWithTheirFields() throws Exception {
        SdkHarness h = SdkHarness.start();
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();

        CustomEventModel custom = new CustomEventModel();
        custom.eventName = "level_up";
        // Values set in the model's properties field are read back from custom_properties on the
        // wire, as the first assertion shows.
        custom.properties = new JSONObject().put("lv", 5);
        // The model's customProperties field arrives in properties, the reverse of the field
        // above.
        custom.customProperties = new JSONObject().put("mode", "hard");
        tracker.track(custom);
        OrderEventModel order = new OrderEventModel();
        order.orderId = "o-1";
        order.payAmount = 9.5;
        tracker.trackOrder(order);
        PurchaseEventModel purchase = new PurchaseEventModel();
        purchase.productId = "p-1";
        purchase.productNum = 2;
        tracker.trackPurchase(purchase);
        AdImpressionEventModel impression = new AdImpressionEventModel();
        impression.adPlatform = "net";
        impression.ecpm = 1.5;
        tracker.trackAdImpression(impression);
        AdClickEventModel click = new AdClickEventModel();
        click.adId = "ad-1";
        tracker.trackAdClick(click);
        LoginEventModel login = new LoginEventModel();
        login.loginType = "mail";
        tracker.trackAppLogin(login);
        RegisterEventModel register = new RegisterEventModel();
        register.regType = "phone";
        tracker.trackAppRegister(register);
        AppReEngagementEventModel reEngagement = new AppReEngagementEventModel();
        reEngagement.sedpLink = "link-1";
        tracker.trackAppReEngagement(reEngagement);
        AttrEventModel attr = new AttrEventModel();
        attr.adNetwork = "nw";
        tracker.trackAttr(attr);
        // The second argument comes back as _experiment_group_id on the _abtesting_shunt event.
        tracker.trackAbTestShunt("exp-1", "grp-1", 1);

        JSONObject levelUp = h.waitForEvents("level_up", 1, 20000).get(0);
        // Of the two objects, custom_properties is the one that carries lv.
        assertEquals(5, levelUp.getJSONObject("custom_properties").getInt("lv"));
        assertEquals("hard", levelUp.getJSONObject("properties").getString("mode"));
        assertEquals("o-1", props(h, "_appOrder").getString("_order_id"));
        // A delta of 0 demands an exact match, which holds because 9.5 and 1.5 are exact in binary
        // and survive the JSON round trip unchanged.
        assertEquals(9.5, props(h, "_appOrder").getDouble("_pay_amount"), 0);
        assertEquals("p-1", props(h, "_appPur").getString("_product_id"));
        assertEquals(2, props(h, "_appPur").getInt("_product_num"));
        assertEquals(1.5, props(h, "_appImp").getDouble("_ad_ecpm"), 0);
        assertEquals("ad-1", props(h, "_appClick").getString("_ad_id"));
        assertEquals("mail", props(h, "_appLogin").getString("_login_type"));
        assertEquals("phone", props(h, "_appReg").getString("_reg_type"));
        assertEquals("link-1", props(h, "_appReEngagement").getString("_sedp_link"));
        assertEquals("nw", props(h, "_appAttr").getString("_adnetwork"));
        // Only the group id of the shunt call is checked.
        assertEquals("grp-1", props(h, "_abtesting_shunt").getString("_experiment_group_id"));
        h.stop();
    }
}
