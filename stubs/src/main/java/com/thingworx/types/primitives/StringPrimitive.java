// Stand-in for the ThingWorx Extension SDK, written from the calls of the parts in this project.
package com.thingworx.types.primitives;

public class StringPrimitive {

	private final String _value;

	public StringPrimitive(String value) {
		_value = value;
	}

	@Override
	public String toString() {
		return _value;
	}
}
