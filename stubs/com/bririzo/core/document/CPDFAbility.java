package com.bririzo.core.document;

/**
 * Stand-in for the absent PDF core engine: the licence's feature check. The stand-in holds no
 * licence, so every feature is refused.
 */
public class CPDFAbility {

    public enum Ability {
        EDIT_TEXT,
        EDIT_IMAGE
    }

    public static boolean checkAbility(Ability ability) {
        return false;
    }
}
