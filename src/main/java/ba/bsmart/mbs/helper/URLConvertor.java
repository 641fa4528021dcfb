/*
 * Reads the raw resource R.raw.a and encodes its bytes as a string of decimal digits, three per
 * byte, and separately reports how many bytes a fresh stream on that resource has available.
 */
package ba.bsmart.mbs.helper;

import android.content.Context;
import android.util.Log;

import ba.bsmart.mbs.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class URLConvertor {
    /**
     * Zero-pads each value to three digits, so bytes 7 and 200 become "007200" and the string can
     * be split back every three characters.
     */
    private static String converToSafe(List<Integer> certBytes) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < certBytes.size(); i++) {
            int currentByte = certBytes.get(i);
            result.append(String.format("%03d", currentByte));
        }
        return result.toString();
    }

    public static String getUrlSafeCert(Context context){
        try {
            InputStream ins = context.getResources().openRawResource(R.raw.a);
            Log.d("BOCA", "Starting conversion" + ins.available());
            List<Integer> bytes = new ArrayList<>();
            // The loop ends once available() reports 0; any exception on the way makes the method
            // return an empty string.
            while (ins.available() > 0) {
                int b = ins.read();
                bytes.add(b);
            }
            ins.close();
            return converToSafe(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Opens a new stream on each call and returns its available() count, or -1 if opening or
     * reading fails.
     */
    public static int getCertByteLenght(Context context) {
        try {
            InputStream ins = context.getResources().openRawResource(R.raw.a);
            int avail = ins.available();
            ins.close();
            return avail;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
