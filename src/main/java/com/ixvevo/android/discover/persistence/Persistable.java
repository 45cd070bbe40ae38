package com.ixvevo.android.discover.persistence;

/**
 *  This is solely to divide interesting persistable objects from the pile.
 */
public interface Persistable
{
}
