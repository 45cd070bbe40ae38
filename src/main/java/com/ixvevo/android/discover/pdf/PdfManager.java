package com.ixvevo.android.discover.pdf;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.utils.PdfUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * PdfManager is the Android applications interface for accessing
 * the currently selected PdfLibrary instance.
 */
@Singleton
public class PdfManager {
	@Inject BackgroundExecutor _backgroundExecutor;
    PrioritizedTaskScheduler<Integer> _taskScheduler;

	@Inject
    public PdfManager() {
        // _backgroundExecutor is injected after this constructor runs, so it is read only when a
        // task is executed.
        _taskScheduler = new PrioritizedTaskScheduler<Integer>(new Executor() {
            @Override
            public void execute(Runnable command) {
                _backgroundExecutor.execute(command);
            }
        }, 1);
	}

    /* This accessor is satisfied by the resolution of the PdfLibrary Holder pattern below.
       Lazy instantiation and threadsafety are guaranteed by the JVM. */
    public PdfLibrary getPdfLibrary() {
        // A holder class loads only when it is first touched, so only the selected library is
        // built. The flag is read on every call, but each instance is created once.
        return PdfUtils.enableMuPDF ? MuPdfLibraryHolder.muPdfLibraryInstance : TetraPdfLibraryHolder.tetraPdfLibraryInstance;
    }

    /**
     * Loading a holder constructs its library, so the app context must already be available;
     * PdfLibrary throws on a null context.
     */
    private static class TetraPdfLibraryHolder {
        public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }

    private static class MuPdfLibraryHolder {
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }
}
