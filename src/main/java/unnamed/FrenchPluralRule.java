/*
 * Both 0 and 1 select the one form. Every other check keeps PluralRule's false default.
 */
package unnamed;

// referenced by:
//            PluralRules
final class FrenchPluralRule extends PluralRule
{

	FrenchPluralRule(String s)
	{
		super(s);
	}

	public final boolean isOneForm(int i)
	{
		if (i != 0 && i != 1)
		{
			return false;
		} else
		{
			return true;
		}
	}
}
