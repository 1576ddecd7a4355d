package sites;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the KingBus sites' pages share: ASP.NET-style postback pages whose __VIEWSTATE carries the
 * session (Base64 of "key::value" lines) and whose message box tells each step's outcome in the
 * site's phrases, {@link #IDLE} when there is nothing to report.
 */
final class KingBusPages {
    private KingBusPages() {}

    static final String P = "ctl00$ContentPlaceHolder1$", ID = "ctl00_ContentPlaceHolder1_";
    static final String IDLE = "查無資料";

    /** A page posting back to action, the session in its __VIEWSTATE, the message in its message box. */
    static String page(String title, String action, Map<String, String> s, String message, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\" /><title>" + title + "</title></head><body>\n"
                + "<form method=\"post\" action=\"" + action + "\" id=\"aspnetForm\">\n"
                + "<input type=\"hidden\" name=\"__EVENTTARGET\" id=\"__EVENTTARGET\" value=\"\" />\n"
                + "<input type=\"hidden\" name=\"__EVENTARGUMENT\" id=\"__EVENTARGUMENT\" value=\"\" />\n"
                + "<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"" + encode(s) + "\" />\n"
                + body
                + "<textarea name=\"" + P + "UsrMsgBox$txtMsg\" rows=\"2\" cols=\"20\" id=\"" + ID
                + "UsrMsgBox_txtMsg\" readonly=\"readonly\">" + message + "</textarea>\n</form></body></html>\n";
    }

    static String button(String name, String value) {
        return "<input type=\"submit\" name=\"" + P + name + "\" value=\"" + value + "\" id=\"" + ID + name + "\" />\n";
    }

    /** The customer's ID and phone inputs, and the button that sends them. */
    static String idAndPhone(String buttonName, String buttonValue) {
        return "<input name=\"" + P + "txtCustomer_ID\" type=\"text\" id=\"" + ID + "txtCustomer_ID\" />\n"
                + "<input name=\"" + P + "txtPhone\" type=\"text\" id=\"" + ID + "txtPhone\" />\n" + button(buttonName, buttonValue);
    }

    /** A grid row's first cell: the link that posts back the grid's "Select$row". */
    static String selectCell(String grid, int row) {
        return "<td><a href=\"javascript:__doPostBack(&#39;" + P + grid + "&#39;,&#39;Select$" + row + "&#39;)\">選擇</a></td>";
    }

    /** The grid row a postback chose (__EVENTARGUMENT "Select$n"), or -1. */
    static int selectedRow(Map<String, String> f) {
        String argument = f.getOrDefault("__EVENTARGUMENT", "");
        return argument.matches("Select\\$\\d+") ? Integer.parseInt(argument.substring(7)) : -1;
    }

    /**
     * The view state here is plain Base64 of these "key::value" lines, and decode accepts any such
     * text, unlike ASP.NET, which serializes view state in its own format and by default protects
     * it with a MAC, so a posted view state changed by the client is rejected there.
     */
    static String encode(Map<String, String> s) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : s.entrySet()) {
            text.append(entry.getKey()).append("::").append(entry.getValue()).append('\n');
        }
        return Base64.getEncoder().encodeToString(text.toString().getBytes(UTF_8));
    }

    /** The session a __VIEWSTATE carries, or null when there is none or it is unreadable. */
    static Map<String, String> decode(String viewState) {
        if (viewState == null || viewState.isEmpty()) {
            return null;
        }
        Map<String, String> s = new LinkedHashMap<>();
        try {
            for (String line : new String(Base64.getDecoder().decode(viewState), UTF_8).split("\n")) {
                int split = line.indexOf("::");
                if (split > 0) {
                    s.put(line.substring(0, split), line.substring(split + 2));
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return s;
    }
}
