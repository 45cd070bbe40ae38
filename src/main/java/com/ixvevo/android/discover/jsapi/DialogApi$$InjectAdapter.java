/*
 * Dagger binding for DialogApi. attach looks up the ExternalIntentHandler binding and the members
 * binding of JsApiService. get builds a DialogApi through its constructor and then runs the
 * JsApiService member injection on it. attach must run before get or injectMembers, since both
 * read the fields it fills.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DialogApi$$InjectAdapter extends Binding<DialogApi> implements MembersInjector<DialogApi>, Provider<DialogApi> {
    private Binding<ExternalIntentHandler> externalIntentHandler;
    private Binding<JsApiService> supertype;

    public DialogApi$$InjectAdapter() {
        // The key strings must match those that other bindings request, and the true flag marks
        // the binding as a singleton, matching the @Singleton on DialogApi.
        super("com.ixvevo.android.discover.jsapi.DialogApi", "members/com.ixvevo.android.discover.jsapi.DialogApi", true, DialogApi.class);
    }

    @Override
    public void attach(Linker linker) {
        this.externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.ixvevo.android.discover.utils.ExternalIntentHandler", DialogApi.class);
        this.supertype = (Binding<JsApiService>) linker.requestBinding("members/com.ixvevo.android.discover.jsapi.JsApiService", DialogApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(this.externalIntentHandler);
        // The handler is a constructor dependency, while the supertype binding only feeds member
        // injection, so the two go into separate sets.
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public DialogApi get() {
        DialogApi result = new DialogApi(this.externalIntentHandler.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DialogApi object) {
        this.supertype.injectMembers(object);
    }
}
