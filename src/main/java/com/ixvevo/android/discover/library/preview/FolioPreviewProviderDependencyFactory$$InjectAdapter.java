/*
 * Dagger 1 binding for the singleton FolioPreviewProviderDependencyFactory. attach requests seven
 * bindings. In get, six of them feed the constructor, and the seventh, ApplicationOpenHelper, is
 * then assigned to the _helper field through injectMembers. getDependencies reports the
 * constructor bindings and the field binding in separate sets, so the graph can tell them apart.
 */
package com.ixvevo.android.discover.library.preview;

import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.persistence.ApplicationOpenHelper;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioPreviewProviderDependencyFactory$$InjectAdapter extends Binding<FolioPreviewProviderDependencyFactory> implements MembersInjector<FolioPreviewProviderDependencyFactory>, Provider<FolioPreviewProviderDependencyFactory> {
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapFactory> bitmapFactory;
  private Binding<StreamFactory> streamFactory;
  private Binding<DistributionService> distributionService;
  private Binding<ApplicationOpenHelper> helper;

  public FolioPreviewProviderDependencyFactory$$InjectAdapter() {
    // The true argument marks this binding as a singleton, which matches the @Singleton annotation
    // on the class.
    super("com.ixvevo.android.discover.library.preview.FolioPreviewProviderDependencyFactory", "members/com.ixvevo.android.discover.library.preview.FolioPreviewProviderDependencyFactory", true, FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class);
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.FileUtils", FolioPreviewProviderDependencyFactory.class);
    bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class);
    streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.ixvevo.android.discover.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class);
    distributionService = (Binding<DistributionService>) linker.requestBinding("com.ixvevo.android.discover.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class);
    helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.ixvevo.android.discover.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(executor);
    getBindings.add(fileUtils);
    getBindings.add(bitmapFactory);
    getBindings.add(streamFactory);
    getBindings.add(distributionService);
    // The helper goes in the members set rather than the get set because it is assigned to a
    // field, not passed to the constructor.
    injectMembersBindings.add(helper);
  }

  @Override
  public FolioPreviewProviderDependencyFactory get() {
    // The arguments follow the constructor's parameter order, and the helper is not among them.
    FolioPreviewProviderDependencyFactory result = new FolioPreviewProviderDependencyFactory(signalFactory.get(), executor.get(), fileUtils.get(), bitmapFactory.get(), streamFactory.get(), distributionService.get());
    // _helper stays null until this call, and createDiskCache passes it to the disk cache's record
    // manager, so the instance is only complete after this step.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioPreviewProviderDependencyFactory object) {
    // Assigns the field directly, which requires _helper to be visible within the package rather
    // than private.
    object._helper = helper.get();
  }
}
