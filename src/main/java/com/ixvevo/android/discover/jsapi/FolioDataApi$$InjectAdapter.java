/*
 * Dagger binding for FolioDataApi. attach resolves the FolioViewModel and FolioViewUtils bindings
 * and the JsApiService members binding. get passes the first two to the package-private
 * constructor, then runs the inherited member injection. attach must run first, because get and
 * injectMembers read the fields it sets.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi> implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
    private Binding<FolioViewModel> folioViewModel;
    private Binding<FolioViewUtils> folioViewUtils;
    private Binding<JsApiService> supertype;

    public FolioDataApi$$InjectAdapter() {
        // The provider and members keys must match what other bindings request, and true marks the
        // binding as a singleton, in line with @Singleton on FolioDataApi.
        super("com.ixvevo.android.discover.jsapi.FolioDataApi", "members/com.ixvevo.android.discover.jsapi.FolioDataApi", true, FolioDataApi.class);
    }

    @Override
    public void attach(Linker linker) {
        this.folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ixvevo.android.discover.folioview.model.FolioViewModel", FolioDataApi.class);
        this.folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", FolioDataApi.class);
        this.supertype = (Binding<JsApiService>) linker.requestBinding("members/com.ixvevo.android.discover.jsapi.JsApiService", FolioDataApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(this.folioViewModel);
        getBindings.add(this.folioViewUtils);
        // The view model and utils are constructor dependencies, while the supertype only takes
        // part in member injection.
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public FolioDataApi get() {
        FolioDataApi result = new FolioDataApi(this.folioViewModel.get(), this.folioViewUtils.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioDataApi object) {
        this.supertype.injectMembers(object);
    }
}
