/*
 * Serializable pair of a player name and country code, with value equality on both fields where
 * null matches only null.
 */
package tortanix.asyncclient.model;

import java.io.Serializable;

public class Player implements Serializable {

    public final String name;

    public final String countryCode;

    public Player(final String name, final String countryCode) {
        this.name = name;
        this.countryCode = countryCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Player player = (Player)o;

        if (countryCode != null ? !countryCode.equals(player.countryCode) : player.countryCode != null) return false;
        if (name != null ? !name.equals(player.name) : player.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31, and a null field contributes 0. For example,
        // Player(null, null) hashes to 0.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
        return result;
    }
}
