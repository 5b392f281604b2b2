/*
 * Keeps a user's rank characters as one string and picks the best by walking the valid-rank
 * collection in order, so that collection's order sets priority.
 */
package com.obderex.irc;

import java.util.Collection;

public class UserRanks {

    private String mRanks;
    private Collection mValidRanks;

    public UserRanks(Collection validRanks) {
        mValidRanks = validRanks;
    }

    public UserRanks(UserRanks ranks) {
        mValidRanks = ranks.mValidRanks;
        mRanks = ranks.mRanks;
    }

    public void add(String ranks) {
        if (mRanks == null) {
            mRanks = ranks;
        } else {
            mRanks += ranks;
        }
    }

    public void remove(String ranks) {
        if (mRanks != null) {
            // Removes every occurrence of the given text; with no ranks yet it does nothing.
            mRanks = mRanks.replace(ranks, "");
        }
    }

    public String getBestRank() {

        if (mRanks == null) {
            return "";
        }

        // Elements must be Characters, else the cast throws.
        for (Object r : mValidRanks) {
            if (mRanks.indexOf((Character) r) >= 0) {
                return ((Character) r).toString();
            }
        }

        return "";
    }

    public int getBestRankAsInteger() {
        final String bestRank = getBestRank();

        if (bestRank.length() == 0) {
            return 0;
        }

        final Character bestChar = bestRank.charAt(0);

        int index = 0;
        for (Character c : (Collection<Character>) mValidRanks) {
            if (bestChar.equals(c)) {
                // Earlier ranks score higher: with valid ranks '@', '%', '+' the best '@' gives 3
                // and '+' gives 1; no rank gives 0.
                return (mValidRanks.size() - index);
            }

            index++;
        }

        return 0;
    }

    public void setValidRanks(Collection validRanks) {
        mValidRanks = validRanks;
    }
}
