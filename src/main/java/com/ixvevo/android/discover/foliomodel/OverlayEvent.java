/*
 * Describes a container event: a swipe type, the handler that reacts to it (scroll or state
 * change) and whether its direction is reversed.
 */
package com.ixvevo.android.discover.foliomodel;

public class OverlayEvent
{
    public enum Handler
    {
        SCROLL("scroll"),
        CHANGE_STATE("changeState");

        private Handler(String text)
        {
            _name = text;
        }

        @Override
        public String toString() { return _name; }

        public static Handler fromString(String text)
        {
            if (text != null)
            {
                for (Handler j : Handler.values())
                {
                    // Unlike the case-insensitive parsers elsewhere in this package, matching is
                    // case-sensitive, so only "changeState" with that exact casing maps to
                    // CHANGE_STATE; anything else, including null, throws
                    // IllegalArgumentException.
                    if (text.equals(j.toString()))
                    {
                        return j;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container event handler");
        }

        private String _name;
    }

    public enum Type
    {
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe");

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
                    // Also case-sensitive: "verticalSwipe" matches but "verticalswipe" throws
                    // IllegalArgumentException.
                    if (text.equals(j.toString()))
                    {
                        return j;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown container event type");
        }

        private String _name;
    }

    public Type type;
    public Handler handler;
    public boolean reverseDirection;

    /**
     * type and handler are left null; only the reverse flag gets a default, false.
     */
    public OverlayEvent()
    {
        reverseDirection = false;
    }
}
