package ticket.booking;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import network.Callbacks;
import network.Request;
import network.RequestError;
import network.RequestQueue;
import network.toolbox.ImageCache;
import network.toolbox.ImageRequest;

public class BitmapLoader extends ImageCache {

  public BitmapLoader(RequestQueue r, ImageCache.BitmapCache s) {
    super(r, s);
  }

  static Map headers(BitmapLoader self) {
    return self.buildHeaders();
  }

  private Map buildHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("User-Agent",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_5) AppleWebKit/537.36 ("
            + "KHTML, like Gecko) Chrome/49.0.2623.110 Safari/537.36");
    return headers;
  }

  @Override
  protected Request createImageRequest(String imageUrl,
      final int maxWidth, final int maxHeight,
      ImageView.ScaleType scaleType, final String cacheKey) {

    return new ImageRequest(imageUrl,
        new Callbacks.SuccessListener() {
          @Override
          public void onResponse(Object response) { deliver((Bitmap) response); }
          public void deliver(Bitmap response) {
            BitmapLoader.this.onGetImageSuccess(cacheKey, response);
          }
        },
        maxWidth, maxHeight,
        scaleType, Bitmap.Config.RGB_565,
        new Callbacks.ErrorListener() {
          @Override
          public void onErrorResponse(RequestError error) {
            BitmapLoader.this.onGetImageError(cacheKey, error);
          }
        }) {

      @Override
      public Map getHeaders() {
        return BitmapLoader.headers(BitmapLoader.this);
      }

      @Override protected String getCharset() {
        return "big5";
      }
    };
  }
}
