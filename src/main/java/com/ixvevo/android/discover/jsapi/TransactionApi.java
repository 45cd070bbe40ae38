/*
 * Bridges library operations such as downloads, updates, previews, purchases and sign-in to a
 * JavaScript layer exposed as transactionManager. An add action builds an operation through
 * OperationFactory, registers it in _allOperations by id, attaches signal handlers, and echoes the
 * add and its properties back. Later call actions look the operation up by id and start, pause,
 * resume, cancel or suspend it. The handlers turn state changes, download progress and removal
 * into JSON updates addressed to _allTransactions['id']; removal also sends an error code when the
 * operation failed, then a remove message. onActivate must run first, because it creates the
 * handler objects that registration attaches.
 */
package com.ixvevo.android.discover.jsapi;

import android.app.Activity;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;
import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.entitlement.exceptions.EntitlementException;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.BaseFolioDownload;
import com.ixvevo.android.discover.library.operation.FolioArchive;
import com.ixvevo.android.discover.library.operation.FolioDownload;
import com.ixvevo.android.discover.library.operation.FolioDownloadProgress;
import com.ixvevo.android.discover.library.operation.FolioPurchase;
import com.ixvevo.android.discover.library.operation.FolioUpdate;
import com.ixvevo.android.discover.library.operation.GetFolioInfo;
import com.ixvevo.android.discover.library.operation.LibraryUpdate;
import com.ixvevo.android.discover.library.operation.LoadPreview;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.OperationFactory;
import com.ixvevo.android.discover.library.operation.OperationManager;
import com.ixvevo.android.discover.library.operation.OperationOwner;
import com.ixvevo.android.discover.library.operation.OperationState;
import com.ixvevo.android.discover.library.operation.ViewFolio;
import com.ixvevo.android.discover.library.operation.exceptions.DistributionException;
import com.ixvevo.android.discover.library.operation.exceptions.FolioDownloadException;
import com.ixvevo.android.discover.library.operation.exceptions.ManifestRetrievalFailedException;
import com.ixvevo.android.discover.library.operation.exceptions.MetadataRetrievalFailedException;
import com.ixvevo.android.discover.library.operation.exceptions.NetworkUnavailableException;
import com.ixvevo.android.discover.library.operation.exceptions.OperationException;
import com.ixvevo.android.discover.library.operation.exceptions.PartDownloadException;
import com.ixvevo.android.discover.library.operation.exceptions.PurchasingException;
import com.ixvevo.android.discover.library.operation.exceptions.SectionDownloadException;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class TransactionApi extends JsApiService
{
    @Inject
    OperationFactory _libraryOperationFactory;

    @Inject
    AuthenticationProvider _authenticationProvider;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    OperationManager _operationManager;

    @Inject
    BackgroundExecutor _executor;

    /**
     * Handlers for non-download operations. They stay null until init runs, and one instance is
     * attached to every such operation so that it can later be detached by identity.
     */
    private Signal.Handler<Operation<Void>> _operationRemovedHandler;
    private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
    /**
     * Handlers for BaseFolioDownload operations, which also receive a progress signal; all are
     * created in init.
     */
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
    private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;

    /**
     * Operations known to the JavaScript side, keyed by transaction id. registerSignalHandler
     * fills it, call reads it, and operationComplete removes entries. It is a plain HashMap with
     * no locking.
     */
    protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();

    @Inject
    public TransactionApi()
    {
        super();
    }

    @Override
    public String getName()
    {
        // call expects action paths that begin with this name, so renaming it breaks operation
        // lookup.
        return "transactionManager";
    }

    @Override
    public JSONObject onActivate()
    {
        // Handlers are created before the base activation so that any later registration attaches
        // non-null handlers; calling onActivate again replaces the handler objects.
        init();
        return super.onActivate();
    }

    private void init()
    {
        // Removal and state change of every operation kind end up in the same two methods;
        // separate handler fields exist only so that each signal gets a handler of the matching
        // generic type.
        _operationRemovedHandler = new Signal.Handler<Operation<Void>>()
        {
            @Override
            public void onDispatch(Operation<Void> operation)
            {
                onOperationRemove(operation);
            }
        };
        _operationStateChangeHandler = new Signal.Handler<Operation<Void>>()
        {
            @Override
            public void onDispatch(Operation<Void> operation)
            {
                onOperationStateChange(operation);
            }
        };
        _downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {
                onOperationRemove(operation);
            }
        };
        _downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {
                onOperationStateChange(operation);
            }
        };
        _downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {

            // One instance of this handler is attached to every download, so the last value is
            // kept per operation id.
            private final Map<String, Integer> _lastProgress = new ConcurrentHashMap<String, Integer>();

            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {
                try
                {
                    FolioDownloadProgress progress = operation.getProgress();

                    // Progress in per-mille, used only to suppress repeated messages: 512 of 2048
                    // bytes gives 250, so one message goes out per change of this value.
                    int currentProgress = (int)(progress.getBytesDownloaded() * 1000.0 / progress.getTotalBytes());
                    Integer lastProgress = _lastProgress.get(operation.getId());
                    // A message is sent on the first dispatch for an id, or when the per-mille
                    // value differs from the last one sent for that id.
                    if (lastProgress == null || currentProgress != lastProgress.intValue())
                    {
                        _lastProgress.put(operation.getId(), currentProgress);
                        JSONObject updateJson = new JSONObject();
                        updateJson.put("step", getDownloadStep(operation));
                        // The value sent is the percentage from normalizeProgress, not the
                        // per-mille value computed above.
                        updateJson.put("progress", normalizeProgress(progress));
                        sendTransactionUpdate(updateJson, operation);
                    }
                }
                catch (JSONException e)
                {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }

            }
        };
    }

    @Override
    protected JSONObject getInitJson()
    {
        // If building the JSON fails, null is returned instead of a partial object.
        JSONObject json = null;
        try
        {
            // In here we want to return a representation of any transactions that are in progress
            json = new JSONObject();

            json.put("path", getName());

            JSONObject updateJson = new JSONObject();
            JSONArray allTransactionsArray = new JSONArray();

            // Works on a copy of the current operations, so changes to the manager's map during
            // the loop do not affect the iteration.
            List<Operation<?>> operationClonedList = new ArrayList<Operation<?>>(_operationManager.getCurrentOperations().values());
            int operationSize = operationClonedList.size();
            for (int i = 0; i < operationSize; i++)
            {
                Operation<?> op = operationClonedList.get(i);
                OperationOwner owner = op.getOwner();
                // Operations with no owner or a non-Folio owner are left out and get no handlers.
                if (owner == null || !(owner instanceof Folio))
                {
                    continue;
                }

                Folio folio = (Folio)owner;

                JSONObject opPropsJson = getOperationPropsJSON(op);
                // Besides the properties, each entry carries its id, folio id and type, so the
                // JavaScript side can rebuild the transaction.
                opPropsJson.put("id", op.getId());
                opPropsJson.put("folio", folio.getId());

                // getOperationType returns an empty string for operation classes it does not list.
                String type = getOperationType(op);
                opPropsJson.put("type", type);
                allTransactionsArray.put(opPropsJson);

                // Attaches handlers and adds the operation to _allOperations, so operations that
                // were already running keep reporting to JavaScript and accept call actions.
                registerSignalHandler(op.getId(), op);
            }
            updateJson.put("_allTransactions", allTransactionsArray);
            json.put("update", updateJson);
        }
        catch (JSONException je)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
            json = null;
        }
        return json;
    }

    @Override
    protected void add(JsApiAction action)
    {
        try
        {
            Operation<?> operation = null;
            // type and id are required. getString throws JSONException when either is missing,
            // which aborts the whole add and sends no remove signal.
            String type = action.data.getString("type");
            String id = action.data.getString("id");
            // folio is optional: optString gives an empty string when it is absent, and an id that
            // getFolios() does not resolve leaves folio null.
            String folioId = action.data.optString("folio");
            JSONObject data = action.data;

            Folio folio = null;
            if (!Strings.isNullOrEmpty(folioId))
            {
                folio = _libraryModel.getFolios().get(folioId);
            }

            // Each branch creates an operation only when its preconditions hold; otherwise
            // operation stays null and the transaction is rejected below. Library-wide types
            // require that the library model has no state-changing operation running, while folio
            // types that change state ask the folio itself.
            if (type.equals("LibraryUpdateTransaction"))
            {
                if (_libraryModel.getCurrentStateChangingOperation() == null)
                {
                    operation = _libraryOperationFactory.createUpdate(id, _libraryModel);
                }
            }
            else if (type.equals("PreviewImageTransaction"))
            {
                if (folio != null)
                {
                    Orientation orientation;
                    boolean isPortrait = action.data.optBoolean("isPortrait");
                    int width = action.data.optInt("width");
                    int height = action.data.optInt("height");

                    // A missing isPortrait reads as false, so the default is LANDSCAPE; a missing
                    // width or height reads as 0.
                    orientation = isPortrait ? Orientation.PORTRAIT :
                        Orientation.LANDSCAPE;

                    operation = _libraryOperationFactory.createLoadPreview(id, folio, orientation, width, height);
                }
            }
            else if (type.equals("DownloadTransaction"))
            {
                if (folio != null && folio.isNewStateChangingOperationAllowed())
                {
                    operation = _libraryOperationFactory.createFolioDownload(id, folio);
                }
            }
            else if (type.equals("ViewTransaction"))
            {
                if (folio != null)
                {
                    operation = _libraryOperationFactory.createViewFolio(id, folio);
                }
            }
            else if (type.equals("UpdateTransaction"))
            {
                if (folio != null && folio.isNewStateChangingOperationAllowed())
                {
                    operation = _libraryOperationFactory.createFolioUpdate(id, folio);
                }
            }
            else if (type.equals("ArchiveTransaction"))
            {
                if (folio != null && folio.isNewStateChangingOperationAllowed())
                {
                    operation = _libraryOperationFactory.createFolioArchive(id, folio);
                }
            }
            else if (type.equals("PurchaseTransaction"))
            {
                if (folio != null && folio.isNewStateChangingOperationAllowed())
                {
                    // A purchase needs the current activity to be a LibraryActivity; on any other
                    // screen the transaction is rejected.
                    Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity instanceof LibraryActivity)
                    {
                        operation = _libraryOperationFactory.createFolioPurchase(id, folio, (LibraryActivity)currentActivity);
                    }
                }
            }
            else if (type.equals("UserSigninTransaction"))
            {

                if (_libraryModel.getCurrentStateChangingOperation() == null)
                {
                    String username = action.data.optString("username");
                    String password = action.data.optString("password");
                    String storeToken = action.data.optString("token");

                    // A missing username, password or token reaches createSignIn as an empty
                    // string.
                    operation = _libraryOperationFactory.createSignIn(id, username, password, storeToken);
                }
            }
            else if (type.equals("UserSignoutTransaction"))
            {
                if (_libraryModel.getCurrentStateChangingOperation() == null)
                {
                    operation = _libraryOperationFactory.createSignOut(id);
                }
            }
            else if (type.equals("FolioInfoTransaction"))
            {
                if (_libraryModel.getCurrentStateChangingOperation() == null)
                {
                    String productId = action.data.optString("productId");
                    operation = _libraryOperationFactory.createGetFolioInfo(id, productId, _libraryModel);
                }
            }
            else
            {
                // An unrecognized type still reaches the remove signal below, so JavaScript drops
                // the entry.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
            }

            // The operation is created but not started; JavaScript starts it later with a call
            // action whose method is start.
            if (operation != null)
            {
                // The add message goes out inside registerOperation before the property update, so
                // the JavaScript side already holds the entry that the update addresses.
                registerOperation(id, operation, data);
                sendOperationProperties(operation);
            }
            else
            {
                // signal javascript layer so that the javascript side can remove from the list
                sendRemoveSignal(id);
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
        }
    }

    @Override
    protected void call(JsApiAction action)
    {
        try
        {
            // Parse operation ID out of call path
            String searchStr = "transactionManager._allTransactions['";
            // Assumes the path has the form transactionManager._allTransactions['id']. The prefix
            // is skipped by length without checking its content, and the closing two characters
            // are cut off, so a path ending in ['M1-5'] yields M1-5.
            int start = searchStr.length();
            int end = action.path.length() - 2;

            String operationId = action.path.substring(start, end);

            Operation<?> operation = _allOperations.get(operationId);
            // A missing method throws JSONException, which the catch below logs.
            String method = action.data.getString("method");

            // Unknown ids, including ones already removed by operationComplete, reach the warning
            // branch, while an unrecognized method name is ignored without a log.
            if (operation != null && method != null)
            {
                // Start operation in normal cases
                if (method.equals("start"))
                {
                    try
                    {
                        // Operations run on the injected background executor; a second start is
                        // logged and otherwise ignored.
                        operation.start(_executor);
                    }
                    catch (Operation.DoubleStartException dse)
                    {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, dse, "Unexpected double start");
                    }
                }
                else if (method.equals("pause"))
                {
                    // pause, resume, cancel and suspend report refusal by returning false. The
                    // refusal is only logged, and JavaScript gets no reply from here.
                    if (operation.pause() == false)
                    {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", operationId);
                    }
                }
                else if (method.equals("resume"))
                {
                    if (operation.resume() == false)
                    {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", operationId);
                    }
                }
                else if (method.equals("cancel"))
                {
                    if (operation.cancel() == false)
                    {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", operationId);
                    }
                }
                else if (method.equals("suspend"))
                {
                    if (operation.suspend() == false)
                    {
                        DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", operationId);
                    }
                }
            }
            else
            {
                DpsLog.w(DpsLogCategory.JS_BRIDGE,
                    "Warning: the opertion id or method received from javascript is not recognized by native viewer");
            }
        }
        catch (JSONException e)
        {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    protected void registerSignalHandler(String id, Operation<?> operation)
    {
        // Overwrites any earlier entry with the same id. The raw Signal.Handler casts let the
        // typed handler fields be added to the signals of an Operation<?>.
        _allOperations.put(id, operation);

        if (operation instanceof BaseFolioDownload)
        {
            BaseFolioDownload downloadOperation = (BaseFolioDownload)operation;
            downloadOperation.getRemovedSignal().add((Signal.Handler)_downloadCompleteHandler);
            downloadOperation.getStateChangeSignal().add((Signal.Handler)_downloadStateChangeHandler);
            downloadOperation.getProgressSignal().add((Signal.Handler)_downloadProgressHandler);
        }
        else
        {
            operation.getRemovedSignal().add((Signal.Handler)_operationRemovedHandler);
            operation.getStateChangeSignal().add((Signal.Handler)_operationStateChangeHandler);
        }
    }

    protected void registerOperation(String id, Operation<?> operation, JSONObject data) throws JSONException
    {
        // With null data the handlers are registered but the transaction is not announced to the
        // mediators.
        registerSignalHandler(id, operation);

        if (data != null)
        {
            sendTransactionAdd(data);
        }
    }

    private void sendOperationProperties(Operation<?> operation)
    {
        try
        {
            // Sends the flags and mapped state of a newly added transaction as an update to its
            // own entry.
            JSONObject updateJson = getOperationPropsJSON(operation);
            sendTransactionUpdate(updateJson, operation);
        }
        catch (JSONException je)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
        }
    }

    private JSONObject getOperationPropsJSON(Operation<?> operation)
    {
        JSONObject json = new JSONObject();
        // A null operation yields an empty object instead of an exception.
        if (operation != null)
        {
            try
            {
                // Every operation reports three flags and its mapped state; downloads also add
                // step and percentage, so a download entry carries six keys.
                json.put("isCancelable", operation.isCancelable()
                );
                json.put("isPausable", operation.isPausable()
                );
                json.put("isDeterminate", operation.isDeterminate()
                );
                json.put("state", getOperationState(operation));

                if (operation instanceof BaseFolioDownload)
                {
                    BaseFolioDownload downloadOperation = (BaseFolioDownload)operation;
                    json.put("step", getDownloadStep(downloadOperation));
                    json.put("progress", normalizeProgress((FolioDownloadProgress)operation.getProgress()));
                }
            }
            catch (JSONException je)
            {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
            }
        }
        return json;
    }

    private void operationComplete(Operation<?> operation)
    {
        // The entry is removed first, so later call actions for this id reach the warning branch.
        _allOperations.remove(operation.getId());
        try
        {
            // An error update is sent only when the operation holds a throwable, and it goes out
            // before the remove message, so JavaScript sees the error on the entry before the
            // entry disappears.
            if (operation.getThrowable() != null)
            {
                JSONObject errorCodeJSON = new JSONObject();

                // the error code depends on the type of the throwable
                Throwable exception = operation.getThrowable();
                // ViewerException subclasses get a mapped code; any other throwable gets a generic
                // code.
                if (exception instanceof ViewerException)
                {
                    errorCodeJSON.put("code", getErrorCode((ViewerException)exception));
                }
                else
                {
                    errorCodeJSON.put("code", getGenericErrorCode(exception));
                }
                JSONObject errorJSON = new JSONObject();
                errorJSON.put("error", errorCodeJSON);
                sendTransactionUpdate(errorJSON, operation);
            }
            sendRemoveSignal(operation.getId());
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    private void sendRemoveSignal(String id)
    {
        try
        {
            JSONObject removeJSON = new JSONObject();
            // The message targets the _allTransactions collection rather than a single entry, e.g.
            // remove with the value M1-5.
            removeJSON.put("remove", id);

            sendUpdate(removeJSON, "_allTransactions");
        }
        catch (JSONException je)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
        }
    }

    private void onOperationStateChange(Operation<?> operation)
    {
        // Only the mapped state and type-specific fields are sent here; the flags are not resent.
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", operation.getState());

        try
        {
            JSONObject stateJSON = new JSONObject();
            stateJSON.put("state", getOperationState(operation));

            // The extra field depends on the type: previews send the image path, downloads the
            // step, and a completed GetFolioInfo that holds a folio sends that folio's id in a
            // one-element array.
            if (operation instanceof LoadPreview)
            {
                stateJSON.put("previewImageURL", ((LoadPreview)operation).getPreviewImagePath());
            }
            else if (operation instanceof BaseFolioDownload)
            {
                stateJSON.put("step", getDownloadStep((BaseFolioDownload)operation));
            }
            else if (operation instanceof GetFolioInfo && operation.getState().equals(OperationState.COMPLETED) &&
                ((GetFolioInfo)operation).getFolio() != null)
            {
                JSONArray folioIds = new JSONArray();
                folioIds.put(((GetFolioInfo)operation).getFolio().getId());
                stateJSON.put("folios", folioIds);
            }
            sendTransactionUpdate(stateJSON, operation);
        }
        catch (JSONException je)
        {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, je);
        }
    }

    private void onOperationRemove(Operation<?> operation)
    {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", operation.getId());
        if (operation instanceof BaseFolioDownload)
        {
            // handlers stay attached while a download has failed with a non-terminal failure,
            // so that its progress can still be tracked
            if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal())
            {
                operation.getRemovedSignal().remove((Signal.Handler)_downloadCompleteHandler);
                operation.getProgressSignal().remove((Signal.Handler)_downloadProgressHandler);
                operation.getStateChangeSignal().remove((Signal.Handler)_downloadStateChangeHandler);
            }
        }
        else
        {
            if (operation.getState() != OperationState.FAILED || operation.isFailureTerminal())
            {
                operation.getRemovedSignal().remove((Signal.Handler)_operationRemovedHandler);
                operation.getStateChangeSignal().remove((Signal.Handler)_operationStateChangeHandler);
            }
        }

        // operationComplete runs in every state, so even a download with a non-terminal failure is
        // removed from _allOperations and gets a remove message, although its handlers stay
        // attached.
        operationComplete(operation);
    }

    private void sendTransactionUpdate(JSONObject update, Operation<?> operation) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("update", update);
        // Addresses a single entry, with the payload wrapped under update: id M1-5 gives the path
        // _allTransactions['M1-5'].
        sendUpdate(json, "_allTransactions['" + operation.getId() + "']");
    }

    private void sendTransactionAdd(JSONObject data) throws JSONException
    {
        // Nothing is announced while the service is inactive; _active and _mediators belong to
        // JsApiService.
        if (_active == false)
        {
            return;
        }

        // the mediator whose id prefixes the transaction id is skipped; ids prefixed with Native- go to every mediator
        String mediatorId = null;
        String dataId = data.getString("id");
        String[] split;
        // Id M1-5 splits to M1, so mediator M1 is skipped and every other mediator receives the
        // add; Native-3 leaves mediatorId null and all mediators receive it.
        if (!dataId.startsWith("Native-") && (split = dataId.split("-")) != null && split.length > 0)
        {
            mediatorId = split[0];
        }

        for (JsApiMediator jsApiMediator : _mediators)
        {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s",
                mediatorId != null ? mediatorId : "null",
                jsApiMediator.getId());

            if (mediatorId == null || !mediatorId.equals(jsApiMediator.getId()))
            {
                // Each mediator gets its own one-element array under add, aimed at
                // transactionManager._allTransactions.
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(data);

                JSONObject json = new JSONObject();
                json.put("add", jsonArray);

                jsApiMediator.sendJsonUpdate(json, getName() + "._allTransactions");
            }
        }
    }

    private float normalizeProgress(FolioDownloadProgress currentProgress)
    {
        // Percentage of bytes done, e.g. 512 of 2048 gives 25.0; a zero total gives 0.
        float normalizedProgress = 0.0f;
        double totalBytes = currentProgress.getTotalBytes();
        // A total of zero or less returns 0 instead of dividing.
        if (totalBytes > 0)
        {
            double ratio = currentProgress.getBytesDownloaded() / totalBytes;
            normalizedProgress = (float)(ratio * 100.0);
        }
        return normalizedProgress;
    }

    // Converts the state of an operation to the Javascript API format:
    // -100: FAILED (non-download operations)
    // -1: CANCELLED or SUSPENDED
    // 0: INITIALIZED
    // 100: PAUSED, or a failed download
    // 200: IN PROGRESS
    // 400: COMPLETED
    private int getOperationState(Operation<?> operation)
    {
        // Any state not listed below, and a null state, is reported as 0.
        int state = 0;
        OperationState operationState = operation.getState();
        if (operationState == OperationState.INITIALIZED)
        {
            // INITIALIZED is reported as 0
        }
        else if (operationState == OperationState.PAUSED)
        {
            state = 100;
        }
        else if (operationState == OperationState.ACTIVE)
        {
            state = 200;
        }
        else if (operationState == OperationState.COMPLETED)
        {
            state = 400;
        }
        else if (operationState == OperationState.FAILED)
        {
            // A failed download is reported as paused; other operations are reported as failed
            if (operation instanceof BaseFolioDownload)
            {
                state = 100;
            }
            else
            {
                state = -100;
            }
        }
        else if (operationState == OperationState.CANCELLED)
        {
            state = -1;
        }
        else if (operationState == OperationState.SUSPENDED)
        {
            state = -1;
        }
        return state;
    }

    private int getDownloadStep(Operation<FolioDownloadProgress> operation)
    {
        FolioDownloadProgress.State state = operation.getProgress().getState();
        // Maps the progress state to a step by comparing enum ordinals with DOWNLOADING: earlier
        // states give 0, DOWNLOADING gives 1 and later states give 2, so reordering the enum
        // changes the steps sent.
        return state.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal() ? 0 : state.ordinal() > FolioDownloadProgress.State.DOWNLOADING
            .ordinal() ? 2 : 1;
    }

    private String getOperationType(Operation<?> operation)
    {
        // The checks run in order and the first match wins; unlisted classes give an empty string.
        return operation instanceof FolioDownload ? "DownloadTransaction" : operation instanceof FolioUpdate ? "UpdateTransaction"
            : operation instanceof LoadPreview ? "PreviewImageTransaction" : operation instanceof LibraryUpdate ? "LibraryUpdateTransaction"
                : operation instanceof ViewFolio ? "ViewTransaction" : operation instanceof FolioArchive ? "ArchiveTransaction"
                : operation instanceof FolioPurchase ? "PurchaseTransaction" : operation instanceof GetFolioInfo ? "FolioInfoTransaction" : "";
    }

    private int getGenericErrorCode(Throwable exception)
    {
        // Only an UnknownHostException gets its own code; every other throwable that is not a
        // ViewerException shares -900.
        return exception instanceof UnknownHostException ? -100 : -900;
    }

    private int getErrorCode(ViewerException exception)
    {
        // -150 is kept by every path that leaves errorCode unchanged, such as
        // ENTITLEMENT_VERIFICATION_FAILED and INVALID_CREDENTIALS.
        int errorCode = -150;
        // Branches are tested top to bottom with instanceof, and the first match decides the code.
        if (exception instanceof DistributionException)
        {
            if (exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
            {
                errorCode = -150;
            }
            else if (exception.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE || exception.getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE)
            {
                errorCode = -510;
            }
            else
            {
                errorCode = -110;
            }
        }
        else if (exception instanceof FolioDownloadException)
        {
            // Cases without a break fall through to share a value, so SD_FILESYSTEM_ERROR gives
            // -500, as NOT_ENOUGH_SPACE_TO_DOWNLOAD does.
            switch (exception.getErrorCode())
            {
                case APP_VERSION_NOT_SUPPORTED:
                case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
                    errorCode = -400;
                    break;
                case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
                    errorCode = -100;
                    break;
                case ENTITLEMENT_VERIFICATION_FAILED:
                    break;
                case DOWNLOAD_VERIFICATION_FAILED:
                    errorCode = -300;
                    break;
                case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
                case SD_FILESYSTEM_ERROR:
                case EXTERNAL_STORAGE_ERROR:
                    errorCode = -500;
                    break;
                default:
                    errorCode = -900;
                    break;
            }
        }
        else if (exception instanceof EntitlementException)
        {
            switch (exception.getErrorCode())
            {
                case INVALID_CREDENTIALS:
                    // same as distribution exception
                    break;
                default:
                    errorCode = -900;
                    break;
            }
        }
        else if (exception instanceof ManifestRetrievalFailedException)
        {
            errorCode = -510;
        }
        else if (exception instanceof MetadataRetrievalFailedException)
        {
            errorCode = -510;
        }
        else if (exception instanceof NetworkUnavailableException)
        {
            errorCode = -100;
        }
        else if (exception instanceof OperationException)
        {
            // generic Library error
            errorCode = -900;
        }
        else if (exception instanceof PurchasingException)
        {
            errorCode = -210;
        }
        else if (exception instanceof SectionDownloadException)
        {
            errorCode = -510;
        }
        else if (exception instanceof PartDownloadException)
        {
            errorCode = -510;
        }
        else
        {
            // ViewerException types not matched above get the same generic code.
            errorCode = -900;
        }

        return errorCode;
    }
}
