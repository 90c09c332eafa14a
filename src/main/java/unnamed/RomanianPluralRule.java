package unnamed;

// referenced by:
//            PluralRules
final class RomanianPluralRule extends PluralRule
{

	RomanianPluralRule(String s)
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
		if (i != 0 && (i == 1 || i % 100 <= 0 || i % 100 > 19))
		{
			return false;
		} else
		{
			return true;
		}
	}
}
