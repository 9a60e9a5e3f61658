/*
 * Callback interface with one method that receives a chess piece value.
 */
package tortanix.client;

import tortenor.ChessConstants;

public interface PromotionListener {
    void promotionSelected(ChessConstants.Piece piece);
}
