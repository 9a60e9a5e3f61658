/*
 * Maps between the byte codes stored for board squares, the Piece and Color enums, FEN and PGN
 * letters, Unicode chess symbols and per-type piece objects. Each method is a static switch over a
 * fixed table, with no shared state and no required call order. Any input outside a method's table
 * raises IllegalArgumentException("piece"). Callers therefore filter EMPTY before most lookups;
 * only piece2String, isPawn, isWhitePiece and isBlackPiece accept it.
 */
package tortenor;

/**
 * Contains many helper methods that allow conversion of other
 * formats into internal piece code format.
 */
public class ChessConstants {
	public enum GameResult {WHITE_WON, BLACK_WON, DRAW}

	public enum GameResultDetails {THREEFOLD_REPETITION, FIFTY_MOVES, CHECKMATE, STALEMATE, INSUFFICIENT_MATERIAL}

	public enum Piece {PAWN, BISHOP, KNIGHT, ROOK, QUEEN, KING}

	public enum Color {WHITE, BLACK}

	public enum MoveFormat {LAN, PGN};

	public enum ChessBoardFormat {PIECE_LIST, FEN, SOLLEREL_PGN_LIST}

	/**
	 * Codes 1 to 12 pair each piece type with a color. Black gets the odd value and white the next
	 * even one, so WHITE_X is BLACK_X + 1 for every type. The switches below name these constants
	 * rather than compute from them, so renumbering means checking each table.
	 */
	public static final byte BLACK_KING = 1;
	public static final byte WHITE_KING = 2;
	public static final byte BLACK_ROOK = 3;
	public static final byte WHITE_ROOK = 4;
	public static final byte BLACK_KNIGHT = 5;
	public static final byte WHITE_KNIGHT = 6;
	public static final byte BLACK_BISHOP = 7;
	public static final byte WHITE_BISHOP = 8;
	public static final byte BLACK_QUEEN = 9;
	public static final byte WHITE_QUEEN = 10;
	public static final byte BLACK_PAWN = 11;
	public static final byte WHITE_PAWN = 12;
	/**
	 * Zero marks an empty square. piece2String renders it as a space and the three is-checks
	 * return false for it, while the other byte lookups throw.
	 */
	public static final byte EMPTY = 0;

	private ChessConstants() {
	}

	/**
	 * Gets an instance of the piece from the Piece type
	 *
	 * @param piece Chess Piece
	 * @return Piece
	 */
	public static PieceBase getPiece(Piece piece) {
		// Switching on a null piece throws NullPointerException before any case is tried. The
		// default branch is reached only if Piece gains a constant not listed here.
		switch (piece) {
			case PAWN:
				return Pawn.instance();
			case BISHOP:
				return Bishop.instance();
			case KNIGHT:
				return Knight.instance();
			case QUEEN:
				return Queen.instance();
			case KING:
				return King.instance();
			case ROOK:
				return Rook.instance();
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	/**
	 * Gets the specific piece (byte lib format)
	 *
	 * @param piece Type
	 * @param color Color
	 * @return byte
	 */
	public static byte getPiece(Piece piece, Color color) {
		// These checks run only when assertions are enabled. Without them a null piece fails at
		// the switch, and a null color silently selects the black code, e.g. PAWN with null color
		// gives BLACK_PAWN (11).
		assert piece != null;
		assert color != null;

		switch (piece) {
			case PAWN:
				return color == Color.WHITE ? WHITE_PAWN : BLACK_PAWN;
			case BISHOP:
				return color == Color.WHITE ? WHITE_BISHOP : BLACK_BISHOP;
			case KNIGHT:
				return color == Color.WHITE ? WHITE_KNIGHT : BLACK_KNIGHT;
			case QUEEN:
				return color == Color.WHITE ? WHITE_QUEEN : BLACK_QUEEN;
			case KING:
				return color == Color.WHITE ? WHITE_KING : BLACK_KING;
			case ROOK:
				return color == Color.WHITE ? WHITE_ROOK : BLACK_ROOK;
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	/**
	 * Renders one square for a text board: uppercase for white, lowercase for black, and a single
	 * space for EMPTY, so every cell is one character wide.
	 */
	public static String piece2String(byte piece) {
		switch (piece) {
			case EMPTY:
				return " ";
			case BLACK_KING:
				return "k";
			case WHITE_KING:
				return "K";
			case BLACK_ROOK:
				return "r";
			case WHITE_ROOK:
				return "R";
			case BLACK_KNIGHT:
				return "n";
			case WHITE_KNIGHT:
				return "N";
			case BLACK_BISHOP:
				return "b";
			case WHITE_BISHOP:
				return "B";
			case BLACK_QUEEN:
				return "q";
			case WHITE_QUEEN:
				return "Q";
			case BLACK_PAWN:
				return "p";
			case WHITE_PAWN:
				return "P";
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	/**
	 * Drops the color, so BLACK_ROOK (3) and WHITE_ROOK (4) both give ROOK. EMPTY and values above
	 * 12 throw.
	 */
	public static Piece getPieceType(byte piece) {
		switch (piece) {
			case BLACK_KING:
				return Piece.KING;
			case WHITE_KING:
				return Piece.KING;
			case BLACK_ROOK:
				return Piece.ROOK;
			case WHITE_ROOK:
				return Piece.ROOK;
			case BLACK_KNIGHT:
				return Piece.KNIGHT;
			case WHITE_KNIGHT:
				return Piece.KNIGHT;
			case BLACK_BISHOP:
				return Piece.BISHOP;
			case WHITE_BISHOP:
				return Piece.BISHOP;
			case BLACK_QUEEN:
				return Piece.QUEEN;
			case WHITE_QUEEN:
				return Piece.QUEEN;
			case BLACK_PAWN:
				return Piece.PAWN;
			case WHITE_PAWN:
				return Piece.PAWN;
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	/**
	 * Parses one FEN piece letter. Digits for empty runs, slashes and other characters throw, so
	 * the caller must handle those before calling.
	 */
	public static byte getFEN(char piece) {
		switch (piece) {
			case 'k':
				return BLACK_KING;
			case 'K':
				return WHITE_KING;
			case 'r':
				return BLACK_ROOK;
			case 'R':
				return WHITE_ROOK;
			case 'n':
				return BLACK_KNIGHT;
			case 'N':
				return WHITE_KNIGHT;
			case 'b':
				return BLACK_BISHOP;
			case 'B':
				return WHITE_BISHOP;
			case 'q':
				return BLACK_QUEEN;
			case 'Q':
				return WHITE_QUEEN;
			case 'p':
				return BLACK_PAWN;
			case 'P':
				return WHITE_PAWN;
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	/**
	 * Same table as getFEN(char), but 's' and 'S' are also accepted as knights: 's' gives
	 * BLACK_KNIGHT (5) and 'S' gives WHITE_KNIGHT (6).
	 */
	public static byte getSollerelPiece(char piece) {
		switch (piece) {
			case 'k':
				return BLACK_KING;
			case 'K':
				return WHITE_KING;
			case 'r':
				return BLACK_ROOK;
			case 'R':
				return WHITE_ROOK;
			case 'n':
			case 's':
				return BLACK_KNIGHT;
			case 'N':
			case 'S':
				return WHITE_KNIGHT;
			case 'b':
				return BLACK_BISHOP;
			case 'B':
				return WHITE_BISHOP;
			case 'q':
				return BLACK_QUEEN;
			case 'Q':
				return WHITE_QUEEN;
			case 'p':
				return BLACK_PAWN;
			case 'P':
				return WHITE_PAWN;
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	/**
	 * Inverse of getFEN(char) for the twelve piece codes. Unlike piece2String it throws on EMPTY,
	 * so callers writing FEN must count empty squares themselves.
	 */
	public static char getFEN(byte piece) {
		switch (piece) {
			case BLACK_KING:
				return 'k';
			case WHITE_KING:
				return 'K';
			case BLACK_ROOK:
				return 'r';
			case WHITE_ROOK:
				return 'R';
			case BLACK_KNIGHT:
				return 'n';
			case WHITE_KNIGHT:
				return 'N';
			case BLACK_BISHOP:
				return 'b';
			case WHITE_BISHOP:
				return 'B';
			case BLACK_QUEEN:
				return 'q';
			case WHITE_QUEEN:
				return 'Q';
			case BLACK_PAWN:
				return 'p';
			case WHITE_PAWN:
				return 'P';
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	/**
	 * Gets an instance of the piece found on that spot
	 *
	 * @return piece
	 */
	public static PieceBase getPiece(byte piece) {
		// Both colors of a type map to the same returned object, so color-dependent behaviour has
		// to come from the byte itself, e.g. via getColor.
		switch (piece) {
			case BLACK_KING:
			case WHITE_KING:
				return King.instance();
			case BLACK_ROOK:
			case WHITE_ROOK:
				return Rook.instance();
			case BLACK_KNIGHT:
			case WHITE_KNIGHT:
				return Knight.instance();
			case BLACK_BISHOP:
			case WHITE_BISHOP:
				return Bishop.instance();
			case BLACK_QUEEN:
			case WHITE_QUEEN:
				return Queen.instance();
			case BLACK_PAWN:
			case WHITE_PAWN:
				return Pawn.instance();
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	/**
	 * Piece is pawn (black/white)
	 *
	 * @return true if pawn
	 */
	public static boolean isPawn(byte piece) {
		return piece == WHITE_PAWN || piece == BLACK_PAWN;
	}

	/**
	 * Piece is white
	 *
	 * @return true if white
	 */
	public static boolean isWhitePiece(byte piece) {
		// Compares against the six white codes rather than testing parity, so EMPTY and
		// out-of-range bytes such as 13 return false.
		return (piece == WHITE_BISHOP || piece == WHITE_KING
				|| piece == WHITE_KNIGHT || piece == WHITE_PAWN
				|| piece == WHITE_QUEEN || piece == WHITE_ROOK);
	}

	/**
	 * Piece is black
	 *
	 * @return true if black
	 */
	public static boolean isBlackPiece(byte piece) {
		return (piece == BLACK_BISHOP || piece == BLACK_KING
				|| piece == BLACK_KNIGHT || piece == BLACK_PAWN
				|| piece == BLACK_QUEEN || piece == BLACK_ROOK);
	}

	/**
	 * Get the color of the piece
	 *
	 * @return color
	 */
	public static Color getColor(byte piece) {
		// Unlike isWhitePiece and isBlackPiece, which return false for EMPTY, this throws on it,
		// so an empty square must be ruled out first.
		switch (piece) {
			case BLACK_KING:
			case BLACK_ROOK:
			case BLACK_KNIGHT:
			case BLACK_BISHOP:
			case BLACK_QUEEN:
			case BLACK_PAWN:
				return Color.BLACK;
			case WHITE_KING:
			case WHITE_ROOK:
			case WHITE_KNIGHT:
			case WHITE_BISHOP:
			case WHITE_QUEEN:
			case WHITE_PAWN:
				return Color.WHITE;
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	/**
	 * Pawns map to an empty string because PGN moves omit the pawn letter, e.g. "e4" versus "Nf3".
	 */
	public static String getPgnPiece(Piece piece) {
		assert piece != null;

		switch (piece) {
			case PAWN:
				return "";
			case BISHOP:
				return "B";
			case KNIGHT:
				return "N";
			case QUEEN:
				return "Q";
			case KING:
				return "K";
			case ROOK:
				return "R";
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	/**
	 * Get the unicode pgn piece based on the color
	 * @param piece Piece (pawns give an empty string)
	 * @param color Color
	 * @return piece
	 */
	public static String getUnicodePgnPiece(Piece piece, Color color) {
		assert piece != null;
		assert color != null;

		// Each black symbol below is its white counterpart plus 6, e.g. white king U+2654 and
		// black king U+265A. Pawns return an empty string for either color, as in getPgnPiece.
		if (color == Color.WHITE) {
			switch (piece) {
				case PAWN:
					return "";
				case BISHOP:
					return "\u2657"; //♗
				case KNIGHT:
					return "\u2658"; //♘
				case QUEEN:
					return "\u2655"; //♕
				case KING:
					return "\u2654"; //♔
				case ROOK:
					return "\u2656"; //♖
				default:
					throw new IllegalArgumentException("piece");
			}
		}

		switch (piece) {
			case PAWN:
				return "";
			case BISHOP:
				return "\u265D"; //♝
			case KNIGHT:
				return "\u265E"; //♞
			case QUEEN:
				return "\u265B"; //♛
			case KING:
				return "\u265A"; //♚
			case ROOK:
				return "\u265C"; //♜
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	public static String getNonUnicodePgn(String pgn) {
		// A first character at or below 255 is taken as already-plain notation and returned
		// unchanged. Otherwise only that first character is converted and the rest kept, e.g.
		// "♘f3" becomes "Nf3". An empty string throws StringIndexOutOfBoundsException from charAt.
		if (pgn.charAt(0) <= 255) {
			return pgn;
		}
		return convertUnicodePieceToChar(pgn.charAt(0)) + pgn.substring(1);
	}

	/**
	 * Convert a unicode piece char to its PGN letter
	 * @param unicodePiece Piece
	 * @return piece character
	 */
	public static char convertUnicodePieceToChar(char unicodePiece) {
		// Both colors collapse to the same uppercase letter. Pawn symbols and any other character
		// throw, consistent with getUnicodePgnPiece never producing a pawn symbol.
		switch (unicodePiece) {
			case '\u265B': //♛
			case '\u2655': //♕
				return 'Q';
			case '\u2656': //♖
			case '\u265C': //♜
				return 'R';
			case '\u2657': //♗
			case '\u265D': //♝
				return 'B';
			case '\u2658': //♘
			case '\u265E': //♞
				return 'N';
			case '\u2654': //♔
			case '\u265A': //♚
				return 'K';
			default:
				throw new IllegalArgumentException("piece");
		}
	}

	/**
	 * Returns the same codes as getPiece(Piece, Color) but branches on color first. As there, a
	 * null color with assertions off falls into the black branch.
	 */
	static public byte piece2piece(Piece piece, Color color) {
		assert piece != null;
		assert color != null;

		if (color == Color.WHITE) {
			switch (piece) {
				case PAWN:
					return ChessConstants.WHITE_PAWN;
				case BISHOP:
					return ChessConstants.WHITE_BISHOP;
				case KNIGHT:
					return ChessConstants.WHITE_KNIGHT;
				case QUEEN:
					return ChessConstants.WHITE_QUEEN;
				case KING:
					return ChessConstants.WHITE_KING;
				case ROOK:
					return ChessConstants.WHITE_ROOK;
				default:
					throw new IllegalArgumentException("piece");
			}
		} else {
			switch (piece) {
				case PAWN:
					return ChessConstants.BLACK_PAWN;
				case BISHOP:
					return ChessConstants.BLACK_BISHOP;
				case KNIGHT:
					return ChessConstants.BLACK_KNIGHT;
				case QUEEN:
					return ChessConstants.BLACK_QUEEN;
				case KING:
					return ChessConstants.BLACK_KING;
				case ROOK:
					return ChessConstants.BLACK_ROOK;
				default:
					throw new IllegalArgumentException("piece");
			}
		}
	}
}
