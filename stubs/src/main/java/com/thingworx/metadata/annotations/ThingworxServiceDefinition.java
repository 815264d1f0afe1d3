// Stand-in for the ThingWorx Extension SDK, written from the calls of the parts in this project.
package com.thingworx.metadata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ThingworxServiceDefinition {
	String name();

	String description();

	String category();

	boolean isAllowOverride();

	String[] aspects();
}
