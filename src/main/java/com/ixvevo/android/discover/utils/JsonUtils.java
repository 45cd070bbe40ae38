/*
 * Injectable singleton that holds no state and has no methods beyond its constructor.
 */
package com.ixvevo.android.discover.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {
	
//
// Constructor 
//

	@Inject public JsonUtils() {}
}
