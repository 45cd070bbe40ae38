/*
 * Holds one purchase receipt from Google, Amazon or Samsung in a single immutable shape. Each
 * constructor fills the fields for its marketplace and sets the others to null or false, so
 * marketplace tells callers which fields mean something. toString turns the receipt back into the
 * form for its marketplace: Google and Amazon give a plain JSON string, and Samsung gives Base64
 * of UTF-8 JSON.
 */
package com.ixvevo.android.discover.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {

    /**
     * Purchase states found in Google receipt JSON, each tied to the integer that appears in its
     * purchaseState field.
     */
    public enum State {

        PURCHASED(0),
        CANCELLED(1),
        REFUNDED(2);

        private final int _state;

        private State(final int state) {
            _state = state;
        }

        public int toInt() {
            return _state;
        }

        /**
         * Searches the three constants in turn; any number other than 0, 1 or 2 throws, and the
         * Google constructor lets that exception propagate.
         */
        public static State fromInt(final int purchaseState) {

            for (final State param : State.values()) {
                if (param.toInt() == purchaseState) {
                    return param;
                }
            }
            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

    public final Marketplace marketplace;

    public final String productId;

    public final String purchaseToken;

    public final String userId;

    public final Product.Type type;

    public final Date subscriptionStartDate;

    public final Date subscriptionEndDate;

    public final String googleOrderId;

    public final String googleSignature;

    public final String googlePackageName;

    public final Date googlePurchaseTime;

    public final State googlePurchaseState;

    public final String googlePayload;

    public final String googleOriginalJson;

    public final String samsungDeviceId;

    public final String samsungPublisherId;

    public final String samsungProductId;

    public final boolean samsungIsTest;

    /**
     * Builds a Google receipt from the raw JSON and its signature, keeping both unchanged for
     * toString. Throws JSONException when the text is not a JSON object.
     */
    public Receipt(final String receiptJson, final String signature) throws JSONException {

        marketplace = Marketplace.GOOGLE;
        googleOriginalJson = receiptJson;
        googleSignature = signature;

        final JSONObject jsonObject = new JSONObject(googleOriginalJson);

        // The opt getters do not throw on missing keys: strings default to empty, so a receipt
        // without purchaseToken gets an empty token rather than null.
        productId = jsonObject.optString("productId");
        purchaseToken = jsonObject.optString("purchaseToken");
        googleOrderId = jsonObject.optString("orderId");
        googlePackageName = jsonObject.optString("packageName");
        // A missing purchaseTime reads as 0, which gives a Date at the Unix epoch.
        googlePurchaseTime = new Date(jsonObject.optLong("purchaseTime"));
        // A missing purchaseState reads as 0 and becomes PURCHASED; a value such as 3 throws
        // IllegalArgumentException.
        googlePurchaseState = State.fromInt(jsonObject.optInt("purchaseState"));
        googlePayload = jsonObject.optString("developerPayload");
        userId = null;
        // This constructor never marks a receipt as a subscription, so it leaves both subscription
        // dates null.
        type = Product.Type.SINGLE;
        subscriptionEndDate = null;
        subscriptionStartDate = null;
        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;

    }

    /**
     * Builds an Amazon receipt; the user id does not come from the Amazon receipt and must be
     * supplied by the caller.
     */
    public Receipt(
        final com.amazon.inapp.purchasing.Receipt receipt, final String storedUserId)
        throws IllegalArgumentException {

        if (receipt == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }

        marketplace = Marketplace.AMAZON;

        userId = storedUserId;
        purchaseToken = receipt.getPurchaseToken();
        productId = receipt.getSku();

        // Only subscriptions carry a period, so the start and end dates are read in that case
        // alone and left null otherwise.
        if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
            type = Product.Type.SUBSCRIPTION;
            subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
            subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
        } else {
            type = Product.Type.SINGLE;
            subscriptionStartDate = null;
            subscriptionEndDate = null;
        }

        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;

        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;

    }

    /**
     * Builds a Samsung receipt from a Bundle. A missing string key yields null, a missing isTest
     * yields false, and a missing orderType yields 0.
     */
    public Receipt(final Bundle receipt) {

        if (receipt == null) {
            throw new IllegalArgumentException("receipt should not be null");
        }

        marketplace = Marketplace.SAMSUNG;

        productId = receipt.getString("adobeProductId");
        purchaseToken = receipt.getString("purchaseId");
        userId = receipt.getString("userId");
        samsungDeviceId = receipt.getString("deviceId");
        samsungIsTest = receipt.getBoolean("isTest");
        samsungPublisherId = receipt.getString("publisherId");
        samsungProductId = receipt.getString("samsungProductId");

        // An orderType of 4 means subscription, and every other value, including a missing one,
        // means single. toString writes single back as 1, so an original 2, for example, comes out
        // as 1.
        if (receipt.getInt("orderType") == 4)
            type = Product.Type.SUBSCRIPTION;
        else
            type = Product.Type.SINGLE;

        subscriptionStartDate = null;
        subscriptionEndDate = null;
        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;
    }

    @Override
    public String toString() {
        final JSONObject json = new JSONObject();
        try {
            if (marketplace == Marketplace.GOOGLE) {
                json.put("signedData", googleOriginalJson);
                json.put("signature", googleSignature);
                return json.toString();
            }

            else if (marketplace == Marketplace.AMAZON) {
                json.put("purchaseToken", purchaseToken);
                json.put("userId", userId);
                return json.toString();
            }

            else if (marketplace == Marketplace.SAMSUNG) {
                json.put("adobeProductId", productId);
                json.put("purchaseId", purchaseToken);
                json.put("userId", userId);
                json.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1);
                json.put("deviceId", samsungDeviceId);
                json.put("publisherId", samsungPublisherId);
                json.put("samsungProductId", samsungProductId);
                json.put("isTest", samsungIsTest);
                // With Base64.DEFAULT the encoded text is split into lines and ends with a
                // newline.
                return Base64.encodeToString(
                    json.toString().getBytes("UTF-8"), Base64.DEFAULT);
            }
        } catch (final JSONException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
        } catch (final UnsupportedEncodingException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
        }

        return "";
    }
}
