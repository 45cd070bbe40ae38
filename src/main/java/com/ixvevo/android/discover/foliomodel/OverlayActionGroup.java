package com.ixvevo.android.discover.foliomodel;

import java.util.List;

/*
 * OverlayActionGroup is a special case of BaseOverlayAction which contains a type
 * (sequence or parallel) and can contain an array of OverlayActions
 */
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
    public enum Type
    {
        SEQUENCE("sequence"),
        PARALLEL("parallel");

        private Type(String text)
        {
            _name = text;
        }

        @Override
        public String toString() { return _name; }

        /**
         * Exact, case-sensitive match, unlike OnEventOverlayBinding.Type. Null or unknown text
         * throws IllegalArgumentException.
         */
        public static Type fromString(String text)
        {
            if (text != null)
            {
                for (Type j : Type.values())
                {
                    if (text.equals(j.toString()))
                    {
                        return j;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown group type");
        }

        private String _name;
    }

    public Type type;
    public List<BaseOverlayAction> actions;

    /**
     * actions stays null until a list is assigned. It may hold nested groups as well as single
     * actions.
     */
    public OverlayActionGroup(Type t)
    {
        type = t;
    }
}
