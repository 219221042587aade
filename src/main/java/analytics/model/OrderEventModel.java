/*
 * Order-event input as public fields with getters. No validation or default is applied: unset
 * strings and properties read null, and payAmount reads 0.0 unless set.
 */
package analytics.model;

import org.json.JSONObject;

/**
 * Fields of an _appOrder event; properties are its custom properties.
 */
public class OrderEventModel {
    public String orderId;
    public double payAmount;
    public String currencyType;
    public String payType;
    public String status;
    public JSONObject properties;

    public String getOrderId() {
        return orderId;
    }

    public double getPayAmount() {
        return payAmount;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public String getPayType() {
        return payType;
    }

    public String getStatus() {
        return status;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
