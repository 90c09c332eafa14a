/*
 * Static table of eleven PluralRule instances, each built with the bracketed tags it covers. No
 * tag appears in two entries, so matchesLanguage picks at most one rule per language.
 */
package unnamed;

public final class PluralRules
{

	public PluralRules()
	{
	}

	public static final PluralRule rules[] = {
		new NonPluralRule("[id][th][vi]"), new PersianPluralRule("[fa]"), new FrenchPluralRule("[fr]"), new GermanicPluralRule("[de][en][it][nl]"), new SimplePluralRule("[bg][es][hu][tr]"), new RomanianPluralRule("[ro]"), new HebrewPluralRule("[he]"), new CzechPluralRule("[cs]"), new PolishPluralRule("[pl]"), new RussianPluralRule("[ru][uk]"), new ArabicPluralRule("[ar]")
	};

}
