// Stand-in for the ThingWorx Extension SDK, written from the calls of the parts in this project.
package com.thingworx.things;

import com.thingworx.metadata.annotations.ThingworxPropertyDefinition;
import com.thingworx.metadata.annotations.ThingworxPropertyDefinitions;
import com.thingworx.types.primitives.IntegerPrimitive;

import java.util.HashMap;
import java.util.Map;

public class Thing {

	private static final String DEFAULT_VALUE = "defaultValue:";

	/** Set by the platform when it creates the Thing. */
	String _name;

	private final Map<String, Object> _properties = new HashMap<String, Object>();

	/** Gives each INTEGER property of the class's definitions the value of its defaultValue aspect. */
	public Thing() {
		ThingworxPropertyDefinitions definitions = getClass().getAnnotation(ThingworxPropertyDefinitions.class);
		for (ThingworxPropertyDefinition property : definitions == null ? new ThingworxPropertyDefinition[0] : definitions.properties()) {
			for (String aspect : property.aspects()) {
				if (aspect.startsWith(DEFAULT_VALUE) && "INTEGER".equals(property.baseType())) {
					_properties.put(property.name(), new IntegerPrimitive(Integer.valueOf(aspect.substring(DEFAULT_VALUE.length()))));
				}
			}
		}
	}

	public String getName() {
		return _name;
	}

	protected void startThing() throws Exception {
	}

	protected void stopThing() throws Exception {
	}

	public Object getPropertyValue(String name) throws Exception {
		return _properties.get(name);
	}

	public void setPropertyValue(String name, Object value) throws Exception {
		_properties.put(name, value);
	}
}
