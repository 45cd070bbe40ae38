package com.ixvevo.android.discover.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Extend the Reference Object Cache holder to add post construction support.
 *
 * If an object implements a PostConstruct interface it is given that callback after it is injected
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache
{
    @Inject
    ObjectGraph applicationGraph;
    
    @Inject
    public ModelObjectCache()
    {
        // The true argument makes ORMLite's ReferenceObjectCache hold weak references.
        super(true);
    }
    
    @Override
    public <T, ID> void put( Class<T> clazz, ID id, T data )
    {
        // Avoid double injecting and post-constructing a object.
        if ( get(clazz, id) != data )
        {
            // This may be the first time we are putting the object in the map, we do need to record
            // the information
            super.put(clazz, id, data);
    
            // shouldPostConstruct lets an object decline both injection and the callback.
            if ( data instanceof PostConstruct && ((PostConstruct)data).shouldPostConstruct() )
            {
                // Give the model item dependency injection and an opportunity to post-construct.
                applicationGraph.inject(data);
      
                ((PostConstruct)data).postConstruct();
            }
        }
    }
  
    /**
     * Don't post-construct
     */
    public <T, ID> void silentPut( Class<T> clazz, ID id, T data )
    {
        super.put(clazz, id, data);
    }
}
