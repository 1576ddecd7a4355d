/*
 * Checks ten-character identity numbers made of one letter and nine digits with a weighted
 * checksum, alongside simple length and digit tests. letterValue maps the leading letter to a
 * two-digit code from a table built on first use, and isValidNationalId combines that code with
 * the digits to decide validity.
 */
package app.util;

import java.util.HashMap;

public abstract class NationalIdUtils {

    /**
     * Letter-to-code table, created and filled on the first letterValue call and reused
     * afterwards.
     */
    private static HashMap LETTER_VALUES;

    /**
     * Keys are single uppercase letters; any other key gets null from the map, and the intValue
     * call then throws NullPointerException.
     */
    public static int letterValue(final String aLetter) {
        if (LETTER_VALUES == null) {
            LETTER_VALUES = new HashMap<>();
            LETTER_VALUES.put("A", 10);
            LETTER_VALUES.put("B", 11);
            LETTER_VALUES.put("C", 12);
            LETTER_VALUES.put("D", 13);
            LETTER_VALUES.put("E", 14);
            LETTER_VALUES.put("F", 15);
            LETTER_VALUES.put("G", 16);
            LETTER_VALUES.put("H", 17);
            LETTER_VALUES.put("J", 18);
            LETTER_VALUES.put("K", 19);
            LETTER_VALUES.put("L", 20);
            LETTER_VALUES.put("M", 21);
            LETTER_VALUES.put("N", 22);
            LETTER_VALUES.put("P", 23);
            LETTER_VALUES.put("Q", 24);
            LETTER_VALUES.put("R", 25);
            LETTER_VALUES.put("S", 26);
            LETTER_VALUES.put("T", 27);
            LETTER_VALUES.put("U", 28);
            LETTER_VALUES.put("V", 29);
            LETTER_VALUES.put("W", 32);
            LETTER_VALUES.put("X", 30);
            LETTER_VALUES.put("Y", 31);
            LETTER_VALUES.put("Z", 33);
            LETTER_VALUES.put("I", 34);
            LETTER_VALUES.put("O", 35);
        }
        return ((Integer) LETTER_VALUES.get(aLetter)).intValue();
    }

    /**
     * Null throws; same test as isZeroLength and isEmptyCode.
     */
    public static boolean isBlankText(String text) {
        return text.length() == 0;
    }

    public static boolean hasTenChars(final String aText) {
        return aText != null && aText.length() == 10;
    }

    /**
     * The letter code's tens digit counts once and its units digit nine times, the first eight
     * digits are weighted 8 down to 1, the last digit counts once, and the sum must be a multiple
     * of ten. For A123456789, A is 10, giving 1, the weighted digits add 120 and the last digit
     * adds 9, for a total of 130, so it is valid.
     */
    public static boolean isValidNationalId(String nationalIdNumber) {
        boolean valid = false;
        if ((nationalIdNumber != null) && hasTenChars(nationalIdNumber)) {
            // Uppercasing first lets a lowercase letter match the table keys.
            nationalIdNumber = nationalIdNumber.toUpperCase();
            String firstLetter = nationalIdNumber.substring(0, 1);
            String number = nationalIdNumber.substring(1, 10);
            for (int i = 0; i < number.length(); i++) {
                // Any non-digit after the first character fails before the checksum is attempted.
                if (!String.valueOf(number.charAt(i)).matches("[0-9]")) {
                    return false;
                }
            }
            // A non-letter first character leaves valid false; every letter has a table entry, so
            // the lookup cannot miss here.
            if (firstLetter.matches("[A-Za-z]")) {
                final int letterValue = letterValue(firstLetter);
                int validateNumber = (letterValue / 10) + (letterValue % 10) * 9;//區域碼檢查碼，二碼數字相乘後總和
                for (int j = 1; j < nationalIdNumber.length(); j++) {
                    int counter = Integer.valueOf(String.valueOf(nationalIdNumber.charAt(j)));
                    if (j != nationalIdNumber.length() - 1) {//最後一碼數字不用乘
                        counter *= ((nationalIdNumber.length() - 1) - j);
                    }
                    validateNumber += counter;
                }
                valid = (validateNumber % 10 == 0);
            }
        }
        return valid;
    }

    public static boolean isZeroLength(String text) {
        return text.length() == 0;
    }

    /**
     * True only for exactly ten ASCII digits; null, empty or any other length gives false.
     */
    public static boolean isAllDigits(String aText) {
        if ((aText != null) && !isZeroLength(aText) && aText.length() == 10) {
            int counter = 0;
            for (int i = 0; i < aText.length(); i++) {
                char ch = aText.charAt(i);
                if (!String.valueOf(ch).matches("[0-9]")) {
                    return false;
                }
                counter++;
            }
            return counter == aText.length() ? true : false;
        }
        return false;
    }

    public static boolean isEmptyCode(String text) {
        return text.length() == 0;
    }
}
