package unnamed;

import java.io.IOException;

/**
 * Writes the national number of one country as it is typed, after the
 * country's format in the country table: a template in which each '#' takes
 * one digit (the eighth column of countries.tsv holds the national template,
 * the ninth the one written after the country code). Countries that share a calling code and have no
 * format of their own take the format of the one that has it: that is the
 * country the number is taken to belong to.
 */
final class NumberFormatter {
    private final Country country;
    // taken when made: the table drops the formats of its entries when it loads again
    private final String template;

    private NumberFormatter(Country country) {
        this.country = country;
        this.template = country.nameLocal;
    }

    /** A formatter for the country; its format is read from the table now. */
    public static NumberFormatter forCountry(Country country) throws IOException {
        CountryTable.fillFrom(country);
        return new NumberFormatter(country);
    }

    public final String getIsoCode() {
        return this.country.isoCode;
    }

    /** The country whose format is used, or null when none has one. */
    public final Country getCountry() {
        return this.country.canonical;
    }

    /**
     * The number with the separators of the format put in; the trunk prefix
     * that begins it, if any, stays in front.
     */
    public final String format(String number) {
        String template = this.template;
        if (template == null || template.length() == 0) {
            return number;
        }
        String national = this.country.stripTrunkPrefix(number);
        StringBuffer out = new StringBuffer(number.length() + template.length());
        out.append(number.substring(0, number.length() - national.length()));
        int next = 0;
        for (int i = 0; i < template.length() && next < national.length(); i++) {
            char c = template.charAt(i);
            if (c == '#') {
                out.append(national.charAt(next++));
            } else {
                out.append(c);
            }
        }
        out.append(national.substring(next));
        return out.toString();
    }
}
