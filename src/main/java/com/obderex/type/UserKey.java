/*
 * Key for sorting users: the higher best rank comes first, then the nickname ignoring case.
 * Equality and hashing use only the nickname, also ignoring case. The copy constructor gives the
 * new key its own UserRanks built from the other key's ranks.
 */
package com.obderex.type;

import com.obderex.irc.UserRanks;

import java.util.Collection;
import java.util.Locale;

/**
 * Compare users by their rank and then by their nickname.
 */
public final class UserKey implements Comparable<UserKey> {

  private UserRanks mRanks;
  private String mNick;

  public UserKey(Collection validRanks) {
    mRanks = new UserRanks(validRanks);
  }

  public UserKey(UserKey other) {
    mNick = other.mNick;
    if (other.mRanks != null) {
      mRanks = new UserRanks(other.mRanks);
    }
  }

  public UserRanks getRanks() {
    return mRanks;
  }

  public String getNick() {
    return mNick;
  }

  public void setNick(String newNick) {
    mNick = newNick;
  }

  @Override
  public int compareTo(UserKey other) {

    // Equal nicknames return 0 before ranks are compared, so two keys with the same nick in any
    // case sort as one entry whatever their ranks.
    if (this.equals(other)) {
      return 0;
    } else {

      int iPrefix1, iPrefix2;

      iPrefix1 = mRanks.getBestRankAsInteger();
      iPrefix2 = other.getRanks().getBestRankAsInteger();

      // A lower best-rank integer sorts after a higher one: for example, 3 against 1 returns -1,
      // which puts this key first.
      if (iPrefix1 == iPrefix2) {
        /* Same prefix, sort alphabetically */
        return mNick.compareToIgnoreCase(other.getNick());
      } else if (iPrefix1 < iPrefix2) {
        return 1;
      } else {
        return -1;
      }
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }

    // Check only for nick, ignoring case.
    UserKey otherUser = (UserKey) other;
    return mNick.equalsIgnoreCase(otherUser.mNick);
  }

  @Override
  public int hashCode() {
    // Case-insensitive, consistent with equals.
    return mNick.toLowerCase(Locale.ROOT).hashCode();
  }

  public void setValidRanks(Collection validRanks) {
    mRanks.setValidRanks(validRanks);
  }

}
