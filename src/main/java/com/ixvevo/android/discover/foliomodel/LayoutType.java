/*
 * Layout orientation values whose text forms, "vertical" and "horizontal", are returned by
 * toString and parsed back by fromString.
 */
package com.ixvevo.android.discover.foliomodel;

public enum LayoutType
{
    VERTICAL("vertical"),
    HORIZONTAL("horizontal");

    private LayoutType(String text)
    {
        _name = text;
    }

    @Override
    public String toString() { return _name; }

    public static LayoutType fromString(String text)
    {
        if (text != null)
        {
            for (LayoutType j : LayoutType.values())
            {
                // Matching ignores case, so "HORIZONTAL" maps to HORIZONTAL; null or unknown text
                // throws IllegalArgumentException.
                if (text.equalsIgnoreCase(j.toString()))
                {
                    return j;
                }
            }
        }
        throw new IllegalArgumentException("Unknown layout");
    }

    private String _name;
}
