/*
 * Dagger binding that builds StackDownloadManager objects. attach asks the linker for one binding
 * per dependency, and getDependencies reports those bindings split into constructor needs and
 * field needs. get and injectMembers then read the bindings to fill the object. attach must run
 * before get or injectMembers, because until then every binding field is null.
 */
package com.ixvevo.android.discover.library.operation;

import android.content.Context;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.library.FolioOpenController;
import com.ixvevo.android.discover.library.preview.FolioPreviewProvider;
import com.ixvevo.android.discover.utils.NotificationHelper;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.ixvevo.android.discover.library.operation.StackDownloadManager}.
 * can be used to inject instances of this class using Dagger for injection related to this class
 */
public final class StackDownloadManager$$InjectAdapter extends Binding<StackDownloadManager> implements MembersInjector<StackDownloadManager>, Provider<StackDownloadManager> {
  /**
   * Set in attach. Only the Context binding feeds the constructor; the other six fill
   * package-visible fields in injectMembers.
   */
  private Binding<Context> contextBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioOpenController> folioOpenControllerBinding;
  private Binding<NotificationHelper> notificationHelperBinding;
  private Binding<FolioPreviewProvider> folioPreviewProviderBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;

  public StackDownloadManager$$InjectAdapter() {
    // Passes the class name as the provide key and the "members/"-prefixed name as the
    // members-injection key. false marks the binding as not a singleton, so each get call builds a
    // new object. The class is passed as the requirer.
    super("com.ixvevo.android.discover.library.operation.StackDownloadManager", "members/com.ixvevo.android.discover.library.operation.StackDownloadManager", false, StackDownloadManager.class);
  }

  /**
   * requests the bindings for the constructor and injectable fields
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key is the dependency's fully qualified type name, and StackDownloadManager.class is
    // passed as the type requesting it.
    contextBinding = (Binding<Context>) linker.requestBinding("android.content.Context", StackDownloadManager.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", StackDownloadManager.class);
    folioOpenControllerBinding = (Binding<FolioOpenController>) linker.requestBinding("com.ixvevo.android.discover.library.FolioOpenController", StackDownloadManager.class);
    notificationHelperBinding = (Binding<NotificationHelper>) linker.requestBinding("com.ixvevo.android.discover.utils.NotificationHelper", StackDownloadManager.class);
    folioPreviewProviderBinding = (Binding<FolioPreviewProvider>) linker.requestBinding("com.ixvevo.android.discover.library.preview.FolioPreviewProvider", StackDownloadManager.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapFactory", StackDownloadManager.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", StackDownloadManager.class);
  }

  /**
   * gets adapters for the dependencies required
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context goes in the get set because get needs it at construction time. The six field
    // bindings go in the members set because only injectMembers reads them.
    getBindings.add(contextBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(folioOpenControllerBinding);
    injectMembersBindings.add(notificationHelperBinding);
    injectMembersBindings.add(folioPreviewProviderBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  /**
   * creates an instance through the @Inject constructor and injects its members
   */
  @Override public StackDownloadManager get() {
    // Constructs with the Context first, then assigns the six fields. The constructor itself also
    // asks the application graph to inject this object, so those fields are assigned again here.
    StackDownloadManager result = new StackDownloadManager(contextBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * injects the dependencies of this object
   */
  @Override public void injectMembers(StackDownloadManager object) {
    object._executor = executorBinding.get();
    object._folioOpenController = folioOpenControllerBinding.get();
    object._notificationHelper = notificationHelperBinding.get();
    object._folioPreviewProvider = folioPreviewProviderBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }
}
