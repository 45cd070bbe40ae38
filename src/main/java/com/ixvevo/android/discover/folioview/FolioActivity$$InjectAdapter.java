/*
 * Fills the injected fields of FolioActivity from the dependency graph so the injection framework
 * can work without reflection. The linker first calls attach, which looks up one binding per
 * injected field and one members binding for the DpsActivity superclass. getDependencies then
 * reports all of them as members-injection dependencies so the linker resolves them too. After
 * linking, get builds a new activity and hands it to injectMembers, which copies each binding's
 * value into the matching field and then lets the superclass binding fill inherited fields. attach
 * must run before get or injectMembers, because every binding field is null until then.
 */
package com.ixvevo.android.discover.folioview;

import com.ixvevo.android.discover.content.ContentFactory;
import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.content.RendererFactory;
import com.ixvevo.android.discover.foliomodel.parser.FolioXmlReader;
import com.ixvevo.android.discover.folioview.controller.NavigationController;
import com.ixvevo.android.discover.folioview.controller.ViewControllerFactory;
import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector;
import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureListener;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.image.BitmapPool;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.OperationFactory;
import com.ixvevo.android.discover.pdf.PdfManager;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.DpsActivity;
import com.ixvevo.android.discover.utils.StorageUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's dependencies. Used for reflection-free injection. For each
 * {@code @Inject} annotated constructor, field and method, there is a corresponding {@code
 * Binding} instance. Unlike normal bindings, each {@code Binding} instance is mutable. This allows
 * the use of placeholders while resolving circular dependencies.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity> implements MembersInjector<FolioActivity>, Provider<FolioActivity> {
  /**
   * Each field below holds the binding for the FolioActivity field of the same type and stays null
   * until attach assigns it; adding an injected field to the activity needs a matching entry here,
   * in attach, in getDependencies and in injectMembers.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<NavigationController> _navigationController;
  private Binding<ContentFactory> _contentFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FolioViewModel> _viewModel;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<PdfManager> _pdfManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewGestureListener> _gestureListener;
  /**
   * Binding for the members of DpsActivity, so inherited injected fields are filled by that
   * class's own adapter instead of being listed here.
   */
  private Binding<DpsActivity> supertype;

  /**
   * Needs no arguments because the keys, scope and source class are fixed for this adapter.
   */
  public FolioActivity$$InjectAdapter() {
    // The first key is the provider key and the second the members-injection key; false marks the
    // binding as not a singleton, so each get builds a new activity, and FolioActivity.class is
    // recorded as the class that required it.
    super("com.ixvevo.android.discover.folioview.FolioActivity", "members/com.ixvevo.android.discover.folioview.FolioActivity", false, FolioActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name of the dependency, and FolioActivity.class is
    // passed as the requester so that an unresolved binding can be traced back to this activity.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", FolioActivity.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.NavigationController", FolioActivity.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.ixvevo.android.discover.content.ContentFactory", FolioActivity.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.ixvevo.android.discover.foliomodel.parser.FolioXmlReader", FolioActivity.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.ViewControllerFactory", FolioActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", FolioActivity.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.ixvevo.android.discover.library.operation.OperationFactory", FolioActivity.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", FolioActivity.class);
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ixvevo.android.discover.folioview.model.FolioViewModel", FolioActivity.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.ixvevo.android.discover.content.RendererFactory", FolioActivity.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapFactory", FolioActivity.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapPool", FolioActivity.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.ixvevo.android.discover.pdf.PdfManager", FolioActivity.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.ixvevo.android.discover.content.MediaPlaybackManager", FolioActivity.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ixvevo.android.discover.persistence.PersistenceManager", FolioActivity.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", FolioActivity.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.StorageUtils", FolioActivity.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector", FolioActivity.class);
    _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.ixvevo.android.discover.folioview.gesture.FolioViewGestureListener", FolioActivity.class);
    // The members/ prefix asks for the superclass's members injector rather than a provider; the
    // false and true arguments are Dagger's mustHaveInjections and library flags, so the lookup
    // does not require DpsActivity to declare injected fields.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.ixvevo.android.discover.utils.DpsActivity", FolioActivity.class, false, true);
  }

  /**
   * Used internally obtain values for each parameter in {@code
   * #constructor}. Only used if this binding does not require constructor
   * injection.
   *
   * @param injectMembersBindings any other bindings that require their
   * members injected.
   * @param getBindings any JIT bindings discovered by this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members-injection set and none into getBindings, since the
    // activity is created through a no-argument constructor and has no constructor parameters to
    // resolve.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    // Adding the superclass binding makes the linker prepare the DpsActivity injector as well,
    // which injectMembers relies on in its last step.
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding. Only called if the
   * module did not provide the instance.
   */
  @Override
  public FolioActivity get() {
    // Uses the no-argument constructor; all dependencies arrive afterwards through injectMembers
    // rather than as constructor parameters.
    FolioActivity result = new FolioActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code instance}.  This method is
   * called automatically if the module did not provide the instance.
   */
  @Override
  public void injectMembers(FolioActivity instance) {
    // Each assignment calls get on the linked binding; that call may create a new object or return
    // a shared one, depending on how the dependency's own binding is scoped.
    instance._deviceUtils = _deviceUtils.get();
    instance._navigationController = _navigationController.get();
    instance._contentFactory = _contentFactory.get();
    instance._folioXmlReader = _folioXmlReader.get();
    instance._controllerFactory = _controllerFactory.get();
    instance._libraryModel = _libraryModel.get();
    instance._operationFactory = _operationFactory.get();
    instance._executor = _executor.get();
    instance._viewModel = _viewModel.get();
    instance._rendererFactory = _rendererFactory.get();
    instance._bitmapFactory = _bitmapFactory.get();
    instance._bitmapPool = _bitmapPool.get();
    instance._pdfManager = _pdfManager.get();
    instance._mediaPlaybackManager = _mediaPlaybackManager.get();
    instance._persistenceManager = _persistenceManager.get();
    instance._threadUtils = _threadUtils.get();
    instance._storageUtils = _storageUtils.get();
    instance._gestureDetector = _gestureDetector.get();
    instance._gestureListener = _gestureListener.get();
    // Runs after the subclass fields are set and hands inherited fields to the DpsActivity
    // adapter; without this call those fields would stay unset on instances built here.
    supertype.injectMembers(instance);
  }

}
