/*
 * Volley string request that decodes the response body as Big5 unless charset names another
 * encoding, and that encodes request parameters as Big5.
 */
package ticket.booking;

import java.io.UnsupportedEncodingException;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

public class Big5StringRequest extends StringRequest {
  public String charset;

  public Big5StringRequest(int method, String url,
      Response.Listener listener, Response.ErrorListener errorListener) {
    super(method, url, listener, errorListener);
  }

  @Override
  protected Response parseNetworkResponse(NetworkResponse response) {
    String parsed = "";

    try {
      // charset is read only when the response is parsed, so setting it any time before that
      // changes decoding. For example, "UTF-8" decodes the bytes as UTF-8.
      if (charset != null) {
        parsed = new String(response.data, charset);
      } else {
        parsed = new String(response.data, "BIG5");
      }
    } catch (UnsupportedEncodingException e) {
      // An encoding name the platform does not know makes this return null instead of a Response.
      return null;
    }
    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override protected String getParamsEncoding() {
    return "big5";
  }
}
