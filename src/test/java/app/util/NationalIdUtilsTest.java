/*
 * Checks isValidNationalId on IDs made of a letter in either case and nine digits ending in a
 * check digit, including null, wrong lengths and non-digits, and isAllDigits on ten-digit mobile
 * numbers.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The checks a passenger's national ID and mobile number pass before they are saved. */
public class NationalIdUtilsTest {

  @Test
  public void anIdIsALetterAndNineDigitsWithItsCheckDigit() {
    // Several valid IDs have an invalid twin below that differs only in its last digit, so a wrong
    // check digit alone is enough to be rejected.
    for (String id : new String[] {"A123456789", "a123456789", "W123456789", "X123456787", "Y223456780", "Z123456780", "I123456781", "O223456784"}) {
      assertTrue(id, NationalIdUtils.isValidNationalId(id));
    }
    for (String id : new String[] {"A123456788", "X123456789", "I123456789", "1123456789", "A12345678B", "A12345678", null}) {
      assertFalse(id, NationalIdUtils.isValidNationalId(id));
    }
  }

  @Test
  public void aMobileIsTenDigits() {
    assertTrue(NationalIdUtils.isAllDigits("0912345678"));
    assertFalse(NationalIdUtils.isAllDigits("0912-45678"));
    // Nine digits are rejected, so the length is checked as well as the characters.
    assertFalse(NationalIdUtils.isAllDigits("091234567"));
  }
}
