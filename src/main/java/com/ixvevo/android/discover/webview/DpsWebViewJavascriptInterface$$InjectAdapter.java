/*
 * Dagger members injector that fills the NavigationController, ExternalIntentHandler and
 * ThreadUtils fields of a DpsWebViewJavascriptInterface. It has no provide key and no get(), since
 * the interface is built with a handler and an overlay id by its own constructor, which then asks
 * the application graph to inject it. attach() must resolve the three bindings by key before
 * injectMembers() reads them, and getDependencies() reports them as member-injection dependencies.
 */
package com.ixvevo.android.discover.webview;

import com.ixvevo.android.discover.folioview.controller.NavigationController;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<NavigationController> _navigationController;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<ThreadUtils> _threadUtils;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    super(null, "members/com.ixvevo.android.discover.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }

  @Override
  public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>)linker.requestBinding("com.ixvevo.android.discover.folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.ixvevo.android.discover.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", DpsWebViewJavascriptInterface.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(DpsWebViewJavascriptInterface object) {
    // Each field receives whatever the matching binding's get() returns, so scoping follows those
    // bindings.
    object._navigationController = _navigationController.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._threadUtils = _threadUtils.get();
  }

}
