/*
 * Answers the page's queries, under the name folioDataService, about the folio currently open in
 * the FolioViewModel. call dispatches on the method key. Each reply is wrapped as an update object
 * carrying a status of 1 or 0 and the caller's callbackId, which lets the page match the reply,
 * and is delivered through the inherited sendUpdate. getInitJson sends the article counts once up
 * front.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FolioDataApi extends JsApiService {

    private FolioViewModel _folioViewModel;
    private FolioViewUtils _folioViewUtils;

    @Inject
    FolioDataApi(FolioViewModel folioViewModel, FolioViewUtils folioViewUtils) {
        _folioViewModel = folioViewModel;
        _folioViewUtils = folioViewUtils;
    }

    @Override
    public String getName() {
        return "folioDataService";
    }

    @Override
    protected JSONObject getInitJson() {
        // On a JSON failure the result is reset to null instead of returning a half-built object.
        JSONObject json = null;

        try {
            json = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            json.put("path", getName());
            Folio folio = _folioViewModel.getCurrentFolio();

            if (folio != null) {
                // Both counts use the whole article list, so the section and folio totals are
                // equal here; with no current folio the update object is sent empty.
                jsonObject.put("totalArticlesInFolio", folio.getArticles().size());
                jsonObject.put("totalArticlesInSection", folio.getArticles().size());
            }
            //No need to send scroll position

            json.put("update", jsonObject);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");
            // optInt gives 0 when callbackId is absent, so such a reply goes back with callbackId
            // 0.
            int callbackId = action.data.optInt("callbackId");
            Folio folio = _folioViewModel.getCurrentFolio();
            // With no current folio nothing is sent back, not even an error.
            if (folio != null) {
                if (method.equals("getTotalArticlesInSection")) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("totalArticlesInSection", folio.getArticles().size());
                    sendSuccessUpdate(jsonObject, callbackId);
                } else if (method.equals("getArticleMetaData")) {
                    int relativeIndex = action.data.optInt("relativeIndex");
                    sendArticleMetadata(folio, relativeIndex, callbackId);
                } else if (method.equals("getArticlePosition")) {
                    sendCurrentArticlePosition(folio, callbackId);
                } else {
                    DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer: %s", method);
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * The folio's focus index picks the current article, and that article's own focus index is
     * reported as the page number. The folio and section indexes are the same value.
     */
    private void sendCurrentArticlePosition(Folio folio, int callbackId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        int currentArticleIndex = folio.getScrollPosition().getFocusIndex();
        Article article = folio.getArticles().get(currentArticleIndex);

        jsonObject.put("currentIndexInFolio", currentArticleIndex);
        jsonObject.put("currentIndexInSection", currentArticleIndex);
        jsonObject.put("currentPageNumber", article.getScrollPosition().getFocusIndex());
        jsonObject.put("totalPageCount", _folioViewUtils.getCurrentArticleNumberOfPages(article));

        sendSuccessUpdate(jsonObject, callbackId);
    }

    /**
     * Finds the article relativeIndex steps away from the focused one, counting backwards for
     * right-bound folios. For example, with focus 4 and relativeIndex 1 the target is 5, or 3 when
     * right bound. When relativeIndex is absent, optInt gives 0 and the current article is
     * described. Out-of-range targets get NO_VALID_DATA, and articles whose manifest is not loaded
     * get ARTICLE_NOT_DOWNLOADED.
     */
    private void sendArticleMetadata(Folio folio, int relativeIndex, int callbackId) throws JSONException {
        int currentArticleIndex = folio.getScrollPosition().getFocusIndex();
        int targetIndex;
        if (folio.isRightBinding()) {
            targetIndex = currentArticleIndex - relativeIndex;
        } else {
            targetIndex = currentArticleIndex + relativeIndex;
        }

        //Check if new index is in bounds
        if (targetIndex >= 0 && targetIndex < folio.getArticles().size()) {
            Article article = folio.getArticles().get(targetIndex);
            if (article.isArticleManifestLoaded()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("title", article.getTitle());
                jsonObject.put("description", article.getDescription());
                jsonObject.put("author", article.getAuthor());
                jsonObject.put("kicker", article.getKicker());
                jsonObject.put("articleTOCPreviewURL", article.getTocThumbnail());
                jsonObject.put("isHorizontalSwipeOnly", _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL);
                jsonObject.put("hasFreePreview", false); // We do not support free preview

                sendSuccessUpdate(jsonObject, callbackId);
            } else {
                sendErrorUpdate(callbackId, FolioDataError.ARTICLE_NOT_DOWNLOADED);
            }
        } else {
            sendErrorUpdate(callbackId, FolioDataError.NO_VALID_DATA);
        }
    }

    /**
     * Adds status and callbackId to the caller's own object before wrapping it under update.
     */
    private void sendSuccessUpdate(JSONObject jsonObject, int callbackId) throws JSONException {
        JSONObject root = new JSONObject();
        jsonObject.put("status", 1);
        jsonObject.put("callbackId", callbackId);
        root.put("update", jsonObject);
        sendUpdate(root);
    }

    private void sendErrorUpdate(int callbackId, FolioDataError errorType) throws JSONException {
        JSONObject root = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", 0);
        jsonObject.put("callbackId", callbackId);
        // The error code is the enum ordinal, 0 for NO_VALID_DATA and 1 for
        // ARTICLE_NOT_DOWNLOADED, so reordering the constants changes the codes the page sees.
        jsonObject.put("errorCode", errorType.ordinal());
        jsonObject.put("errorMessage", errorType.toString());
        root.put("update", jsonObject);
        sendUpdate(root);
    }

    /**
     * Each constant carries the message sent as errorMessage, returned through toString.
     */
    private enum FolioDataError {
        NO_VALID_DATA("Relative index value is not in range"),
        ARTICLE_NOT_DOWNLOADED("Requested Article is not downloaded");

        String _errorMessage;

        FolioDataError(String errorMessage) {
            _errorMessage = errorMessage;
        }

        @Override
        public String toString() {
            return _errorMessage;
        }
    }
}
