/*
 * Tests the chess rules engine. Positions come from the standard start, from FEN text through
 * FENParser, or from piece lists. Moves go through play, and results are checked through the FEN
 * written back, the PGN text recorded for each move, the legal-move targets of a square and the
 * game-end flags. Rejected moves must throw, and where a test checks it, they must leave the game
 * as it was. play returns the PGN the game records, which includes a result such as 1-0 when a
 * move ends the game.
 */
package tortenor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import tortenor.ChessConstants.ChessBoardFormat;
import tortenor.ChessConstants.GameResultDetails;
import tortenor.exceptions.IllegalMoveException;

public class ChessGameTest {

    /** Plays space-separated moves, LAN when the origin square is written out, PGN otherwise; returns the PGN out. */
    static String play(ChessGame game, String moves) {
        StringBuilder pgn = new StringBuilder();
        for (String m : moves.split(" ")) {
            // Matches an optional piece letter, an origin square, - or x, a target square and any
            // suffix. So "e2-e4?" goes in as LAN, while "Nbd2" and "O-O" go through PGN parsing.
            boolean lan = m.matches("[KQRBN]?[a-h][1-8][-x][a-h][1-8].*");
            // PGN moves are built against the game, because text such as Nc3 does not say which
            // square the knight leaves.
            game.makeMove(lan ? new ChessMove(m, game.getTurn(), ChessConstants.MoveFormat.LAN)
                              : new ChessMove(m, game.getTurn(), ChessConstants.MoveFormat.PGN, game));
            // getLastPgnMove is read after each move, so the joined string shows how the game
            // itself wrote each move, including check and mate marks and any result.
            pgn.append(pgn.length() == 0 ? "" : " ").append(game.getLastPgnMove());
        }
        return pgn.toString();
    }

    static ChessGame fen(String fen) {
        return new FENParser(fen).parse();
    }

    static void assertIllegal(ChessGame game, String moves) {
        try {
            play(game, moves);
            // Reached only if every move in the string was accepted.
            fail("accepted " + moves);
        } catch (IllegalMoveException | IllegalArgumentException expected) {
        }
    }

    static List<Square> targets(List<LegalMove> moves) {
        List<Square> ret = new ArrayList<>();
        for (LegalMove m : moves) ret.add(m.getEndSquare());
        return ret;
    }

    @Test
    public void playedGameWithEnPassantPromotionCastlingCheckAndMate() {
        ChessGame game = new ChessGame(ChessGame.NORMAL_CHESS_STARTING_POSITION);
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", game.toFEN());
        // a2-a3 is given in LAN and comes back as a3. c2-c4, next to the black pawn on d4, sets c3
        // as the en passant square in the FEN below.
        assertEquals("a3 d5 a4 d4 c4", play(game, "a2-a3 d5 a4 d4 c2-c4"));
        assertEquals("rnbqkbnr/ppp1pppp/8/8/P1Pp4/8/1P1PPPPP/RNBQKBNR b KQkq c3 0 3", game.toFEN());
        assertTrue(targets(game.getPossibleLegalMoves(Square.d4)).contains(Square.c3));

        // Black takes en passant on c3, takes b2, then promotes on c1 with check. That gives the
        // captured counts below: two white pawns (c4 and b2) and the c1 bishop.
        assertEquals("dxc3 Qb3 cxb2 f3 bxc1=Q+ Qd1", play(game, "d4xc3 Qb3 cxb2 f3 b2xc1=Q Qd1"));
        assertEquals(ChessConstants.BLACK_QUEEN, game.getBoard().getPieceAt(Square.c1));
        assertEquals(2, game.getCapturedPieceInfo().getWhitePawns());
        assertEquals(1, game.getCapturedPieceInfo().getWhiteBishops());

        // Black castles kingside once the bishop and knight have cleared f8 and g8. White still
        // keeps KQ, because its king and rooks never moved.
        assertEquals("e6 h3 Bd6 a5 Nh6 a6 O-O", play(game, "e6 h3 Bd6 a5 Nh6 a6 O-O"));
        assertEquals("rnbq1rk1/ppp2ppp/P2bp2n/8/8/5P1P/3PP1P1/RNqQKBNR w KQ - 1 10", game.toFEN());

        // After f3 and g4 the e1-h4 diagonal is open and Qh4 mates. Once the game has ended, any
        // further move is rejected.
        assertEquals("g4 Qh4# 0-1", play(game, "g4 Qh4"));
        assertTrue(game.isMate());
        assertTrue(game.isBlackWon());
        assertEquals(GameResultDetails.CHECKMATE, game.getDetails());
        assertIllegal(game, "h3-h4");
    }

    @Test
    public void setUpFromSollerelPieceLists() {
        // Each piece is a letter plus a square, and the first list is White's. The FEN shows S
        // placed as a knight on b1, and the move Nc3 below confirms it.
        ChessGame lists = new ChessGame(Arrays.asList("Ke1", "Sb1", "Pa2"), Arrays.asList("Ke8", "Sg8", "Ph7"));
        assertEquals("4k1n1/7p/8/8/8/8/P7/1N2K3 w - - 0 1", lists.toFEN());
        // In the text form the case of the letter gives the colour.
        ChessGame text = new ChessGame("Ke1, Sb1, Pa2, ke8, sg8, ph7", ChessBoardFormat.SOLLEREL_PGN_LIST);
        assertEquals(lists.toFEN(), text.toFEN());
        assertEquals("Nc3", play(lists, "Nc3"));
    }

    @Test
    public void fenParserGivesTheGameOfTheFen() {
        String fen = "r3k2r/pp3ppp/8/2pP4/8/8/PP3PPP/R3K2R b KQkq - 0 1";
        ChessGame game = fen(fen);
        assertEquals(ChessConstants.Color.BLACK, game.getTurn());
        assertEquals(fen, game.toFEN());
        assertEquals("O-O-O", play(game, "O-O-O"));
        // The fullmove number is left out of the check.
        assertTrue(game.toFEN().startsWith("2kr3r/pp3ppp/8/2pP4/8/8/PP3PPP/R3K2R w KQ - 1 "));
    }

    @Test
    public void badFenRejected() {
        String[] bad = {
            "8/8/8/8/8/8/8/8",                          // no fields after the board
            "8/8/8/8/8/8/8 w - - 0 1",                   // seven ranks
            "4k3/8/8/8/8/8/8/4K3 w - 0 1",               // a field missing
            "4k3/8/8/8/8/8/8/4K3 x - - 0 1",             // no side to move
            "4k3/8/8/8/8/8/8/4X3 w - - 0 1",             // unknown piece
            "4k3/8/8/8/8/8/8/ppppppppp w - - 0 1",       // nine files
        };
        for (String fen : bad) {
            try {
                fen(fen);
                fail(fen);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void illegalMovesRejected() {
        ChessGame start = new ChessGame(ChessGame.NORMAL_CHESS_STARTING_POSITION);
        assertIllegal(start, "e7-e5");       // not black's turn
        assertIllegal(start, "e2xe4");       // capture flag on a quiet move
        assertIllegal(start, "Nf6");         // no such move for white
        assertIllegal(start, "e2-e5");       // pawn too far
        assertIllegal(start, "e2-e4?");      // unknown suffix
        // After five rejected moves the game must still be at the start position.
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", start.toFEN());

        // The e2 bishop shields its king from the e7 rook, so it has no legal move at all.
        ChessGame pinned = fen("4k3/4r3/8/8/8/8/4B3/R3K2R w KQ - 0 1");
        assertTrue(pinned.getPossibleLegalMoves(Square.e2).isEmpty());
        assertIllegal(pinned, "Be2-d3");
        // taking a protected checker is undone
        ChessGame check = fen("4k3/8/8/8/8/6n1/4r3/R3K2R w KQ - 0 1");
        // The g3 knight defends the rook on e2, so Kxe2 must fail and leave the FEN unchanged.
        assertIllegal(check, "Ke1xe2");
        assertEquals("4k3/8/8/8/8/6n1/4r3/R3K2R w KQ - 0 1", check.toFEN());
        assertEquals("Kd1", play(check, "Kd1"));
        // a pinned knight's capture is undone, keeping the en passant chance and the captured count
        ChessGame ep = fen("4k3/3p4/8/2b1P3/6p1/8/P4N2/6K1 w - - 0 1");
        // d7-d5 next to the e5 pawn opens an en passant capture on d6 for this one reply.
        play(ep, "a2-a3 d7-d5");
        assertIllegal(ep, "Nf2xg4");
        assertEquals("4k3/8/8/2bpP3/6p1/P7/5N2/6K1 w - d6 0 2", ep.toFEN());
        // A count of 0 shows that the rejected capture on g4 left no trace in the captured pieces.
        assertEquals(0, ep.getCapturedPieceInfo().getBlackPawns());
        assertEquals("exd6", play(ep, "e5xd6"));
    }

    @Test
    public void castlingOnlyWithRightsAndSafeSquares() {
        ChessGame free = fen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        List<Square> kingMoves = targets(free.getPossibleLegalMoves(Square.e1));
        assertTrue(kingMoves.contains(Square.g1) && kingMoves.contains(Square.c1));
        // After each castle that side loses both rights, so the FEN ends with "-". The halfmove
        // clock of 2 counts both castles as moves that reset nothing.
        assertEquals("O-O O-O-O", play(free, "O-O O-O-O"));
        assertEquals("2kr3r/8/8/8/8/8/8/R4RK1 w - - 2 2", free.toFEN());

        // f1 crossed under a bishop's attack; g1 and c1 attacked by pawns; the king in check
        assertIllegal(fen("4k3/8/8/8/8/8/6b1/R3K2R w KQ - 0 1"), "O-O");
        assertIllegal(fen("4k3/8/8/8/8/8/1p5p/R3K2R w KQ - 0 1"), "O-O");
        assertIllegal(fen("4k3/8/8/8/8/8/1p5p/R3K2R w KQ - 0 1"), "O-O-O");
        assertIllegal(fen("4k3/4r3/8/8/8/8/8/R3K2R w KQ - 0 1"), "O-O");
        // The g2 bishop covers f1 but nothing on the queenside path, so O-O-O stands.
        assertEquals("O-O-O", play(fen("4k3/8/8/8/8/8/6b1/R3K2R w KQ - 0 1"), "O-O-O"));

        // rights lost once king or rook has moved, even after they return
        ChessGame moved = fen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        // White's king and Black's a8 rook each go out and come back.
        play(moved, "Ke1-f1 Ra8-b8 Kf1-e1 Rb8-a8");
        assertIllegal(moved, "O-O");
        // Black's king and h8 rook never moved, so Black may still castle kingside. White's long
        // castle then fails because its king has moved.
        assertEquals("Rb1 O-O", play(moved, "Ra1-b1 O-O"));
        assertIllegal(moved, "O-O-O");
        // a copy, and a game set up from a FEN, keep the rights the FEN gives
        ChessGame returned = fen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        play(returned, "Ke1-f1 Ke8-f8 Kf1-e1 Kf8-e8");
        // The copy stays without castling rights, even though both kings stand on their home
        // squares again.
        assertIllegal(new ChessGame(returned), "O-O");
        assertIllegal(fen("r3k2r/8/8/8/8/8/8/R3K2R w - - 0 1"), "O-O");
    }

    @Test
    public void enPassantOnlyOnTheNextMove() {
        ChessGame late = fen("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
        // Two more moves are played after d7-d5, so e5xd6 is neither offered nor accepted.
        play(late, "d7-d5 Ke1-e2 Ke8-e7");
        assertFalse(targets(late.getPossibleLegalMoves(Square.e5)).contains(Square.d6));
        assertIllegal(late, "e5xd6");

        // a castle in between ends the chance as well
        ChessGame castled = fen("r3k3/3p4/8/4P3/8/8/8/4K2R b Kq - 0 1");
        play(castled, "d7-d5 O-O");
        // Once White has castled, the en passant field already reads "-".
        assertEquals("r3k3/8/8/3pP3/8/8/8/5RK1 b q - 1 2", castled.toFEN());
        play(castled, "O-O-O");
        assertIllegal(castled, "e5xd6");

        // the chance is kept in a copy and read from a FEN's en passant square
        ChessGame pushed = fen("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
        play(pushed, "d7-d5");
        // A copy made right after d7-d5 still allows exd6.
        assertEquals("exd6", play(new ChessGame(pushed), "e5xd6"));
        // Here the chance comes only from the e3 field of the FEN.
        assertEquals("dxe3", play(fen("4k3/8/8/8/3pP3/8/8/4K3 b - e3 0 1"), "d4xe3"));
    }

    @Test
    public void mateAndStalemate() {
        ChessGame mate = fen("7k/5Q2/6K1/8/8/8/8/8 w - - 0 1");
        // The g6 king guards the queen on g7, so the h8 king has no square to go to.
        assertEquals("Qg7# 1-0", play(mate, "Qg7"));
        assertTrue(mate.isMate() && mate.isWhiteWon());

        ChessGame stalemate = fen("7k/5Q2/8/6K1/8/8/8/8 w - - 0 1");
        // After Kg6, Black is not in check but has no legal move: g8, g7 and h7 are all covered.
        assertEquals("Kg6 1/2-1/2", play(stalemate, "Kg6"));
        assertTrue(stalemate.isStalemate() && stalemate.isDraw());
        assertFalse(stalemate.isMate());
    }

    @Test
    public void insufficientMaterial() {
        // each capture leaves kings plus the named material
        Object[][] cases = {
            {"4k3/8/8/8/8/8/5p2/4K3 w - - 0 1", true},          // kings alone
            {"4k3/8/7b/8/8/B7/5p2/4K3 w - - 0 1", true},        // bishops on dark squares only
            {"4k3/8/7b/8/8/1B6/5p2/4K3 w - - 0 1", false},      // bishops on both colours
            {"4k3/8/8/8/8/8/5p2/4K1N1 w - - 0 1", true},        // one knight
            {"4k3/8/8/8/8/8/5p2/N3K1N1 w - - 0 1", false},      // two knights
            {"4k3/8/8/8/8/8/5p2/4K2R w - - 0 1", false},        // a rook
        };
        for (Object[] c : cases) {
            ChessGame game = fen((String) c[0]);
            // Every position has a black pawn on f2 that the e1 king takes, so material is judged
            // right after a capture.
            play(game, "Kxf2");
            assertEquals((String) c[0], c[1], game.isInsufficientMaterial());
        }
    }

    @Test
    public void threefoldRepetition() {
        ChessGame game = new ChessGame(ChessGame.NORMAL_CHESS_STARTING_POSITION);
        // The position with knights on c3 and c6 first arises after Nc6, again after the first
        // Ng8, and a third time after the Ng8 below.
        play(game, "Nc3 Nc6 Nf3 Nf6 Ng1 Ng8 Nf3 Nf6 Ng1");
        assertFalse(game.isEnded());
        assertEquals("Ng8 1/2-1/2", play(game, "Ng8"));
        assertTrue(game.isThreefoldRepetition());
        // the position the game starts from is its first occurrence
        ChessGame start = new ChessGame(ChessGame.NORMAL_CHESS_STARTING_POSITION);
        // The start position occurs at the start, after the first Ng8 and after the second, so the
        // Ng8 below makes three.
        play(start, "Nf3 Nf6 Ng1 Ng8 Nf3 Nf6 Ng1");
        assertFalse(start.isEnded());
        assertEquals("Ng8 1/2-1/2", play(start, "Ng8"));
    }

    @Test
    public void fiftyMovesAfterTheLastPawnMove() {
        // the rooks cycle over 7 and 8 squares, so no position comes back three times
        String[] white = {"c1", "c2", "c3", "c4", "c5", "c6", "c7"};
        String[] black = {"f8", "f7", "f6", "f5", "f4", "f3", "f2", "f1"};
        ChessGame game = fen("5r1k/8/8/8/8/8/KP5P/2R5 w - - 0 1");
        // h3 is the last pawn move and sets the halfmove clock to 0.
        play(game, "h3");
        // Black moves on even i, stepping its rook through eight squares; White moves on odd i
        // through seven. Before ply 99 the clock reads 99 with White on move (100 plies from the
        // start, so move 51), and the 100th quiet move ends the game.
        for (int i = 0; i < 100; i++) {
            if (i == 99) {
                assertFalse(game.isEnded());
                assertTrue(game.toFEN().endsWith(" w - - 99 51"));
            }
            String[] squares = i % 2 == 0 ? black : white;
            int n = i / 2 % squares.length;
            play(game, "R" + squares[n] + "-" + squares[(n + 1) % squares.length]);
        }
        assertTrue(game.isFiftyMoveNoCapturePawn());
        assertTrue(game.getLastPgnMove().endsWith(" 1/2-1/2"));
    }

    @Test
    public void pgnNamesTheOriginWhenTwoPiecesReachTheSquare() {
        // Knights on b1 and f1 can both reach d2, so the move must name its origin, which the game
        // writes as Nb-d2.
        ChessGame game = fen("4k3/8/8/8/R7/p7/R7/1N1K1N2 w - - 0 1");
        assertEquals("Nb-d2 Ke7", play(game, "Nbd2 Ke7"));
        assertEquals(ChessConstants.WHITE_KNIGHT, game.getBoard().getPieceAt(Square.f1));
        // rivals on the same file: the whole origin square is written, and read back
        ChessMove capture = new ChessMove("Ra4xa3", ChessConstants.Color.WHITE, ChessConstants.MoveFormat.PGN, game);
        // The full origin in the PGN text decides which of the two rooks moves.
        assertEquals(Square.a4, capture.getStartPosition());
        game.makeMove(capture);
        assertEquals("Ra4xa3", game.getLastPgnMove());
    }
}
