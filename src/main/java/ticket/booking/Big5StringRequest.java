package ticket.booking;

import java.io.UnsupportedEncodingException;

import network.Callbacks;
import network.NetworkResponse;
import network.toolbox.FormRequest;
import network.toolbox.HttpHeaderParser;

public class Big5StringRequest extends FormRequest {
  public String charset;

  public Big5StringRequest(int method, String url,
      Callbacks.SuccessListener listener, Callbacks.ErrorListener errorListener) {
    super(method, url, listener, errorListener);
  }

  @Override
  protected Callbacks parseNetworkResponse(NetworkResponse response) {
    String parsed = "";

    try {
      if (charset != null) {
        parsed = new String(response.data, charset);
      } else {
        parsed = new String(response.data, "BIG5");
      }
    } catch (UnsupportedEncodingException e) {
      return null;
    }
    return Callbacks.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override protected String getCharset() {
    return "big5";
  }
}
