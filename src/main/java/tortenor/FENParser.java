package tortenor;

import java.util.StringTokenizer;

public class FENParser {
    private final String fenPosition;
    public FENParser(String fenPosition)
    {
        assert fenPosition != null;
        assert fenPosition.length() > 0;
        this.fenPosition = fenPosition;
    }
    /**
     * Throws unless a non-empty first field is followed by a space and that field splits on '/'
     * into exactly 8 ranks, e.g. "8/8/8/8/8/8/8/8 w". Returns the game set up from the FEN.
     */
    public ChessGame parse()
    {
        int index = fenPosition.indexOf(' ');
        if(index <= 0) {
            throw new IllegalArgumentException("fenPosition");
        }
        // the piece placement field comes before the first space and has 8 ranks
        StringTokenizer tokenizer = new StringTokenizer(fenPosition.substring(0, index), "/");
        if(tokenizer.countTokens()!=8) {
            throw new IllegalArgumentException("fenPosition");
        }
        return new ChessGame(fenPosition, ChessConstants.ChessBoardFormat.FEN);
    }
}
