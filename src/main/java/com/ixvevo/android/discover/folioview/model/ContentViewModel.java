/*
 * Holds a model object and its article for display, and rejects a null model. The constructor
 * injects _signalFactory from the application graph, so subclass constructors can already use it.
 * Subclasses guard their own state through _readLock and _writeLock, which come from one shared
 * read-write lock.
 */
package com.ixvevo.android.discover.folioview.model;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Base class defining view models to be used to represent different types of content we can display.
 *
 */
public abstract class ContentViewModel<T> {
    @Inject SignalFactory _signalFactory;

    public enum DispatchChange {
        YES,
        NO
    }

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    public final T model;
    public final Article article;

    public ContentViewModel(T model, Article article) {
        // Only the model is checked, so a null article is accepted as is.
        if (model == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }
        this.model = model;
        this.article = article;

        // Inject dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
