/*
 * Builds fully wired operations using the application ObjectGraph held in the injected field. Each
 * create method that does not delegate follows one order: construct with the call's arguments, set
 * the id when the method takes one, inject members through the graph, then call postConstruct. For
 * folio download, update and archive operations and for section operations, the folio or section
 * is set only after that. Overloads without an id pass null, which
 * OperationManager.registerOperation treats as a request for a generated id. Subscribe,
 * RegisterReceipt, and the section, part and parse operations never have setId called here.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.FolioPart;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.model.Section;
import com.ixvevo.android.discover.purchasing.PurchasingActivity;
import com.ixvevo.android.discover.purchasing.PurchasingService;
import com.ixvevo.android.discover.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating all necessary {@link com.ixvevo.android.discover.library.operation.Operation}s.  Operation Factory
 * creates a fully wired operation ready for execution.
 */
@Singleton
public class OperationFactory {

    /**
     * Set by injection when the singleton factory is provided. Every create method dereferences
     * it, so a factory built without injection fails with a NullPointerException on its first
     * create call.
     */
    @Inject
    ObjectGraph _applicationGraph;

    /**
     * Does no work of its own; the graph is filled in by member injection right after
     * construction.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Inject
    public OperationFactory() {
        // no-op
    }

    public LibraryUpdate createUpdate(String operationId, LibraryModel model) {
        LibraryUpdate update = new LibraryUpdate(model);
        update.setId(operationId);
        // Injection comes before postConstruct, so injected fields are already set when
        // postConstruct runs.
        _applicationGraph.inject(update);
        update.postConstruct();
        return update;
    }

    public GetFolioInfo createGetFolioInfo(String operationId, String folioId, LibraryModel model) {
        GetFolioInfo getInfo = new GetFolioInfo(model, folioId);
        getInfo.setId(operationId);
        _applicationGraph.inject(getInfo);
        getInfo.postConstruct();
        return getInfo;
    }

    /**
     * Same as createUpdate(null, model), which leaves the id null until registration.
     */
    public LibraryUpdate createUpdate(LibraryModel model) {
        return createUpdate(null, model);
    }

    public SignIn createSignIn(String operationId, String username, String password, String storeToken) {
        SignIn signIn = new SignIn(username, password, storeToken);
        signIn.setId(operationId);
        _applicationGraph.inject(signIn);
        signIn.postConstruct();
        return signIn;
    }

    public SignIn createSignIn(String username, String password, String storeToken) {
        return createSignIn(null, username, password, storeToken);
    }

    public SignOut createSignOut(String operationId) {
        SignOut signOut = new SignOut();
        signOut.setId(operationId);
        _applicationGraph.inject(signOut);
        signOut.postConstruct();
        return signOut;
    }

    public SignOut createSignOut() {
        return createSignOut(null);
    }

    /**
     * No setId call is made here, unlike the factories that take an operation id.
     */
    public Subscribe createSubscribe(LibraryModel model, String receipt, PurchasingService.PurchaseResponse response) {
        Subscribe subscribe = new Subscribe(model, receipt, response);
        _applicationGraph.inject(subscribe);
        subscribe.postConstruct();
        return subscribe;
    }

    public FolioDownload createFolioDownload(String operationId, Folio folio) {
        FolioDownload download = new FolioDownload();
        download.setId(operationId);
        _applicationGraph.inject(download);
        download.postConstruct();
        // postConstruct runs before the folio is set; createFolioUpdate and createFolioArchive
        // keep this same order.
        download.setFolio(folio);
        return download;
    }

    public FolioDownload createFolioDownload(Folio folio) {
        return createFolioDownload(null, folio);
    }

    public FolioUpdate createFolioUpdate(Folio folio) {
        return createFolioUpdate(null, folio);
    }

    public FolioUpdate createFolioUpdate(String operationId, Folio folio) {
        FolioUpdate update = new FolioUpdate();
        update.setId(operationId);
        _applicationGraph.inject(update);
        update.postConstruct();
        update.setFolio(folio);
        return update;
    }

    public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity logic) {
        return createFolioPurchase(null, folio, logic);
    }

    public FolioPurchase createFolioPurchase(String operationId, Folio folio, PurchasingActivity logic) {
        // The PurchasingActivity is handed straight to the operation and the factory keeps no
        // reference to it.
        FolioPurchase folioPurchase = new FolioPurchase(folio, logic);
        folioPurchase.setId(operationId);
        _applicationGraph.inject(folioPurchase);
        folioPurchase.postConstruct();
        return folioPurchase;
    }

    public RegisterReceipt createRegisterReceipt(Folio folio, Receipt receipt) {
        // Built without an id; RegisterReceipt.postConstruct then makes the folio the operation's
        // owner.
        RegisterReceipt registerReceipt = new RegisterReceipt(folio, receipt);
        _applicationGraph.inject(registerReceipt);
        registerReceipt.postConstruct();
        return registerReceipt;
    }

    public FolioArchive createFolioArchive(Folio folio) {
        return createFolioArchive(null, folio);
    }

    public FolioArchive createFolioArchive(String operationId, Folio folio) {
        FolioArchive archive = new FolioArchive();
        archive.setId(operationId);
        _applicationGraph.inject(archive);
        archive.postConstruct();
        archive.setFolio(folio);
        return archive;
    }

    /**
     * The width and height are passed on unchanged. No bounds are checked here.
     */
    public LoadPreview createLoadPreview(String operationId, Folio folio, Orientation orientation, int width, int height) {
        LoadPreview download = new LoadPreview(folio, orientation, width, height);
        download.setId(operationId);
        _applicationGraph.inject(download);
        download.postConstruct();
        return download;
    }

    public ViewFolio createViewFolio(String operationId, Folio folio) {
        ViewFolio view = new ViewFolio(folio);
        view.setId(operationId);
        _applicationGraph.inject(view);
        view.postConstruct();
        return view;
    }

    public SectionDownload createSectionDownload(Section section) {
        SectionDownload sectionDownload = new SectionDownload();
        _applicationGraph.inject(sectionDownload);
        sectionDownload.postConstruct();
        // As with the folio operations, the section is attached only after postConstruct.
        sectionDownload.setSection(section);
        return sectionDownload;
    }

    public SectionUpdate createSectionUpdate(Section section) {
        SectionUpdate sectionUpdate = new SectionUpdate();
        _applicationGraph.inject(sectionUpdate);
        sectionUpdate.postConstruct();
        sectionUpdate.setSection(section);
        return sectionUpdate;
    }

    public PartDownload createPartDownload(FolioPart<?> part) {
        // The part goes to the constructor rather than a setter, so it is present before injection
        // and postConstruct.
        PartDownload partDownload = new PartDownload(part);
        _applicationGraph.inject(partDownload);
        partDownload.postConstruct();
        return partDownload;
    }

    public FolioParse createFolioParse(Folio folio, int currentArticleIndex) {
        // currentArticleIndex is passed through unchanged and is not checked against the folio's
        // articles.
        FolioParse parse = new FolioParse(folio, currentArticleIndex);
        _applicationGraph.inject(parse);
        parse.postConstruct();
        return parse;
    }

    public ArticleParse createArticleParse(Article article, boolean synchronous) {
        // The synchronous flag is only stored on the operation; this factory does not run or
        // schedule it.
        ArticleParse parse = new ArticleParse(article, synchronous);
        _applicationGraph.inject(parse);
        parse.postConstruct();
        return parse;
    }
}
