/*
 * Ties an event type (click, double click or entering view) to an action and a target id, serving
 * both as a binding and as an action container.
 */
package com.ixvevo.android.discover.foliomodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
    public enum Type
    {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

        private Type(String text)
        {
            _name = text;
        }

        @Override
        public String toString() { return _name; }

        public static Type fromString(String text)
        {
            if (text != null)
            {
                for (Type j : Type.values())
                {
                    // Case-insensitive, so "Click" gives CLICK; null or unrecognised text throws
                    // IllegalArgumentException.
                    if (text.equalsIgnoreCase(j.toString()))
                    {
                        return j;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown event type value");
        }

        private String _name;
    }
    
    public BaseOverlayAction action;
    public String target;
    public Type  type;
    
    /**
     * Only the type is set here; action and target stay null until assigned.
     */
    public OnEventOverlayBinding(Type t)
    {
        type = t;
    }
}
