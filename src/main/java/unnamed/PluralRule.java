/*
 * Base plural rule: it keeps a bracketed list of language tags, answers whether a locale matches
 * one of them, and answers false for every plural form, so each subclass overrides only the forms
 * its languages use.
 */
package unnamed;

// referenced by:
//            PersianPluralRule, FrenchPluralRule, GermanicPluralRule, SimplePluralRule, RussianPluralRule, 
//            RomanianPluralRule, ArabicPluralRule, NonPluralRule, HebrewPluralRule, CzechPluralRule, 
//            PolishPluralRule
public class PluralRule
{

	public PluralRule(String s)
	{
		langTags = s;
	}

	/**
	 * First tries the full tag in brackets, then only the part before the first '-' or '_'; for
	 * example, "pt_BR" tries "[pt_BR]" and then "[pt]". Without a separator both lookups are the
	 * same.
	 */
	public final boolean matchesLanguage(String s)
	{
		if (langTags.indexOf((new StringBuffer()).append("[").append(s).append(']').toString()) != -1)
		{
			return true;
		}
		int i = s.indexOf('-');
		int j = s.indexOf('_');
		int k = s.length();
		String s1 = s.substring(0, Math.min(i < 0 ? k : i, j < 0 ? k : j));
		if (langTags.indexOf((new StringBuffer()).append("[").append(s1).append(']').toString()) != -1)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public boolean isZeroForm(int i)
	{
		return false;
	}

	public boolean isOneForm(int i)
	{
		return false;
	}

	public boolean isTwoForm(int i)
	{
		return false;
	}

	public boolean isFewForm(int i)
	{
		return false;
	}

	public boolean isManyForm(int i)
	{
		return false;
	}

	/**
	 * A string such as "[de][en]". The brackets keep a short code from matching inside a longer
	 * one.
	 */
	private String langTags;
}
