/*
 * Implements FieldAccessor over a JavaBean-style property, built from a Field, from a class and
 * property name, or from a getter Method. The constructors look up public non-static getters and
 * setters by the names PropertyHelper builds. A setter that is missing or static is left null, and
 * so is such a getter in the Field constructor. Reads use the getter and writes use the setter,
 * and both fall back to the raw Field, which only the Field constructor sets. Mandatory and
 * updatable checks read JPA Column metadata from the field or the getter, including attribute
 * overrides.
 */
package org.evdevia.util.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;

public class POJOFieldAccessor implements FieldAccessor {

	/**
	 * Null unless built by the Field constructor; it is then the fallback for reads and writes.
	 */
	private Field field;
	
	/**
	 * Never null after the class-and-name or Method constructors, which throw instead; may be null
	 * after the Field constructor.
	 */
	private Method fieldGetter;
	
	private Method fieldSetter;
	
	/**
	 * Either the field's own name, the property passed in, or the name derived from the getter.
	 */
	private String fieldName;
	
	private FieldAccessor idAccessor;
	
	/**
	 * Both boolean and Boolean fields start with the boolean getter name, because getFieldGetter
	 * can retry with the plain get name; the setter must be public and take exactly the field's
	 * type.
	 */
	public POJOFieldAccessor(Field field) {
		this.field = field;
		final String getterName;
		if(!field.getType().equals(boolean.class)
				&& !field.getType().equals(Boolean.class))
			getterName = PropertyHelper.getGetterName(field.getName());
		else
			getterName = PropertyHelper.getBooleanGetterName(field.getName()); 
		
		this.fieldGetter = getFieldGetter(getterName);
			
		String setterName = PropertyHelper.getSetterName(field.getName());
		try {
			this.fieldSetter = field.getDeclaringClass().getMethod(setterName, field.getType());
			// A static method with the setter's name is not a bean setter, so it is dropped and
			// writes fall back to the field.
			if(Modifier.isStatic(fieldSetter.getModifiers()))
				this.fieldSetter = null;
		}
		catch(SecurityException x) {
			this.fieldSetter = null;
		}
		catch(final NoSuchMethodException x) {
			this.fieldSetter = null;
		}
		this.fieldName = this.field.getName();
	}

	/**
	 * Looks up a non-static getter; for boolean fields a missing "is" getter
	 * falls back to the "get" variant.
	 */
	private Method getFieldGetter(String getterName) {
		Method getter = null;
		try {
			getter = field.getDeclaringClass().getMethod(getterName);
			if(Modifier.isStatic(getter.getModifiers()))
				getter = null;
		}
		catch(SecurityException x) {
			getter = null;
		}
		catch(final NoSuchMethodException x) {
			// Only a boolean field looked up under an is-prefixed name retries once with the
			// get-prefixed name; any other miss leaves the getter null.
			if((field.getType().equals(boolean.class)
					|| field.getType().equals(Boolean.class))
				&& getterName.startsWith("is"))
				return getFieldGetter(PropertyHelper.getGetterName(field.getName()));
			
			getter = null;
		}
		return getter;
	}

	/**
	 * Tries the get-prefixed getter first and the boolean name only on NoSuchMethodException; a
	 * second miss propagates to the caller.
	 */
	public POJOFieldAccessor(Class clazz, String property) throws NoSuchMethodException, SecurityException {
		this.field = null;
		String getterName = PropertyHelper.getGetterName(property);
		try {
			this.fieldGetter = clazz.getMethod(getterName);
		}
		catch(NoSuchMethodException x) {
			getterName = PropertyHelper.getBooleanGetterName(property);
			this.fieldGetter = clazz.getMethod(getterName);
		}
		// Cross-checks the name against the return type: a primitive boolean must come from an
		// is-prefixed getter, and any other type, Boolean included, from a get-prefixed one,
		// otherwise NoSuchMethodException is thrown.
		if(this.fieldGetter.getReturnType().equals(boolean.class)) {
			if(!getterName.startsWith("is")) {
				throw new NoSuchMethodException("Method [" + fieldGetter + "] has a boolean return value.");
			}
		}
		else if(!getterName.startsWith("get")) {
			throw new NoSuchMethodException("Method [" + fieldGetter + "] has a non-boolean return value.");
		}
		if(Modifier.isStatic(this.fieldGetter.getModifiers()))
			throw new NoSuchMethodException("Method [" + fieldGetter + "] is a static function.");

		final String setterName = PropertyHelper.getSetterName(property);
		try {
			// The setter is looked up on the getter's declaring class with exactly the getter's
			// return type as its parameter.
			this.fieldSetter = fieldGetter.getDeclaringClass().getMethod(
				setterName, fieldGetter.getReturnType());
			if(Modifier.isStatic(fieldSetter.getModifiers()))
				this.fieldSetter = null;
		}
		catch(final SecurityException x) {
			this.fieldSetter = null;
		}
		catch(final NoSuchMethodException x) {
			this.fieldSetter = null;
		}
		this.fieldName = property;
	}
	
	/**
	 * Wraps an existing getter and throws NoSuchMethodException for static methods, for names
	 * PropertyHelper cannot turn into a property, and for getters that take parameters.
	 */
	public POJOFieldAccessor(Method getter) throws NoSuchMethodException {
		this.field = null;
		if(Modifier.isStatic(getter.getModifiers()))
			throw new NoSuchMethodException("Method [" + getter + "] is a static function.");
		Class retType = getter.getReturnType();
		if(retType.equals(boolean.class))
			this.fieldName = PropertyHelper.getBooleanPropertyFromGetterName(getter.getName());
		else
			this.fieldName = PropertyHelper.getPropertyFromGetterName(getter.getName());
		// A Boolean wrapper getter whose name gave no property under the get rule gets a second
		// try under the is rule.
		if(this.fieldName == null && retType.equals(Boolean.class))
			this.fieldName = PropertyHelper.getBooleanPropertyFromGetterName(getter.getName());
		if(this.fieldName == null)
			throw new NoSuchMethodException("Method [" + getter + "] is not a valid getter.");
		if(getter.getParameterTypes().length > 0)
			throw new NoSuchMethodException("Method [" + getter + "] has one or more arguments.");
		this.fieldGetter = getter;
		final String setterName = PropertyHelper.getSetterName(this.fieldName);
		try {
			this.fieldSetter = fieldGetter.getDeclaringClass().getMethod(
				setterName, fieldGetter.getReturnType());
			if(Modifier.isStatic(fieldSetter.getModifiers()))
				this.fieldSetter = null;
		}
		catch(final SecurityException e) {
			this.fieldSetter = null;
		}
		catch(final NoSuchMethodException e) {
			this.fieldSetter = null;
		}		
	}
	

	@Override
	public Object getValueOf(Object pojo) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		// Direct field access happens only when the Field constructor found no usable getter.
		if(fieldGetter != null)
			return fieldGetter.invoke(pojo);
		return field.get(pojo);
	}

	@Override
	public void setValueOn(Object pojo, Object value)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException {
		if(this.fieldSetter != null) {
			fieldSetter.invoke(pojo, value);
			return;
		}
		// Without a setter, only the Field constructor leaves a field to write to; with the other
		// constructors the property is read-only and this throws.
		if(field == null)
			throw new IllegalAccessException("No setter for field [" + fieldName + "] has been found.");
		field.set(pojo, value);
	}

	@Override
	public <T extends Annotation> T getAnnotation(Class<T> anno) {
		T ann = null;
		// An annotation on the field takes precedence over one of the same type on the getter.
		if(field != null)
			ann = field.getAnnotation(anno);
		if(ann == null && fieldGetter != null)
			ann = fieldGetter.getAnnotation(anno);
		return ann;
	}

	@Override
	public Annotation[] getAnnotations() {
		// When a field exists, only its annotations are returned; annotations on the getter are
		// not merged in.
		if(field != null)
			return field.getAnnotations();
		return fieldGetter.getAnnotations();
	}

	@Override
	public String getName() {
		return fieldName;
	}

	@Override
	public Class getType() {
		if(field != null)
			return field.getType();
		return fieldGetter.getReturnType();
	}

	@Override
	public Class getDeclaringClass() {
		if(field != null)
			return field.getDeclaringClass();
		return fieldGetter.getDeclaringClass();
	}

	@Override
	public boolean checkMandatory() {
		// Primitives cannot hold null, so they are always mandatory. For example, an int is true,
		// an Integer with Column(nullable = false) is true, and an unannotated Integer is false.
		if(getType().isPrimitive())
			return true;
		final Column colAnn = this.getColumnAnnotation();
		if(colAnn != null)
			return !colAnn.nullable();
		return false;
	}

	@Override
	public boolean checkUpdatable() {
		final Column colAnn = this.getColumnAnnotation();
		if(colAnn != null)
			return colAnn.updatable();
		return true;
	}

	@Override
	public void setIdAccessor(FieldAccessor idAccessor) {
		this.idAccessor = idAccessor;
	}

	@Override
	public FieldAccessor getIdAccessor() {
		return idAccessor;
	}

	/**
	 * Resolves Column metadata in this order: a direct Column, then the first entry of
	 * AttributeOverrides, then a single AttributeOverride; later entries in the overrides list are
	 * ignored.
	 */
	private Column getColumnAnnotation() {
		Column colAnn = this.getAnnotation(Column.class);
		if(colAnn != null)
			return colAnn;

		AttributeOverrides attributeOverrides = this.getAnnotation(AttributeOverrides.class);
		if (attributeOverrides != null) {
			AttributeOverride[] attributeOverride = attributeOverrides.value();
			if (attributeOverride.length > 0) {
				colAnn = attributeOverride[0].column();
				if (colAnn != null)
					return colAnn;
			}
		}

		AttributeOverride attributeOverride = this.getAnnotation(AttributeOverride.class);
		if (attributeOverride != null) {
			colAnn = attributeOverride.column();
			if (colAnn != null)
				return colAnn;
		}
		return null;
	}
}
