/*
 * Arabic-style plural rule that overrides all five form checks of PluralRule: exact matches for 0,
 * 1 and 2, and two ranges on the last two digits.
 */
package unnamed;

// referenced by:
//            PluralRules
final class ArabicPluralRule extends PluralRule
{

	ArabicPluralRule(String s)
	{
		super(s);
	}

	public final boolean isZeroForm(int i)
	{
		if (i == 0)
		{
			return true;
		} else
		{
			return false;
		}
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
	 * Only the last two digits count, so 103 and 110 are few, while 102 is not (102 % 100 is 2).
	 * Negative counts give a negative remainder and fail.
	 */
	public final boolean isFewForm(int i)
	{
		if (i % 100 >= 3 && i % 100 <= 10)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public final boolean isManyForm(int i)
	{
		if (i % 100 >= 11 && i % 100 <= 99)
		{
			return true;
		} else
		{
			return false;
		}
	}
}
