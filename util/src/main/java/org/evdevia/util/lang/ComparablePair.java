/*
 * Gives Pair a natural order: pairs compare by their first element and, only when those tie, by
 * their second, each through Util.compareNullAware, so a null element sorts below any non-null
 * one; for example, (1,"b") against (1,"a") is positive.
 */
package org.evdevia.util.lang;

public class ComparablePair<A extends Comparable<A>, B extends Comparable<B>> extends Pair<A, B>
    implements Comparable<ComparablePair<A, B>> {
    private static final long serialVersionUID = 2009060601L;

    @Override
    public int compareTo(final ComparablePair<A, B> o) {
        // A null argument throws ClassCastException rather than returning a value.
        if (o != null) {
            final int resA = Util.compareNullAware(this.getFirst(), o.getFirst());
            if (resA == 0)
                return Util.compareNullAware(this.getSecond(), o.getSecond());
            else
                return resA;
        } else
            throw new ClassCastException("Cannot compare null with ComparablePair");
    }

    public ComparablePair() {
        super();
    }

    public ComparablePair(final A a, final B b) {
        super(a, b);
    }

    public ComparablePair(final Pair<A, B> p) {
        super(p);
    }
}
