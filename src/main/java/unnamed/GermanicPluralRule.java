/*
 * Only exactly 1 is the one form. 0 and every other count fall through to PluralRule's false
 * defaults.
 */
package unnamed;

// referenced by:
//            PluralRules
final class GermanicPluralRule extends PluralRule
{

	GermanicPluralRule(String s)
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
}
