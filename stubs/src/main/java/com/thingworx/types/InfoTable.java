// Stand-in for the ThingWorx Extension SDK, written from the calls of the parts in this project.
package com.thingworx.types;

import com.thingworx.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.List;

public class InfoTable {

	private final List<ValueCollection> _rows = new ArrayList<ValueCollection>();

	public void addRow(ValueCollection row) {
		_rows.add(row);
	}

	public List<ValueCollection> getRows() {
		return _rows;
	}
}
