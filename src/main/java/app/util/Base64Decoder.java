/*
 * Decodes Base64 text and reads the bytes as BIG5 or UTF-8, logging each decoded string under the
 * Base64 tag.
 */
package app.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public abstract class Base64Decoder {

    public static String decodeBig5(String str) {
        String desStr = null;
        byte[] bytes = Base64.decode(str, Base64.DEFAULT);
        // Malformed Base64 makes decode throw IllegalArgumentException before this block; an
        // unsupported charset prints the stack trace and returns null.
        try {
            desStr = new String(bytes, "BIG5");
            Log.d("Base64", desStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return desStr;
    }

    public static String decodeUtf8(String str) {

        String desStr = null;
        byte[] bytes = Base64.decode(str, Base64.DEFAULT);
        try {
            desStr = new String(bytes, "UTF-8");
            Log.d("Base64", desStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return desStr;
    }
}
