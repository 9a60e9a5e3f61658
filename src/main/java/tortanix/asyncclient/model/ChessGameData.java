/*
 * Serializable value object for one game, holding its id, a clock time, both players and whether
 * the local user plays white. equals and hashCode cover all five fields and treat a null field as
 * equal only to null.
 */
package tortanix.asyncclient.model;

import java.io.Serializable;

public class ChessGameData implements Serializable {

    public final String gameId;

    /**
     * time is the only mutable field and it takes part in hashCode. Changing it after the object
     * is used as a HashMap key or HashSet element makes the object unfindable there.
     */
    public long time;

    public final Player white;

    public final Player black;

    public final boolean meWhite;

    public ChessGameData(final String gameId, final long time, final Player white, final Player black, final boolean meWhite
    ) {
        this.gameId = gameId;
        this.time = time;
        this.white = white;
        this.black = black;
        this.meWhite = meWhite;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChessGameData that = (ChessGameData)o;

        if (meWhite != that.meWhite) return false;
        if (time != that.time) return false;
        if (black != null ? !black.equals(that.black) : that.black != null) return false;
        if (gameId != null ? !gameId.equals(that.gameId) : that.gameId != null) return false;
        if (white != null ? !white.equals(that.white) : that.white != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = gameId != null ? gameId.hashCode() : 0;
        // Folds the upper and lower 32 bits of the long together, the same way Long.hashCode does.
        result = 31 * result + (int)(time ^ (time >>> 32));
        result = 31 * result + (white != null ? white.hashCode() : 0);
        result = 31 * result + (black != null ? black.hashCode() : 0);
        result = 31 * result + (meWhite ? 1 : 0);
        return result;
    }

}
