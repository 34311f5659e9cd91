/*
 * Decodes a Base64 photo string into a bitmap and shows it in an ImageView, using the bundled
 * default drawable when the string is null or empty. Out-of-memory and bad-input failures are
 * logged, and a null bitmap leaves the view's current image in place.
 */
package taxi.step.client.avatar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import taxi.step.client.R;

public class AvatarHelper
{
  private static final String LOG_TAG = "DriverFoundActivity";

  public static void setAvatarFromBase64Str(ImageView imageViewAvatar, String photoBase64Str, Resources res)
  {
    // A null view makes the whole call a no-op.
    if(imageViewAvatar==null) return;
    Bitmap avatar = null;
    if(photoBase64Str!=null && photoBase64Str.length()>0)
    {
      try
      {
        byte[] decodedString = Base64.decode(photoBase64Str, Base64.DEFAULT);
        avatar = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
      }
      catch( java.lang.OutOfMemoryError error )
      {
        avatar = null;
        Log.e(LOG_TAG, "setAvatarFromBase64Str: exception = " + error.getClass() + " = " + error.getMessage());
      }
      catch( java.lang.IllegalArgumentException error )
      {
        // Base64.decode throws this on malformed input, and avatar stays null.
        Log.e(LOG_TAG, "setAvatarFromBase64Str: exception = " + error.getClass() + " = " + error.getMessage());
      }
    }
    else
    {//используем аватару по умолчанию
      // With null res the default is skipped and nothing is set.
      if(res!=null)
      {
        Drawable d = res.getDrawable(R.drawable.user_avatar_default);
        // The cast requires user_avatar_default to be a bitmap drawable.
        avatar = ((BitmapDrawable)d).getBitmap();
      }
    }
    if(avatar!=null)
    {
      Log.i(LOG_TAG, "setAvatarFromBase64Str: avatar size = "+avatar.getByteCount());
      imageViewAvatar.setImageBitmap(avatar);
    }
  }
}
