package com.ixvevo.android.discover.foliomodel;

public enum SupportedOrientations
{
    NONE("never"),
    BOTH("always"),
    LANDSCAPE_ONLY("landscape"),
    PORTRAIT_ONLY("portrait");

    private SupportedOrientations(String text)
    {
        _name = text;
    }

    @Override
    public String toString() { return _name; }

    /**
     * Case-insensitive on the text names, which differ from the constant names. "never" gives NONE
     * and "always" gives BOTH, while "none" or "both" throw IllegalArgumentException.
     */
    public static SupportedOrientations fromString(String text)
    {
        if (text != null)
        {
            for (SupportedOrientations j : SupportedOrientations.values())
            {
                if (text.equalsIgnoreCase(j.toString()))
                {
                    return j;
                }
            }
        }
        throw new IllegalArgumentException("Unknown orientation");
    }

    private String _name;

    /**
     * Takes two SupportedOrientations values and returns the most specific one, which is the one that both
     * SupportedOrientationType values will be compatible with. For example, two types of PORTRAIT_ONLY would
     * produce PORTRAIT_ONLY, both types BOTH would produce BOTH and a combination of LANDSCAPE and PORTRAIT would produce
     * NONE since it specifies an orientation that is not compatible (orientations shouldn't be considered compatible simply
     * because they overlap, not directly).
     */
    public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations orientation1, SupportedOrientations orientation2)
    {
        // A null on either side counts as NONE. For example, BOTH with LANDSCAPE_ONLY gives
        // LANDSCAPE_ONLY, and PORTRAIT_ONLY with LANDSCAPE_ONLY gives NONE.
        SupportedOrientations result = NONE;

        if (orientation1 != null
                && orientation1 != SupportedOrientations.NONE
                && orientation2 != null
                && orientation2 != SupportedOrientations.NONE)
        {
            // BOTH acts as the neutral value, so swapping the arguments never changes the result.
            if (orientation1 == SupportedOrientations.BOTH)
            {
                result = orientation2;
            }
            else
            {
                if (orientation2 == SupportedOrientations.BOTH
                        || orientation1 == orientation2)
                {
                    result = orientation1;
                }
            }
        }

        return result;
    }
}
