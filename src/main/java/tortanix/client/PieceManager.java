/*
 * Loads and holds the board's piece images and the captured-piece sets, then hands them to drawing
 * code. The constructor builds one PieceUI per colour and piece kind from drawable resources and
 * loads three captured-piece sets of sizes 20, 24 and 28. getPieceUI maps a piece code to its
 * image, and getCapturedPieceSet picks a set by cell size. recycle releases everything the manager
 * created.
 */
package tortanix.client;

import android.content.Context;

import tortenor.ChessConstants;

import java.io.IOException;

public class PieceManager {

	private final PieceUI blackRook;
	private final PieceUI blackBishop;
	private final PieceUI blackKnight;
	private final PieceUI blackQueen;
	private final PieceUI blackKing;
	private final PieceUI blackPawn;
	private final PieceUI whiteRook;
	private final PieceUI whiteBishop;
	private final PieceUI whiteKnight;
	private final PieceUI whiteQueen;
	private final PieceUI whiteKing;
	private final PieceUI whitePawn;
	private final BasePieceSet capturedPieceSet28;
	private final BasePieceSet capturedPieceSet20;
	private final BasePieceSet capturedPieceSet24;

	/**
	 * Loading happens eagerly here. An IOException from any image or set propagates out, so no
	 * partly built manager is handed back.
	 */
	PieceManager(Context context) throws IOException {
		blackRook = new PieceUI(context, R.drawable.rook_black);
		blackBishop = new PieceUI(context, R.drawable.bishop_black);
		blackKnight = new PieceUI(context, R.drawable.knight_black);
		blackQueen = new PieceUI(context, R.drawable.queen_black);
		blackKing = new PieceUI(context, R.drawable.king_black);
		blackPawn = new PieceUI(context, R.drawable.pawn_black);
		whiteRook = new PieceUI(context, R.drawable.rook_white);
		whiteBishop = new PieceUI(context, R.drawable.bishop_white);
		whiteKnight = new PieceUI(context, R.drawable.knight_white);
		whiteQueen = new PieceUI(context, R.drawable.queen_white);
		whiteKing = new PieceUI(context, R.drawable.king_white);
		whitePawn = new PieceUI(context, R.drawable.pawn_white);
		// The three sets share one set name and differ only in size. Each is loaded right after it
		// is built, before anything can ask for it.
		capturedPieceSet28 = new IxianBasePieceSet("alpha.ead-01", 28);
		capturedPieceSet28.load(context);
		capturedPieceSet20 = new IxianBasePieceSet("alpha.ead-01", 20);
		capturedPieceSet20.load(context);
		capturedPieceSet24 = new IxianBasePieceSet("alpha.ead-01", 24);
		capturedPieceSet24.load(context);
	}

	/**
	 * Picks a set by cell size: below 24 gives the 20 set, 24 to 27 the 24 set, and 28 or more the
	 * 28 set. For example, a cell size of 26 gets the 24 set and 40 gets the 28 set. The assertion
	 * only flags non-positive sizes when assertions are enabled; otherwise such a size takes the
	 * first branch.
	 */
	public BasePieceSet getCapturedPieceSet(int cellSize) {
		assert cellSize > 0;
		if (cellSize < 24) {
			return capturedPieceSet20;
		} else if (cellSize >= 24 && cellSize < 28) {
			return capturedPieceSet24;
		} else {
			return capturedPieceSet28;
		}
	}

	/**
	 * Releases all fifteen images and sets this manager built. The getters still return the same
	 * objects afterwards, so callers must stop drawing with them.
	 */
	public void recycle() {
		blackRook.recycle();
		blackBishop.recycle();
		blackKnight.recycle();
		blackQueen.recycle();
		blackKing.recycle();
		blackPawn.recycle();
		whiteRook.recycle();
		whiteBishop.recycle();
		whiteKnight.recycle();
		whiteQueen.recycle();
		whiteKing.recycle();
		whitePawn.recycle();
		capturedPieceSet28.recycle();
		capturedPieceSet20.recycle();
		capturedPieceSet24.recycle();
	}

	// piece codes: odd values are black pieces, even values white ones
	public PieceUI getPieceUI(byte piece) {
		switch (piece) {
		case ChessConstants.BLACK_KING: {
			return blackKing;
		}
		case ChessConstants.WHITE_KING: {
			return whiteKing;
		}
		case ChessConstants.BLACK_ROOK: {
			return blackRook;
		}
		case ChessConstants.WHITE_ROOK: {
			return whiteRook;
		}
		case ChessConstants.BLACK_KNIGHT: {
			return blackKnight;
		}
		case ChessConstants.WHITE_KNIGHT: {
			return whiteKnight;
		}
		case ChessConstants.BLACK_BISHOP: {
			return blackBishop;
		}
		case ChessConstants.WHITE_BISHOP: {
			return whiteBishop;
		}
		case ChessConstants.BLACK_QUEEN: {
			return blackQueen;
		}
		case ChessConstants.WHITE_QUEEN: {
			return whiteQueen;
		}
		case ChessConstants.BLACK_PAWN: {
			return blackPawn;
		}
		case ChessConstants.WHITE_PAWN: {
			return whitePawn;
		}
		// Each case returns the one shared instance held in a field. Any byte that matches none of
		// the twelve constants throws IllegalArgumentException.
		default: {
			throw new IllegalArgumentException("piece");
		}
		}
	}

}
