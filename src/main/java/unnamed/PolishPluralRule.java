/*
 * Polish-style rule: one for exactly 1, few for endings 2–4 except 12–14, and many for the other
 * endings.
 */
package unnamed;

// referenced by:
//            PluralRules
final class PolishPluralRule extends PluralRule
{

	PolishPluralRule(String s)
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
		if (i % 10 >= 2 && i % 10 <= 4 && (i % 100 < 12 || i % 100 > 14))
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Because && binds tighter than ||, this reads as (i != 1 and last digit 0 or 1), or last
	 * digit 5–9, or last two digits 12–14. So 21 is many and 22 is few.
	 */
	public final boolean isManyForm(int i)
	{
		if (i != 1 && i % 10 >= 0 && i % 10 <= 1 || i % 10 >= 5 && i % 10 <= 9 || i % 100 >= 12 && i % 100 <= 14)
		{
			return true;
		} else
		{
			return false;
		}
	}
}
