/*
 * Orders two objects by one property: the FieldAccessor reads the property from each object and
 * fieldComparator compares the two values. The constructors either take both collaborators, or
 * build the accessor from a class and property name, or ask a ComparatorFactory for a comparator
 * matching the accessor's type.
 */
package org.evdevia.util.comparators;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;

import org.evdevia.util.reflect.FieldAccessor;
import org.evdevia.util.reflect.POJOFieldAccessor;

public class POJOFieldComparator implements Comparator {
    private FieldAccessor fieldAccessor;
    @SuppressWarnings("unchecked")
    private Comparator fieldComparator;

    public POJOFieldComparator(FieldAccessor fieldAccessor, @SuppressWarnings("unchecked") Comparator fieldComparator) {
        this.fieldAccessor = fieldAccessor;
        this.fieldComparator = fieldComparator;
    }

    public POJOFieldComparator(FieldAccessor fieldAccessor, ComparatorFactory comparatorFactory) {
        this.fieldAccessor = fieldAccessor;
        // The comparator is chosen once, here, from the accessor's type.
        this.fieldComparator = comparatorFactory.getComparator(fieldAccessor.getType());
    }

    public POJOFieldComparator(Class clazz, String property, @SuppressWarnings("unchecked") Comparator fieldComparator) throws SecurityException,
            NoSuchMethodException {
        this.fieldAccessor = new POJOFieldAccessor(clazz, property);
        this.fieldComparator = fieldComparator;
    }

    public POJOFieldComparator(Class clazz, String property, ComparatorFactory comparatorFactory)
            throws SecurityException, NoSuchMethodException {
        this.fieldAccessor = new POJOFieldAccessor(clazz, property);
        this.fieldComparator = comparatorFactory.getComparator(fieldAccessor.getType());
    }

    @SuppressWarnings("unchecked")
    public int compare(Object o1, Object o2) {
        // Null objects sort before any non-null object, and two nulls are equal. Null property
        // values, by contrast, are passed to fieldComparator unchanged.
        if (o1 == null) {
            if (o2 == null) {
                return 0;
            } else {
                return -1;
            }
        } else if (o2 == null) {
            return 1;
        } else {
            try {
                // Reflection failures while reading either value are rethrown as an unchecked
                // RuntimeException naming the field, because Comparator.compare cannot declare
                // checked exceptions.
                return fieldComparator.compare(fieldAccessor.getValueOf(o1), fieldAccessor.getValueOf(o2));
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Illegal argument fetching field [" + fieldAccessor.getName()
                        + "] for comparison.", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Illegal access fetching field [" + fieldAccessor.getName()
                        + "] for comparison.", e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Caught exception fetching field [" + fieldAccessor.getName()
                        + "] for comparison.", e);
            }
        }
    }

    public FieldAccessor getFieldAccessor() {
        return fieldAccessor;
    }

    public void setFieldAccessor(FieldAccessor fieldAccessor) {
        // Replacing the accessor keeps the current fieldComparator; it is not re-derived from the
        // new accessor's type.
        this.fieldAccessor = fieldAccessor;
    }

    @SuppressWarnings("unchecked")
    public Comparator getFieldComparator() {
        return fieldComparator;
    }

    @SuppressWarnings("unchecked")
    public void setFieldComparator(Comparator fieldComparator) {
        this.fieldComparator = fieldComparator;
    }
}
