/*
 * Forwards each submitted Runnable to one cached thread pool built in the constructor.
 */
package com.ixvevo.android.discover.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor{
    private Executor _instance;
    
    @Inject
    public BackgroundExecutor(){
        // The pool reuses idle threads and adds new ones as needed, named
        // BackgroundExecutor-Thread-0, -1 and so on.
        _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
    }
    
    @Override
    public void execute(Runnable command) {
        _instance.execute(command);
    }
}
