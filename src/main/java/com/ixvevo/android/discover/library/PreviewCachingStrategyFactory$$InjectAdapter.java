/*
 * Dagger binding for PreviewCachingStrategyFactory. attach asks the Linker for the
 * FolioPreviewProvider binding, and getDependencies reports that binding as a field-injection
 * dependency. get builds the factory with its no-argument constructor and then fills the field
 * through injectMembers. attach must run before get or injectMembers, because both read the
 * binding it stores.
 */
package com.ixvevo.android.discover.library;

import com.ixvevo.android.discover.library.preview.FolioPreviewProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code PreviewCachingStrategyFactory}'s dependencies.
 */
public final class PreviewCachingStrategyFactory$$InjectAdapter extends Binding<PreviewCachingStrategyFactory> implements Provider<PreviewCachingStrategyFactory>, MembersInjector<PreviewCachingStrategyFactory> {
  private Binding<FolioPreviewProvider> _folioPreviewProvider;

  public PreviewCachingStrategyFactory$$InjectAdapter() {
    // The third argument, true, marks this binding as a singleton, which matches the @Singleton
    // annotation on the class.
    super("com.ixvevo.android.discover.library.PreviewCachingStrategyFactory", "members/com.ixvevo.android.discover.library.PreviewCachingStrategyFactory", true, PreviewCachingStrategyFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.ixvevo.android.discover.library.preview.FolioPreviewProvider", PreviewCachingStrategyFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioPreviewProvider);
  }

  @Override
  public PreviewCachingStrategyFactory get() {
    PreviewCachingStrategyFactory result = new PreviewCachingStrategyFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreviewCachingStrategyFactory object) {
    // Writes straight into the package-private field, which is why this adapter lives in the same
    // package as the factory.
    object._folioPreviewProvider = _folioPreviewProvider.get();
  }

}
