// Stand-in for Crosswalk (a web runtime): org.xwalk.core.XWalkPreferences.
// Keeps each value it is given.
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public class XWalkPreferences {
	public static final Map<String, Boolean> values = new HashMap<String, Boolean>();

	public static void setValue(String key, boolean enabled) {
		values.put(key, enabled);
	}
}
