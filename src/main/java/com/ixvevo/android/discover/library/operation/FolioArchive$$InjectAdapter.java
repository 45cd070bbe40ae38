/*
 * Creates and fills FolioArchive instances for the Dagger object graph. attach looks up a binding
 * for each injected dependency by its key, and getDependencies reports those bindings so the graph
 * can be checked. get builds a new FolioArchive and passes it to injectMembers, which copies each
 * binding's value into the matching field and then lets the Operation members binding fill the
 * inherited fields. attach must run before get or injectMembers, because every binding field stays
 * null until then.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger's tool. Please don't modify it manually.
 */
public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements MembersInjector<FolioArchive>, Provider<FolioArchive> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DownloadManager> _downloadManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<Operation> supertype;

  public FolioArchive$$InjectAdapter() {
    // The first key is used to provide a FolioArchive and the "members/" key is used to inject an
    // existing one. The false flag makes the binding not a singleton, so each get builds a new
    // object.
    super("com.ixvevo.android.discover.library.operation.FolioArchive", "members/com.ixvevo.android.discover.library.operation.FolioArchive", false, FolioArchive.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.ixvevo.android.discover.utils.FileUtils", FolioArchive.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("com.ixvevo.android.discover.auth.AuthenticationProvider", FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>)linker.requestBinding("com.ixvevo.android.discover.library.operation.DownloadManager", FolioArchive.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.ixvevo.android.discover.content.MediaPlaybackManager", FolioArchive.class);
    // The "members/" key asks only for field injection of the Operation superclass, not for a way
    // to construct one.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.ixvevo.android.discover.library.operation.Operation", FolioArchive.class, false, true);
  }

  /**
   * Used internally to collect dependencies at compile time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because the
    // no-argument constructor needs nothing and all dependencies are injected into fields.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FolioArchive get() {
    // The object is built with its no-argument constructor, so its fields stay unset until
    // injectMembers runs.
    FolioArchive result = new FolioArchive();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioArchive object) {
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    // The Operation fields are filled after FolioArchive's own fields.
    supertype.injectMembers(object);
  }
}
