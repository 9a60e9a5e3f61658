package tortanix.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The image of one chess piece, decoded from a drawable resource or from an asset file.
 */
public class PieceUI {

    private Bitmap bitmap;

    public PieceUI(Context context, int drawableId) {
        bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
    }

    /**
     * Throws IOException when the asset is missing or is no image.
     */
    public PieceUI(Context context, String assetPath) throws IOException {
        InputStream is = context.getAssets().open(assetPath);
        try {
            bitmap = BitmapFactory.decodeStream(is);
        } finally {
            is.close();
        }
        if (bitmap == null) {
            throw new IOException("Not an image: " + assetPath);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Frees the pixel memory; the piece cannot be drawn afterwards.
     */
    public void recycle() {
        bitmap.recycle();
    }
}
