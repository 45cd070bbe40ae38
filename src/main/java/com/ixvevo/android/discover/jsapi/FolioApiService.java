/*
 * Base for JavaScript bridge services that mirror Folio model objects: it converts native folio
 * properties into client JSON and listens for folio changes, so each change reaches the page as a
 * partial update through the subclass's sendFolioUpdate. init must run before addFolioSignals,
 * because init creates the two handler objects that get registered, and removeFolioSignals
 * detaches those same instances. Property names pass through FOLIO_PROP_NAME_MAP to client names.
 * getFolioJsonValue then turns each property into a value, preferring a supplied new value for
 * plain fields and recomputing derived ones such as state, price or broker from the folio.
 */
package com.ixvevo.android.discover.jsapi;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.operation.BaseFolioDownload;
import com.ixvevo.android.discover.library.operation.FolioArchive;
import com.ixvevo.android.discover.library.operation.FolioPurchase;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.OperationOwner;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.signal.Signal;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FolioApiService extends JsApiService {

    /**
     * Native property names whose change can move the folio to another client state code; a change
     * to any of them makes onFolioChanged also resend state.
     */
    protected static final List<String> FOLIO_STATE_PROPERTIES = Arrays.asList(
            "currentStateChangingOperation", "isInstalled", "canDownload", "canPurchase"
    );

    /**
     * Maps native property names, as they appear in PropertyChange and in getFolioJsonValue, to
     * the key the client expects. For example, a change of isFree is sent under broker, and
     * canDownload under isDownloadable. A property missing from this map is not sent by
     * onFolioChanged under its own name.
     */
    protected static final Map<String, String> FOLIO_PROP_NAME_MAP = new HashMap<String,String>() {{
        put("id", "id");
        put("downloadSize", "downloadSize");
        put("magazineTitle", "title");
        put("canDownload", "isDownloadable");
        put("isViewable", "isViewable");
        put("canArchive", "isArchivable");
        put("canUpdate", "isUpdatable");
        put("productId", "productId");
        put("folioNumber", "folioNumber");
        put("date", "publicationDate");
        put("description", "folioDescription");
        put("price", "price");
        put("filter", "filter");
        put("targetDimensions", "targetDimensions");
        put("canPurchase", "isPurchasable");
        put("entitlementType", "entitlementType");
        put("hasSections", "hasSections");
        put("isFree", "broker");
        put("isCompatible", "isCompatible");
        put("state", "state");
        put("currentTransactions", "currentTransactions");
        put("isThirdPartyEntitled", "isThirdPartyEntitled");
        put("storeDescription", "description");
    }};

    /**
     * Both handlers are kept in fields so that the same instances can be removed later; they stay
     * null until init runs.
     */
    private Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = null;
    private Signal.Handler<List<Operation<?>>> _folioCurrentOperationsChanged = null;

    protected void init() {
        _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                onFolioChanged(changes);
            }
        };

        _folioCurrentOperationsChanged = new Signal.Handler<List<Operation<?>>>() {
            @Override
            public void onDispatch(List<Operation<?>> modelObjects) {
                onFolioCurrentOperationsChanged(modelObjects);
            }
        };
    }

    /**
     * Builds one partial update from a batch of property changes. The folio is taken from the
     * first change, and every value is resolved against it. For example, a batch with canDownload
     * set to false yields isDownloadable false plus a recomputed state, such as 100 when the folio
     * can still be purchased. An empty batch leaves folio null and the object empty, so nothing is
     * sent.
     */
    protected void onFolioChanged(List<PropertyChange<Folio>> changes) {
        try {
            JSONObject json = new JSONObject();
            boolean shouldUpdateState = false;
            Folio folio = null;

            for (PropertyChange<Folio> change : changes) {
                if (folio == null) {
                    folio = change.getChangedObject();
                }

                String clientPropName = FOLIO_PROP_NAME_MAP.get(change.getPropertyName());
                // Values go through getFolioJsonValue so that derived properties are recomputed
                // from the folio rather than copied from the change.
                Object clientValue = getFolioJsonValue(folio, change.getPropertyName(), change.getNewValue());

                // A null value is skipped, so an unmapped property, or one that resolves to null,
                // adds no key.
                if (clientPropName != null && clientValue != null) {
                    json.put(clientPropName, clientValue);
                }

                shouldUpdateState = shouldUpdateState || FOLIO_STATE_PROPERTIES.contains(change.getPropertyName());

                //isThirdPartyEntitled depends on the entitlement type
                if("entitlementType".equals(change.getPropertyName())) {
                    // Passing null as the new value forces the value to be computed from the
                    // folio's current entitlement type.
                    json.put("isThirdPartyEntitled", getFolioJsonValue(folio, "isThirdPartyEntitled", null));
                }

                //Price and entitlement type depend on isFree
                if("isFree".equals(change.getPropertyName())){
                    json.put("price", getFolioJsonValue(folio, "price", null));
                    json.put("entitlementType", getFolioJsonValue(folio, "entitlementType", null));
                }
            }

            if (shouldUpdateState) {
                // getFolioState returns null while an archive is running, and putting null removes
                // the key in org.json, so no state is sent in that case.
                json.put("state", getFolioState(folio));
            }

            // Only non-empty updates are sent, so a batch made up only of unmapped properties
            // sends nothing.
            if (folio != null && json.length() > 0) {
                sendFolioUpdate(json, folio);
            }
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    /**
     * Sends the full list of transaction ids the folio now holds, rather than only the one added
     * or removed. The folio is found as the owner of the first operation, and operations whose
     * owner is not a Folio are ignored.
     */
    protected void onFolioCurrentOperationsChanged(List<Operation<?>> modelObjects) {
        if (modelObjects.size() > 0) {
            OperationOwner operationOwner = modelObjects.get(0).getOwner();
            if (operationOwner instanceof Folio) {
                Folio folio = (Folio)operationOwner;
                JSONArray array = new JSONArray();
                for (String transactionId : folio.getCurrentOperations().keySet()) {
                    array.put(transactionId);
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("currentTransactions", array);
                    sendFolioUpdate(json, folio);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        }
    }

    /**
     * Registers the property-change handler, and registers one handler for both additions to and
     * removals from the current operations, so either direction triggers a full transaction list
     * refresh. A null folio is ignored.
     */
    protected void addFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().add(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().add(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().add(_folioCurrentOperationsChanged);
        }
    }

    protected void removeFolioSignals(Folio folio) {
        if (folio != null) {
            folio.getChangedSignal().remove(_folioChangedHandler);
            folio.getCurrentOperations().getAddSignal().remove(_folioCurrentOperationsChanged);
            folio.getCurrentOperations().getRemoveSignal().remove(_folioCurrentOperationsChanged);
        }
    }

    /**
     * Builds the full client description of a folio by resolving every mapped property from the
     * folio itself. A property whose value is null is left out, since org.json's put with a null
     * value removes the key.
     */
    protected JSONObject getFolioJson(Folio folio) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "Folio");

        for (Map.Entry<String, String> entry : FOLIO_PROP_NAME_MAP.entrySet()) {
            Object clientValue = getFolioJsonValue(folio, entry.getKey(), null);
            json.put(entry.getValue(), clientValue);
        }

        return json;
    }

    protected String getFolioBroker(Folio folio) {
        // The client reads this string from the broker key, so isFree is reported as a store name
        // rather than as a boolean.
        return folio.isFree() ? "noChargeStore" : "appleStore";
    }

    /**
     * Maps the folio to a numeric client state. A running operation wins over the flags: a
     * download gives 201 and a purchase gives 101 even if the folio is installed, and an archive
     * gives null. With no such operation the flags are checked in order: an installed folio gives
     * 1000 even if it could also be downloaded, then 200 for downloadable, 100 for purchasable and
     * 50 otherwise.
     */
    protected Integer getFolioState(Folio folio) {
        Operation operation = folio.getCurrentStateChangingOperation();
        Integer clientState = 0;
        if (operation != null) {
            if (operation instanceof BaseFolioDownload) { // Downloading
                clientState = 201;
            } else if (operation instanceof FolioPurchase) { // Purchasing
                clientState = 101;
            } else if (operation instanceof FolioArchive) { // Deleting
                return null;
            }
        }

        // Also reached when the current operation is of some other type, which leaves clientState
        // at 0.
        if (clientState == 0) {
            if (folio.isInstalled()) { // Downloaded
                clientState = 1000;
            } else if (folio.canDownload()) { // Downloadable
                clientState = 200;
            } else if (folio.canPurchase()) { // Purchasable
                clientState = 100;
            } else { // Neither downloadable nor purchasable
                clientState = 50;
            }
        }

        return clientState;
    }

    /**
     * Converts the entitlement type string to a client code from 1 to 5. A set but unknown string
     * gives 0, even for a free folio; only a null or empty string falls back to isFree, which
     * gives 1.
     */
    protected int getFolioEntitlementType(Folio folio) {
        String entitlementType = folio.getEntitlementType();
        if (!Strings.isNullOrEmpty(entitlementType)) {
            if (entitlementType.equals("free")) {
                return 1;
            } else if (entitlementType.equals("receipt")) {
                return 2;
            } else if (entitlementType.equals("subscription")) {
                return 3;
            } else if (entitlementType.equals("integrator")) {
                return 4;
            } else if (entitlementType.equals("promotion")) {
                return 5;
            }
        } else if (folio.isFree()) {
            return 1;
        }

        return 0;
    }

    protected String getFolioPrice(Folio folio) {
        // A free folio reports a string from the app resources in place of its price.
        return folio.isFree() ? MainApplication.getAppContext().getResources().getString(2131296276) : folio.getPrice();
    }

    /**
     * Resolves one native property to the value sent to the client. For plain properties a
     * non-null newValue is used as is; otherwise the folio getter is read. date becomes epoch
     * milliseconds and targetDimensions becomes its string form. The derived properties isFree,
     * price, entitlementType, state, currentTransactions, isThirdPartyEntitled and hasSections
     * ignore newValue. An unknown name returns null.
     */
    protected Object getFolioJsonValue(Folio folio, String propertyName, Object newValue) {
        Object clientValue = null;

        if (propertyName.equals("id")) {
            clientValue = newValue != null ? newValue : folio.getId();
        } else if (propertyName.equals("downloadSize")) {
            clientValue = newValue != null ? newValue : folio.getDownloadSize();
        } else if (propertyName.equals("magazineTitle")) {
            clientValue = newValue != null ? newValue : folio.getMagazineTitle();
        } else if (propertyName.equals("canDownload")) {
            clientValue = newValue != null ? newValue : folio.canDownload();
        } else if (propertyName.equals("isViewable")) {
            clientValue = newValue != null ? newValue : folio.isViewable();
        } else if (propertyName.equals("canArchive")) {
            clientValue = newValue != null ? newValue : folio.canArchive();
        } else if (propertyName.equals("canUpdate")) {
            clientValue = newValue != null ? newValue : folio.canUpdate();
        } else if (propertyName.equals("canPurchase")) {
            clientValue = newValue != null ? newValue : folio.canPurchase();
        } else if (propertyName.equals("productId")) {
            clientValue = newValue != null ? newValue : folio.getProductId();
        } else if (propertyName.equals("folioNumber")) {
            clientValue = newValue != null ? newValue : folio.getFolioNumber();
        } else if (propertyName.equals("date")) {
            // A new value that is not a Date falls back to the folio's own date, which may itself
            // be null.
            if (newValue != null && newValue instanceof Date) {
                clientValue = ((Date)newValue).getTime();
            } else {
                clientValue = folio.getDate() != null ? folio.getDate().getTime() : null;
            }
        } else if (propertyName.equals("description")) {
            clientValue = newValue != null ? newValue : folio.getDescription();
        } else if (propertyName.equals("filter")) {
            clientValue = newValue != null ? newValue : folio.getFilter();
        } else if (propertyName.equals("targetDimensions")) {
            if (newValue != null) {
                clientValue = newValue;
            } else {
                if (folio.getTargetDimensions() == null) {
                    clientValue = null;
                } else {
                    clientValue = folio.getTargetDimensions().toString();
                }
            }
        } else if (propertyName.equals("isCompatible")) {
            clientValue = newValue != null ? newValue : folio.isCompatible();
        }else if(propertyName.equals("hasSections")){
            clientValue = false;
        } else if (propertyName.equals("isFree")) {
            clientValue = getFolioBroker(folio);
        } else if (propertyName.equals("price")) {
            clientValue = getFolioPrice(folio);
        } else if (propertyName.equals("entitlementType")) {
            clientValue = getFolioEntitlementType(folio);
        } else if (propertyName.equals("state")) {
            clientValue = getFolioState(folio);
        } else if (propertyName.equals("currentTransactions")) {
            JSONArray array = new JSONArray();
            clientValue = array;
            for (String transactionId : folio.getCurrentOperations().keySet()) {
                array.put(transactionId);
            }
        } else if (propertyName.equals("isThirdPartyEntitled")) {
            clientValue = "integrator".equals(folio.getEntitlementType());
        } else if (propertyName.equals("storeDescription")) {
            clientValue = newValue != null ? newValue : folio.getStoreDescription();
        }

        return clientValue;
    }

    /**
     * Subclasses deliver each update built here to the page; json holds client property names for
     * the given folio.
     */
    protected abstract void sendFolioUpdate(JSONObject json, Folio folio) throws JSONException;
}
