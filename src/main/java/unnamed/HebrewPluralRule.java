/*
 * Hebrew-style rule with a one form for exactly 1, a two form for exactly 2, and a many form for
 * multiples of ten above 10.
 */
package unnamed;

// referenced by:
//            PluralRules
final class HebrewPluralRule extends PluralRule
{

	HebrewPluralRule(String s)
	{
		super(s);
	}

	public final boolean isOneForm(int i)
	{
		if (i == 1)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public final boolean isTwoForm(int i)
	{
		if (i == 2)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * For example, 20 and 30 are many, while 10 and 25 are not.
	 */
	public final boolean isManyForm(int i)
	{
		if (i >= 0 && i <= 10 || i % 10 != 0)
		{
			return false;
		} else
		{
			return true;
		}
	}
}
