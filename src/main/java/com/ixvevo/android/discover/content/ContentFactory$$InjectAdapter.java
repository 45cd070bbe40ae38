/*
 * Dagger 1 binding that builds and field-injects the singleton ContentFactory, so the app does not
 * rely on reflection for it. The linker first calls attach to resolve one binding per injected
 * field. It then calls getDependencies so the graph learns that all seven are members-injection
 * dependencies. After that, get creates a ContentFactory with its no-arg constructor and
 * injectMembers copies each resolved dependency into the matching package-private field of the
 * same name. attach must run before get or injectMembers, because until then every binding field
 * is null.
 */
package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.pdf.PdfManager;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  /**
   * Each field holds the resolved binding for one injected field of ContentFactory, filled in by
   * attach and read by injectMembers.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  public ContentFactory$$InjectAdapter() {
    // The first key is for provisioning and the second for members injection; the true flag marks
    // the binding as a singleton, matching the @Singleton annotation on ContentFactory, and the
    // class is passed as the owner.
    super("com.ixvevo.android.discover.content.ContentFactory", "members/com.ixvevo.android.discover.content.ContentFactory", true, com.ixvevo.android.discover.content.ContentFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is looked up by the fully qualified class name used as its key, with
    // ContentFactory.class as the requester so a missing binding can be reported against it; the
    // unchecked casts are why the method suppresses warnings.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.ixvevo.android.discover.content.RendererFactory", com.ixvevo.android.discover.content.ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", com.ixvevo.android.discover.content.ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapFactory", com.ixvevo.android.discover.content.ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.ixvevo.android.discover.pdf.PdfManager", com.ixvevo.android.discover.content.ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ixvevo.android.discover.folioview.model.FolioViewModel", com.ixvevo.android.discover.content.ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", com.ixvevo.android.discover.content.ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.ixvevo.android.discover.utils.ActivityLifecycleService", com.ixvevo.android.discover.content.ContentFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only injectMembersBindings is filled, because the no-arg constructor takes no arguments and
    // so needs no constructor bindings in getBindings.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
  }

  @Override
  public com.ixvevo.android.discover.content.ContentFactory get() {
    // Construction and injection are separate steps, so the new instance's fields stay null until
    // injectMembers returns.
    com.ixvevo.android.discover.content.ContentFactory result = new com.ixvevo.android.discover.content.ContentFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.ixvevo.android.discover.content.ContentFactory object) {
    // Each field is assigned whatever its binding returns from get, in the same order the bindings
    // were requested in attach.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }
}
