package unnamed;

/**
 * Writes a phone number for display: the country code apart and the
 * national number in groups of digits.
 */
final class PhoneFormatter {

    private PhoneFormatter() {
    }

    /**
     * @param number the number with the country code, with or without '+'
     * @param homeIso the ISO code of the user's country: numbers of that
     *        country are written without the country code unless international
     * @param international if true, the country code is always written
     * @return the formatted number, or the number as given if its country is not known
     */
    public static String format(String number, String homeIso, boolean international) {
        String digits = number.startsWith("+") ? number.substring(1) : number;
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i))) {
                return number;
            }
        }
        Country country;
        try {
            country = CountryTable.lookupPrefix(digits);
        } catch (Throwable e) {
            return number;
        }
        String code = Integer.toString(country.dialCode);
        String national = digits.substring(code.length());
        if (national.length() == 0) {
            return number;
        }
        StringBuffer out = new StringBuffer(digits.length() + 6);
        if (international || homeIso == null || !homeIso.equalsIgnoreCase(country.isoCode)) {
            out.append('+').append(code).append(' ');
        }
        // groups of three digits, the last group takes up to four
        int pos = 0;
        while (national.length() - pos > 4) {
            out.append(national.substring(pos, pos + 3)).append(' ');
            pos += 3;
        }
        out.append(national.substring(pos));
        return out.toString();
    }
}
