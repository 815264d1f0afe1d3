// Stand-in for the ThingWorx Extension SDK, written from the calls of the parts in this project.
package com.thingworx.types.primitives;

public class IntegerPrimitive {

	private final Integer _value;

	public IntegerPrimitive(Integer value) {
		_value = value;
	}

	public Integer getValue() {
		return _value;
	}
}
