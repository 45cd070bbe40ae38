package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.pdf.PdfManager;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link RendererFactory}. Note that this
 * implementation is a {@code javax.inject.Provider}; methods
 * in this class can only be called once the
 * key for this binding has been linked.
 *
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
    private Binding<BackgroundExecutor> executorBinding;
    private Binding<PdfManager> pdfManagerBinding;
    private Binding<FolioViewUtils> folioViewUtilsBinding;
    private Binding<BitmapFactory> bitmapFactoryBinding;
    private Binding<ThreadUtils> threadUtilsBinding;
    private Binding<FileUtils> fileUtilsBinding;

    /**
     * Creates a new binding to {@code RendererFactory}.
     */
    public RendererFactory$$InjectAdapter() {
        // Arguments are the provider key, the members-injection key (prefixed "members/"), the
        // singleton flag matching @Singleton, and the class that requires the binding.
        super("com.ixvevo.android.discover.content.RendererFactory", "members/com.ixvevo.android.discover.content.RendererFactory", true, RendererFactory.class);
    }

    /**
     * Links this binding using the provided linker, requesting the bindings
     * for the constructor parameter and the injected fields.
     */
    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified type names and must match those the dependencies are bound
        // under. Renaming or moving one of these types means updating its string here.
        executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", RendererFactory.class);
        pdfManagerBinding = (Binding<PdfManager>) linker.requestBinding("com.ixvevo.android.discover.pdf.PdfManager", RendererFactory.class);
        folioViewUtilsBinding = (Binding<FolioViewUtils>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", RendererFactory.class);
        bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapFactory", RendererFactory.class);
        threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", RendererFactory.class);
        fileUtilsBinding = (Binding<FileUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.FileUtils", RendererFactory.class);
    }

    /**
     * Adds the dependencies of this binding to {@code getBindings}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The executor is a constructor argument. The other five fill @Inject fields after
        // construction, so they go in the members set.
        getBindings.add(executorBinding);
        injectMembersBindings.add(pdfManagerBinding);
        injectMembersBindings.add(folioViewUtilsBinding);
        injectMembersBindings.add(bitmapFactoryBinding);
        injectMembersBindings.add(threadUtilsBinding);
        injectMembersBindings.add(fileUtilsBinding);
    }

    /**
     * Returns the fully provisioned instance satisfying this binding.
     */
    @Override
    public RendererFactory get() {
        // The constructor runs before field injection. Inside RendererFactory's constructor only
        // the executor is available, and the @Inject fields are still null there.
        RendererFactory result = new RendererFactory(executorBinding.get());
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance.
     */
    @Override
    public void injectMembers(RendererFactory object) {
        // Assigns the fields directly from this class, which is why they cannot be private in
        // RendererFactory.
        object._pdfManager = pdfManagerBinding.get();
        object._folioViewUtils = folioViewUtilsBinding.get();
        object._bitmapFactory = bitmapFactoryBinding.get();
        object._threadUtils = threadUtilsBinding.get();
        object._fileUtils = fileUtilsBinding.get();
    }
}
