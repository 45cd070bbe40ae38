/*
 * Dagger members injector for HtmlAssetView: it looks up the bindings by key when attached,
 * reports them as dependencies, and copies their values into the three @Inject fields of an
 * instance. attach must run before injectMembers, because the Binding fields are null until then.
 * Fields inherited from DpsAbstractWebView are injected by handing the same object to the
 * supertype's members binding after the three fields are set.
 */
package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegateFactory;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;
import com.ixvevo.android.discover.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.ixvevo.android.discover.content.HtmlAssetView}
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  /**
   * Members binding for the superclass, used to inject the fields HtmlAssetView inherits.
   */
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    super(null, "members/com.ixvevo.android.discover.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key is the fully qualified type name, and HtmlAssetView.class is passed as the class
    // that requests the binding.
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.NetworkUtils", HtmlAssetView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", HtmlAssetView.class);
    // The "members/" key asks for an injector rather than a provider, and the flags allow a
    // superclass with no injections of its own.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.ixvevo.android.discover.webview.DpsAbstractWebView", HtmlAssetView.class, /* mustHaveInjections */ false, /* library */ true);
  }

  /**
   * Visits the bindings that must be injected before the binding for the class that
   * implements these members. This returns both base classes and field injections.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The supertype is listed with the fields, so the linker prepares the superclass injector
    // before this one is used.
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    // Runs last, after this class's fields have been set.
    supertype.injectMembers(object);
  }

}
