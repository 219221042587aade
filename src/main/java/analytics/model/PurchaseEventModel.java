/*
 * Purchase-event input as public fields with getters, covering payment, product details, a pay
 * status and a failure reason. Nothing is validated or defaulted: unset strings and properties
 * read null, and payAmount, productNum and payStatus read 0.
 */
package analytics.model;

import org.json.JSONObject;

/**
 * Fields of an _appPur event; properties are its custom properties.
 */
public class PurchaseEventModel {
    public String orderId;
    public double payAmount;
    public String currencyType;
    public String payType;
    public String productId;
    public String productName;
    public int productNum;
    public int payStatus;
    public String failReason;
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

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public int getProductNum() {
        return productNum;
    }

    public int getPayStatus() {
        return payStatus;
    }

    public String getFailReason() {
        return failReason;
    }

    public JSONObject getProperties() {
        return properties;
    }
}
