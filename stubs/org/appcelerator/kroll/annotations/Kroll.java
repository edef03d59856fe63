// Stand-in for the Titanium host: the annotations by which the host binds a module and its methods to JS.
package org.appcelerator.kroll.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public @interface Kroll
{
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
	@interface module
	{
		String name() default "";
		String id() default "";
	}

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
	@interface method
	{
	}

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
	@interface getProperty
	{
	}

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
	@interface setProperty
	{
	}

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
	@interface onAppCreate
	{
	}

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.PARAMETER)
	@interface argument
	{
		boolean optional() default false;
	}
}
