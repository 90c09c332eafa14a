package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PluralRulesTest {

    private static PluralRule ruleFor(String lang) {
        for (int i = 0; i < PluralRules.rules.length; i++) {
            if (PluralRules.rules[i].matchesLanguage(lang)) return PluralRules.rules[i];
        }
        return null;
    }

    @Test
    public void languageTagsMatchWithOrWithoutRegion() {
        assertTrue(ruleFor("ru") instanceof RussianPluralRule);
        assertTrue(ruleFor("uk-UA") instanceof RussianPluralRule);
        assertTrue(ruleFor("pl_PL") instanceof PolishPluralRule);
        assertTrue(ruleFor("en-GB") instanceof GermanicPluralRule);
        assertNull(ruleFor("xx"));
    }

    @Test
    public void russianFormsFollowTheLastDigits() {
        PluralRule ru = ruleFor("ru");
        assertTrue(ru.isOneForm(1));
        assertTrue(ru.isOneForm(21));
        assertFalse(ru.isOneForm(11));
        assertTrue(ru.isFewForm(3));
        assertFalse(ru.isFewForm(13));
        assertTrue(ru.isManyForm(5));
        assertTrue(ru.isManyForm(11));
        assertFalse(ru.isManyForm(22));
    }

    @Test
    public void languagesWithoutPluralsHaveNoOneForm() {
        PluralRule en = ruleFor("en");
        assertTrue(en.isOneForm(1));
        assertFalse(en.isOneForm(2));
        assertFalse(ruleFor("vi").isOneForm(1));
    }
}
