// Stand-in for the ThingWorx Extension SDK, written from the calls of the parts in this project.
package com.thingworx.types.collections;

import java.util.LinkedHashMap;

/** One row: field name to value, in the order the fields were put. */
public class ValueCollection extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
