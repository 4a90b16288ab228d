/*
 * Builds comparators for plain Java objects from a small sort expression: a property name, a
 * dotted path into nested properties, an optional leading '-' that reverses the order, and
 * '{a|b|...}' groups whose parts are compared in turn until one differs. getComparator parses the
 * expression recursively and uses nextHor to find group separators. Each leaf property goes to
 * POJOFieldComparator with the comparatorFactory chosen at construction, and that factory decides
 * how the property values themselves are compared.
 */
package org.evdevia.util.comparators;

import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.collections.comparators.ReverseComparator;
import org.evdevia.util.reflect.FieldAccessor;
import org.evdevia.util.reflect.POJOFieldAccessor;

public class POJOComparatorFactory {
    /**
     * Consulted only for leaf properties, that is, names without a dot. Path segments and groups
     * never use it.
     */
    private ComparatorFactory comparatorFactory;

    public POJOComparatorFactory() {
        comparatorFactory = DefaultComparatorFactory.getInstance();
    }

    public POJOComparatorFactory(Locale locale) {
        comparatorFactory = new LocalizedComparatorFactory(locale);
    }

    public POJOComparatorFactory(ComparatorFactory comparatorFactory) {
        this.comparatorFactory = comparatorFactory;
    }

    /**
     * Finds the next top-level '|' separator, skipping nested braces.
     * Returns -1 if none is found or the braces are unbalanced.
     */
    private static int nextHor(String s, int start) {
        // Depth counts the braces opened since start, so a '|' inside a nested group such as
        // '{b|c}' is skipped. The '}' that closes the group being scanned drops depth below zero
        // and ends the search with -1.
        int depth = 0;
        for (int pos = start; pos < s.length(); ++pos) {
            char c = s.charAt(pos);
            switch (c) {
            case '{':
                ++depth;
                break;
            case '|':
                if (depth == 0) {
                    return pos;
                }
                break;
            case '}':
                --depth;
                if (depth < 0) {
                    return -1;
                }
                break;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public Comparator getComparator(Class clazz, String expression, boolean ascending)
            throws InvalidExpressionSyntaxException {
        try {
            String exp = expression.trim();
            final boolean invert = exp.charAt(0) == '-';
            if (invert) {
                exp = exp.substring(1).trim();
                ascending = !ascending;
            }
            if (exp.startsWith("{")) {
                if (!exp.endsWith("}")) {
                    throw new InvalidExpressionSyntaxException(expression,
                            "The expression starts with '{' but does not end with '}'");
                }
                ComparatorChain chain = null;
                int lastPos = 1;
                int nextPos;
                // The loop stops at -1, or when a part is empty (nextPos == lastPos). For '{a|b}'
                // it adds 'a' and leaves lastPos at 'b', which the code below adds without the
                // closing brace.
                while ((nextPos = nextHor(exp, lastPos)) > lastPos) {
                    if (chain == null) {
                        chain = new ComparatorChain();
                    }
                    // Each part is built ascending, and the chain reverses it when the whole group
                    // is descending. So '-{a|b}' sorts by a descending and then by b descending,
                    // while a '-' inside one part flips only that part.
                    chain.addComparator(getComparator(clazz, exp.substring(lastPos, nextPos), true), !ascending);
                    lastPos = nextPos + 1;
                }
                if (chain == null) {
                    // A group with no top-level separator, such as '{-name}', is unwrapped and
                    // parsed in the current direction.
                    return getComparator(clazz, exp.substring(lastPos, exp.length() - 1), ascending);
                } else {
                    chain.addComparator(getComparator(clazz, exp.substring(lastPos, exp.length() - 1), true),
                            !ascending);
                    return chain;
                }
            } else {
                int pos = exp.indexOf('.');
                Comparator comp;
                if (pos >= 0) {
                    // The path splits at the first dot. For 'address.city' the accessor reads
                    // 'address' on clazz, the rest is parsed against that property's type, and the
                    // outer comparator compares the nested values.
                    final FieldAccessor leftAccessor = new POJOFieldAccessor(clazz, exp.substring(0, pos).trim());
                    final Comparator right = getComparator(leftAccessor.getType(), exp.substring(pos + 1), true);
                    comp = new POJOFieldComparator(leftAccessor, right);
                } else {
                    comp = new POJOFieldComparator(clazz, exp, comparatorFactory);
                }
                return ascending ? comp : new ReverseComparator(comp);
            }
        } catch (SecurityException e) {
            // Reflection failures raised while building accessors are reported against the whole
            // original expression, not just the part being parsed.
            throw new InvalidExpressionSyntaxException(expression, "SecurityException fetching field getter.", e);
        } catch (NoSuchMethodException e) {
            throw new InvalidExpressionSyntaxException(expression, "NoSuchMethodException fetching field getter.", e);
        }
    }

}
