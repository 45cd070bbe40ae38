/*
 * Image scaling modes, each with a lowercase text form returned by toString and parsed by
 * fromString.
 */
package com.ixvevo.android.discover.foliomodel;

public enum ScalingBehavior
{
    ISOMORPHIC("isomorphic"),
    ANISOMORPHIC("anisomorphic"),
    NONE("none");

    private ScalingBehavior(String text)
    {
        _name = text;
    }

    @Override
    public String toString() { return _name; }

    public static ScalingBehavior fromString(CharSequence text)
    {
        if (text != null)
        {
            for (ScalingBehavior j : ScalingBehavior.values())
            {
                // contentEquals is case-sensitive, so "None" throws; null or unknown text also
                // throws IllegalArgumentException.
                if (j.toString().contentEquals(text))
                {
                    return j;
                }
            }
        }
        throw new IllegalArgumentException("Unknown scaling behavior");
    }

    private String _name;
}
