package org.evdevia.util.reflect;

/**
 * Bean naming: accessor names for a property, and the property back from a getter name.
 */
public final class PropertyHelper {
	private PropertyHelper() {
	}

	private static String capitalize(String property) {
		return Character.toUpperCase(property.charAt(0)) + property.substring(1);
	}

	/**
	 * The property of a name that is prefix followed by an upper-case letter, or null.
	 */
	private static String propertyAfter(String prefix, String methodName) {
		if (methodName == null || methodName.length() <= prefix.length() || !methodName.startsWith(prefix)
				|| !Character.isUpperCase(methodName.charAt(prefix.length())))
			return null;
		return Character.toLowerCase(methodName.charAt(prefix.length())) + methodName.substring(prefix.length() + 1);
	}

	public static String getGetterName(String property) {
		return "get" + capitalize(property);
	}

	public static String getBooleanGetterName(String property) {
		return "is" + capitalize(property);
	}

	public static String getSetterName(String property) {
		return "set" + capitalize(property);
	}

	public static String getPropertyFromGetterName(String getterName) {
		return propertyAfter("get", getterName);
	}

	public static String getBooleanPropertyFromGetterName(String getterName) {
		return propertyAfter("is", getterName);
	}
}
