/*
 * Czech-style rule: one for exactly 1, few for 2 through 4, and many always false. Other counts,
 * including 0, fall back to the base false.
 */
package unnamed;

// referenced by:
//            PluralRules
final class CzechPluralRule extends PluralRule
{

	CzechPluralRule(String s)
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

	public final boolean isFewForm(int i)
	{
		if (i >= 2 && i <= 4)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public final boolean isManyForm(int i)
	{
		return false;
	}
}
