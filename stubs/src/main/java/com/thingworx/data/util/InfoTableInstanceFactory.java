// Stand-in for the ThingWorx Extension SDK, written from the calls of the parts in this project.
package com.thingworx.data.util;

import com.thingworx.types.InfoTable;

public class InfoTableInstanceFactory {

	/** The platform's EntityList data shape, with the fields "name" and "description", is the only one known here. */
	public static InfoTable createInfoTableFromDataShape(String dataShapeName) throws Exception {
		if (!"EntityList".equals(dataShapeName)) {
			throw new Exception("Unknown data shape: " + dataShapeName);
		}
		return new InfoTable();
	}
}
