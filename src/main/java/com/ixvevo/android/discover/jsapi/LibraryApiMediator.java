/*
 * Configures the generic mediator for the library JavaScript API: it names the ready and actions
 * event types and registers eight injected services, keyed by their JS names, for activation and
 * action routing.
 */
package com.ixvevo.android.discover.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

/**
 * Mediates data between the library's external js API and the discover lib app
 * (specifically, libraryModel and the transactionManager)
 */
public class LibraryApiMediator extends JsApiMediator {
  @Inject
  LibraryApi _libraryApi;

  @Inject
  TransactionApi _transactionApi;

  @Inject
  DialogApi _dialogApi;

  @Inject
  DeviceApi _deviceApi;

  @Inject
  ConfigurationApi _configurationApi;

  @Inject
  SettingsApi _settingsApi;

  @Inject
  AnalyticsApi _analyticsApi;

  @Inject
  AuthenticationApi _authenticationApi;

  public LibraryApiMediator(WebView webView) {
    // The super constructor injects this object, so the service fields are filled in before they
    // are read below.
    super(webView);

    // The LinkedHashMap keeps insertion order, so this order sets both the activation order and
    // the order of the _initialize array. A repeated name would replace the earlier service.
    _services.put(_authenticationApi.getName(), _authenticationApi);
    _services.put(_libraryApi.getName(), _libraryApi);
    _services.put(_transactionApi.getName(), _transactionApi);
    _services.put(_dialogApi.getName(), _dialogApi);
    _services.put(_deviceApi.getName(), _deviceApi);
    _services.put(_configurationApi.getName(), _configurationApi);
    _services.put(_analyticsApi.getName(), _analyticsApi);
    _services.put(_settingsApi.getName(), _settingsApi);
  }

  @Override
  protected String getJsApiReadyEventType() {
    return "LibraryAPIReady";
  }

  @Override
  protected String getJsApiActionsEventType() {
    return "LibraryAPIActions";
  }
}
