/*
 * Draws its image as a circle. onDraw copies the current bitmap, passes the smaller of the view's
 * width and height to getRoundedCroppedBitmap, and paints the result at the top-left corner. The
 * static helper scales the bitmap so its shorter side equals that size, takes the centred square
 * and masks it with a circle. super.onDraw is never called, so this circular bitmap is the only
 * thing drawn.
 */
package taxi.step.client.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

@SuppressWarnings("unused")
public class RoundedImageView extends AppCompatImageView {
    private static final String LOG_TAG = "UserProfileActivity";

    public RoundedImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Only BitmapDrawable images are handled here, and a bitmap with zero width or height
        // draws nothing.
        Bitmap b =  ((BitmapDrawable)drawable).getBitmap();
        if (b.getWidth() == 0 || b.getHeight() == 0)
            return;
        try {

            // Works on a mutable ARGB_8888 copy, so the drawable's own bitmap is left as it is.
            Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
            if (bitmap == null) {
                Log.e(LOG_TAG, "RoundedImageView onDraw: getBitmap copy failed");
                return;
            }

            int w = getWidth();
            int h = getHeight();

            Bitmap roundBitmap =  getRoundedCroppedBitmap(bitmap, w < h ? w : h);
            if(roundBitmap == null)
                return;
            canvas.drawBitmap(roundBitmap, 0, 0, null);
        }
        catch(IllegalArgumentException e){
            Log.e(LOG_TAG, "IllegalArgumentException = " + e.getMessage());
        }
        catch(OutOfMemoryError e){
            Log.e(LOG_TAG, "OutOfMemoryError = " + e.getMessage());
        }

    }

    /**
     * The radius argument is the side length of the output circle, not its radius: the circle is
     * centred at radius/2 and has radius radius/2. The result has the scaled bitmap's full size
     * and is transparent outside the circle in its top-left square.
     */
    public static Bitmap getRoundedCroppedBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null){
            Log.e(LOG_TAG, "getRoundedBitmap: bitmap is null");
            return null;
        }
        Bitmap finalBitmap;
        Rect srcRect;
        if (bitmap.getWidth() <= bitmap.getHeight()) {
            float aspect = (float) bitmap.getHeight() / (float) bitmap.getWidth();
            finalBitmap = Bitmap.createScaledBitmap(bitmap, radius, (int)(radius * aspect), false);
            // Subtraction binds before the shift, so the top edge is (height - radius) / 2. For
            // example, a 100x200 bitmap with radius 50 scales to 50x100, and the source square
            // spans rows 25 to 75.
            srcRect = new Rect(0, finalBitmap.getHeight() - radius >> 1, radius, (finalBitmap.getHeight() - radius >> 1) + radius);
        } else {
            float aspect = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            finalBitmap = Bitmap.createScaledBitmap(bitmap, (int)(radius * aspect), radius, false);
            srcRect = new Rect(finalBitmap.getWidth() - radius >> 1, 0, (finalBitmap.getWidth() - radius >> 1) + radius, radius);
        }
        Bitmap output = Bitmap.createBitmap(finalBitmap.getWidth(), finalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, finalBitmap.getWidth(), finalBitmap.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(radius / 2, radius / 2, radius / 2, paint);
        // SRC_IN keeps bitmap pixels only where the circle was painted, so the circle's colour
        // never shows and only its coverage acts as the mask.
        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
        Rect destRect = new Rect(0, 0, radius, radius);
        canvas.drawBitmap(finalBitmap, srcRect, destRect, paint);
        return output;
    }
}
