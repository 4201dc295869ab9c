/*
 * Provides the asset-font loader and serves as the OkHttp callback for analytics uploads, where it
 * only closes each response.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;

public final class FontLoader implements okhttp3.Callback {
   /**
    * Volatile so a font stored by one thread is seen by others; nothing here assigns them.
    */
   public static volatile Typeface fontBold;
   public static volatile Typeface fontMedium;
   public static volatile Typeface fontRegular;
   public static final FontLoader instance = new FontLoader();

   // Falls back to the given typeface when the asset can't be loaded.
   public static Typeface loadTypeface(Context context, String assetPath, Typeface fallback) {
      Object result;
      try {
         // Any Throwable, a missing asset included, becomes a Result failure that the return maps
         // to the fallback.
         result = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
      } catch (Throwable e) {
         result = kotlin.ResultKt.createFailure(e);
      }

      return (Typeface)(result instanceof kotlin.Result.Failure ? fallback : result);
   }

   // Delivery failures are ignored.
   @Override
   public void onFailure(okhttp3.Call call, IOException error) {
   }

   @Override
   public void onResponse(okhttp3.Call call, okhttp3.Response response) {
      response.close();
   }
}
