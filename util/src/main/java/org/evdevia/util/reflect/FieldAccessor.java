/*
 * Abstracts reading and writing one named property of an object, together with its type, declaring
 * class, annotations, mandatory and updatable checks, and a linked identifier accessor. getValueOf
 * reads the value and setValueOn writes it, and both report reflection failures as exceptions.
 */
package org.evdevia.util.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

public interface FieldAccessor {
	
	Class getType();
	
	Class getDeclaringClass();

	<T extends Annotation> T getAnnotation(Class<T> anno);
	
	Annotation[] getAnnotations();
	
	String getName();
	
	Object getValueOf(Object pojo) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
	
	void setValueOn(Object pojo, Object value) throws IllegalArgumentException, IllegalAccessException,
	        InvocationTargetException;

	boolean checkMandatory();

	boolean checkUpdatable();

	void setIdAccessor(FieldAccessor accessor);

	FieldAccessor getIdAccessor();
}
