/*
 * Dagger members-injection binding for ArticleInfoView. attach asks the Linker for the
 * ScheduledExecutorService and AlertUtils bindings by key, and getDependencies reports both as
 * members-injection dependencies. injectMembers then copies each binding's get() into the view's
 * package-visible fields, so attach must run before injectMembers.
 */
package com.ixvevo.android.discover.folioview.view;

import com.ixvevo.android.discover.utils.AlertUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public final class ArticleInfoView$$InjectAdapter extends Binding<ArticleInfoView>
        implements MembersInjector<ArticleInfoView> {
    private Binding<AlertUtils> _alertUtils;
    private Binding<ScheduledExecutorService> _executor;

    public ArticleInfoView$$InjectAdapter() {
        // The null provide key makes this binding inject members only, never construct the view;
        // the false marks it as not a singleton.
        super(null, "members/com.ixvevo.android.discover.folioview.view.ArticleInfoView", false, ArticleInfoView.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _executor = (Binding<ScheduledExecutorService>)linker.requestBinding(
                "java.util.concurrent.ScheduledExecutorService", ArticleInfoView.class);
        _alertUtils =(Binding<AlertUtils>) linker.requestBinding(
                "com.ixvevo.android.discover.utils.AlertUtils", ArticleInfoView.class
        );
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_alertUtils);
    }

    @Override
    public void injectMembers(ArticleInfoView object) {
        // Both fields are filled on every call, so injecting the same view twice replaces them.
        object._executor = _executor.get();
        object._alertUtils = _alertUtils.get();
    }
}
