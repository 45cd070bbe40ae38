package com.ixvevo.android.discover.utils;

/**
 * Empty class with no fields or methods, so its instances carry no state.
 */
public class ModificationKey {
}
