package unnamed;

// referenced by:
//            PluralRules
final class NonPluralRule extends PluralRule
{

	/**
	 * No method is overridden, so every count matches none of the special forms.
	 */
	NonPluralRule(String s)
	{
		super(s);
	}
}
