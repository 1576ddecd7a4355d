/*
 * ImageLoader whose image requests send a fixed desktop-browser User-Agent and decode bitmaps as
 * RGB_565. Each result or error goes back to ImageLoader under the request's cacheKey, which
 * ImageLoader uses to match it to the pending request.
 */
package ticket.booking;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

public class BitmapLoader extends ImageLoader {

  public BitmapLoader(RequestQueue queue, ImageLoader.ImageCache cache) {
    super(queue, cache);
  }

  /**
   * A new map is built for every call and holds only User-Agent, so getHeaders sends no other
   * header.
   */
  private Map buildHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("User-Agent",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_5) AppleWebKit/537.36 ("
            + "KHTML, like Gecko) Chrome/49.0.2623.110 Safari/537.36");
    return headers;
  }

  @Override
  protected Request makeImageRequest(String imageUrl,
      final int maxWidth, final int maxHeight,
      ImageView.ScaleType scaleType, final String cacheKey) {

    // RGB_565 stores 2 bytes per pixel, half as many as ARGB_8888, and has no alpha channel, so
    // transparent areas of an image are not kept.
    return new ImageRequest(imageUrl,
        new Response.Listener() {
          @Override
          public void onResponse(Object response) { deliver((Bitmap) response); }
          public void deliver(Bitmap response) {
            BitmapLoader.this.onGetImageSuccess(cacheKey, response);
          }
        },
        maxWidth, maxHeight,
        scaleType, Bitmap.Config.RGB_565,
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            BitmapLoader.this.onGetImageError(cacheKey, error);
          }
        }) {

      @Override
      public Map getHeaders() {
        return buildHeaders();
      }

      @Override protected String getParamsEncoding() {
        return "big5";
      }
    };
  }
}
