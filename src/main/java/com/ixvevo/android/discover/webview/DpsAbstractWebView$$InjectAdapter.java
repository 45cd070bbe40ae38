/*
 * Lets Dagger fill the six injected fields of an existing DpsAbstractWebView. attach asks the
 * Linker for one binding per field, keyed by the dependency's fully qualified class name.
 * getDependencies reports those six bindings as members-injection dependencies, and injectMembers
 * copies each binding's value into the matching field. attach must run before injectMembers, since
 * until then every binding field is null.
 */
package com.ixvevo.android.discover.webview;

import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector;
import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureListener;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DpsAbstractWebView>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields.</li>
 * </ul>
 */
public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewGestureDetector> _centralGestureDetector;
  private Binding<FolioViewGestureListener> _centralGestureListener;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<WebViewUtils> _webViewUtils;

  public DpsAbstractWebView$$InjectAdapter() {
    // No provide key is given and the key starts with "members/", so this binding only injects an
    // instance that already exists; false marks it as not a singleton.
    super(null, "members/com.ixvevo.android.discover.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
  }

  /**
   * Used internally to link bindings/provider together.
   */
  @Override public void attach(Linker linker) {
    // The casts are unchecked, so a key that resolves to the wrong type only fails later, with a
    // ClassCastException when injectMembers assigns the field.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", DpsAbstractWebView.class);
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
    _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.ixvevo.android.discover.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.NetworkUtils", DpsAbstractWebView.class);
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.ixvevo.android.discover.web.WebViewUtils", DpsAbstractWebView.class);
  }

  /**
   * Used internally.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members-injection set and none into getBindings, because this adapter
    // never constructs the view itself.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_centralGestureListener);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_webViewUtils);
  }

  /**
   * Used internally.
   */
  @Override public void injectMembers(DpsAbstractWebView object) {
    // Reached from the view's constructor through the application graph's inject call, so these
    // fields are set before initViews runs.
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._centralGestureListener = _centralGestureListener.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._webViewUtils = _webViewUtils.get();
  }
}
