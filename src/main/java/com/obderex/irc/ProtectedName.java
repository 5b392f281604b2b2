/*
 * Holds a name trimmed of outer whitespace, keeping the trimmed text for display and a US-locale
 * lower-cased copy that alone drives ordering, hashing and equality, so names differing only in
 * case are treated as the same.
 */
package com.obderex.irc;

import java.util.Locale;

public final class ProtectedName implements Comparable {

    private String mName;
    private String mNameWithCase;

    public ProtectedName(String name) {
        // A null name becomes the empty name, so both fields are non-null after construction.
        if (name == null) {
            mNameWithCase = "";
        } else {
            mNameWithCase = name;
        }

        mNameWithCase = mNameWithCase.trim();

        mName = mNameWithCase.toLowerCase(Locale.US);
    }

    public String getName() {
        return getName(false);
    }

    public String getName(boolean caseSensitive) {
        return caseSensitive ? mNameWithCase : mName;
    }

    public int compareTo(ProtectedName o) {
        return mName.compareTo(o.mName);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (obj instanceof String) {
            // A String argument matches when trimmed and lower-cased, e.g. " Foo " equals a
            // ProtectedName built from "foo".
            return mName.equals(obj.toString().toLowerCase(Locale.US).trim());
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        ProtectedName other = (ProtectedName) obj;

        return mName.equals(other.mName);
    }

    @Override
    public String toString() {
        return mNameWithCase;
    }

    /**
     * Raw Comparable entry point; a non-ProtectedName argument fails the cast with
     * ClassCastException.
     */
    public int compareTo(Object object) {
        return compareTo((ProtectedName) object);
    }
}
