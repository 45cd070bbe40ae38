/*
 * Dagger binding that can build a SdcardBrowserActivity and fill its injected fields. The linker
 * first calls attach to resolve bindings for the tracker service, the folio-open controller and
 * the members of the DpsActivity supertype. getDependencies then reports those three to the graph.
 * get and injectMembers may run only after attach, since both read the resolved bindings.
 */
package com.ixvevo.android.discover.placeholder;

import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.library.FolioOpenController;
import com.ixvevo.android.discover.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A <code>{@link Binding}</code> implementation which will inject the fields and methods offered by the type specified.
 */
public final class SdcardBrowserActivity$$InjectAdapter extends Binding<SdcardBrowserActivity> implements MembersInjector<SdcardBrowserActivity>, Provider<SdcardBrowserActivity> {

    private Binding<TrackerService> _trackerService;

    private Binding<FolioOpenController> _folioOpenController;

    private Binding<DpsActivity> supertype;

    /**
     * Creates a new instance of this class.
     */
    public SdcardBrowserActivity$$InjectAdapter() {
      // The first key provides instances and the second injects members only; false means a new
      // instance on every get rather than a singleton.
      super("com.ixvevo.android.discover.placeholder.SdcardBrowserActivity", "members/com.ixvevo.android.discover.placeholder.SdcardBrowserActivity", false, SdcardBrowserActivity.class);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
      _trackerService = (Binding<TrackerService>) linker.requestBinding("com.ixvevo.android.discover.analytics.TrackerService", SdcardBrowserActivity.class);
      _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.ixvevo.android.discover.library.FolioOpenController", SdcardBrowserActivity.class);
      // Uses the members/ key, so only DpsActivity's injected members are resolved, not a way to
      // construct one.
      supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.ixvevo.android.discover.utils.DpsActivity", SdcardBrowserActivity.class, false, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> injectableBindings, Set<Binding<?>> dependencies) {
      dependencies.add(_trackerService);
      dependencies.add(_folioOpenController);
      dependencies.add(supertype);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SdcardBrowserActivity get() {
      SdcardBrowserActivity result = new SdcardBrowserActivity();
      // The activity comes from its no-arg constructor and is then member-injected here before
      // being returned.
      injectMembers(result);
      return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(SdcardBrowserActivity object) {
      object._trackerService = _trackerService.get();
      object._folioOpenController = _folioOpenController.get();
      // Supertype injection runs after this class's own two fields, filling whatever DpsActivity
      // declares.
      supertype.injectMembers(object);
    }

  }
