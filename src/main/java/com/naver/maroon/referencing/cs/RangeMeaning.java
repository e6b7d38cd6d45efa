package com.naver.maroon.referencing.cs;

import com.naver.maroon.util.CodeList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Describes the meaning of axis values at the ends of their range.
 */
public final class RangeMeaning extends CodeList<RangeMeaning> {
        private static final long serialVersionUID = -3525560558294789416L;

        /** List of all enumerations of this type. */
        private static final List<RangeMeaning> VALUES = new ArrayList<RangeMeaning>(2);

        /** The range of the axis values is exact. */
        public static final RangeMeaning EXACT = new RangeMeaning("EXACT");
        
        /** The axis values wrap around at the ends of the range. */
        public static final RangeMeaning WRAPAROUND = new RangeMeaning("WRAPAROUND");
        
        /**
         * Constructs an enum with the given name. The new enum is
         * automatically added to the list of enums returned by {@link #values}.
         * 
         * @param  name The enum name.
         */
        private RangeMeaning(String name) {
                super(name, VALUES);
        }

        /**
         * Returns the list of {@code RangeMeaning}s.
         * 
         * @return The list of codes declared in the current JVM.
         */
        public static RangeMeaning[] values() {
                // The array is a snapshot taken under the lock, so later additions by valueOf do
                // not change an array already returned.
                synchronized (VALUES) {
                        return VALUES.toArray(new RangeMeaning[VALUES.size()]);
                }
        }

        /**
         * Returns the list of enumerations of the same kind than this enum.
         */
        @Override
        public CodeList[] family() {
                return values();
        }

        /**
         * Returns the range meaning of the given name, creating a new one if none matches.
         * 
         * @return The {@code RangeMeaning} of the given name, or {@code null} if the name is {@code null}.
         */
        public static RangeMeaning valueOf(final String code) {
                if (code != null) {
                        synchronized (VALUES) {
                                for (final Iterator<RangeMeaning> it=VALUES.iterator(); it.hasNext();) {
                                        final RangeMeaning type = it.next();
                                        // Matching ignores case, so "wraparound" returns
                                        // WRAPAROUND rather than a new code.
                                        if (code.equalsIgnoreCase(type.name())) {
                                                return type;
                                        }
                                }
                                // An unknown name never yields null: a new code is created under
                                // the same lock, so two threads asking for one new name cannot
                                // both miss it.
                                return new RangeMeaning(code);
                        }
                }
                // Only a null name reaches this line.
                return null;
        }
}
