package com.ixvevo.android.discover.persistence;

public interface PostConstruct
{
    /**
     * Callback to indicate that this model object is now "open for business".
     *
     * It is called immediately after dependency injection.
     */
    void postConstruct();
    
    /**
     * Returning false skips both injection and postConstruct when ModelObjectCache stores the
     * object.
     */
    boolean shouldPostConstruct();
    
}
