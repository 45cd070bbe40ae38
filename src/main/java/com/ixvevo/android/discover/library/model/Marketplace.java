/*
 * Enumerates four marketplace choices, one of which, NONE, means no marketplace.
 */
package com.ixvevo.android.discover.library.model;

public enum Marketplace {

  AMAZON(),

  GOOGLE(),

  SAMSUNG(),

  NONE();
}
