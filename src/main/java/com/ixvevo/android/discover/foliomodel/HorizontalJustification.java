/*
 * Horizontal alignment values, each tied to a lowercase text form used both by toString and by
 * fromString.
 */
package com.ixvevo.android.discover.foliomodel;

public enum HorizontalJustification
{
    LEFT("left"),
    RIGHT("right"),
    CENTER("center");

    private HorizontalJustification(String text)
    {
        _name = text;
    }

    @Override
    public String toString() { return _name; }

    public static HorizontalJustification fromString(CharSequence text)
    {
        if (text != null)
        {
            for (HorizontalJustification j : HorizontalJustification.values())
            {
                // contentEquals compares case-sensitively, so "Left" throws; null or any other
                // text also ends in IllegalArgumentException.
                if (j.toString().contentEquals(text))
                {
                    return j;
                }
            }
        }
        throw new IllegalArgumentException("Unknown justification value");
    }

    private String _name;
}
