package unnamed;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Phone numbers for display and for URIs.
 */
public final class PhoneFormatter {

    private PhoneFormatter() {
    }

    /**
     * The number as the phone's country writes it; a number with "+" keeps its country prefix,
     * set apart by a space. A number that can't be formatted comes back as it is.
     */
    public static String format(String number) {
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted == null ? number : formatted;
    }

    /**
     * The number encoded for a tel: URI ("+" becomes "%2B").
     */
    public static String encode(String number) {
        return Uri.encode(number);
    }
}
