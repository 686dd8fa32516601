package unnamed;

import android.telephony.PhoneNumberUtils;

/**
 * The form numbers are stored and compared in: digits, with a leading "+" kept.
 */
public final class NumberNormalizer {

    private NumberNormalizer() {
    }

    public static String normalize(String number) {
        return number == null ? null : PhoneNumberUtils.normalizeNumber(number);
    }
}
