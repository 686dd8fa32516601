package unnamed;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Turns a caller's number into the argument of ContactQuery.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * The number with its country prefix (E.164), local numbers taken as of the phone's country;
     * a number that is not valid comes back as it is.
     */
    public static String parse(String number) {
        String e164 = PhoneNumberUtils.formatNumberToE164(number, Locale.getDefault().getCountry());
        return e164 == null ? number : e164;
    }

    /**
     * The digits of a formatted number without its country prefix: "+1 555-555-0100" gives
     * "5555550100".
     */
    public static String toQueryArgument(String formatted) {
        String number = formatted.trim();
        if (number.startsWith("+")) {
            int separator = number.indexOf(' ');
            if (separator > 0) {
                number = number.substring(separator + 1);
            }
        }
        return PhoneNumberUtils.normalizeNumber(number).replace("+", "");
    }
}
