package com.ixvevo.android.discover.foliomodel;

/**
 * @brief MatchOverlayBinding implements logic to compare one atom's attribute to a value.
 *        Depending on the match, a new value can be assigned to the target atom.
 */
public class MatchOverlayBinding implements IOverlayBinding
{
    /**
     * All fields are plain strings with no defaults; each stays null until assigned.
     */
    public String target;
    public String attributeToMatch;
    public String valueToMatch;
    public String attributeToSet;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
}
