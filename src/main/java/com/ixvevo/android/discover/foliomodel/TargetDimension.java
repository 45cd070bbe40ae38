package com.ixvevo.android.discover.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class TargetDimension implements Serializable
{
    private static final long serialVersionUID = 1L;
    public final int wideDimension;
    public final int narrowDimension;
    /**
     * Compiled on first use in fromString and reused after that.
     */
    static private Pattern _dimensionParsePattern = null;

    /**
     * Rejects negatives and a narrow side larger than the wide side, so every instance holds wide
     * >= narrow >= 0.
     */
    public TargetDimension(int wideDimension, int narrowDimension)
    {
        // Ensure that:
        //    wideDimension >= 0 and narrowDimension >= 0
        //       -and-
        //    wideDimension >= narrowDimension
        if( wideDimension < 0 || narrowDimension < 0 ||
            wideDimension < narrowDimension )
        {
            throw new IllegalArgumentException("Invalid target dimensions");
        }
        this.wideDimension = wideDimension;
        this.narrowDimension = narrowDimension;
    }

    @Override
    public boolean equals(Object o)
    {
        TargetDimension target;
        boolean bResult = true;

        // First, see if we even have a target object:
        if (!(o instanceof TargetDimension))
        {
            return false;
        }
        target = (TargetDimension)o;
        // If the two objects are identical, we have a match:
        if  (target == this)
        {
            return true;
        }
        // If either set fails to match then we consider this a match fail:
        if  ( (wideDimension != target.wideDimension) ||
              (narrowDimension != target.narrowDimension) )
        {
            return false;
        }
        // We only get here if all of the arguments are identical (or equivalent):
        return bResult;
    }

    @Override
    public int hashCode()
    {
        // Equal dimensions always give equal hashes, matching equals. Example: 1024x768 gives
        // 37*1024+768 = 38656.
        return 37 * wideDimension + narrowDimension;
    }

    @Override
    public String toString()
    {
        // Always wide first, e.g. "1024x768", which is the same form fromString reads back.
        return String.format("%dx%d", wideDimension, narrowDimension);
    }

    static public TargetDimension fromString(String text)
    {
        TargetDimension dimension;

        if( null == _dimensionParsePattern )
        {
            _dimensionParsePattern = Pattern.compile("x");
        }
        // Null or empty text yields 0x0 rather than an error.
        if (text == null || text.isEmpty())
        {
            dimension = new TargetDimension(0,0);
        }
        else
        {
            // Splits on lower-case 'x' only, so "1024X768" gives one part and throws. Text like
            // "1024x" also leaves one part, and non-numeric parts make parseInt throw
            // NumberFormatException.
            String[] dims = _dimensionParsePattern.split(text);

            if (dims.length == 2)
            {
                int wide = Integer.parseInt(dims[0]);
                int narrow = Integer.parseInt(dims[1]);

                // Since the string value is not guaranteed to specify the wide dimension first,
                // detect the dimension flip and correct it:
                if (wide < narrow)
                {
                    // For example, "768x1024" is stored as 1024x768, so both orders compare equal.
                    int temp = wide;
                    wide = narrow;
                    narrow = temp;
                }

                dimension = new TargetDimension(wide,narrow);
            }
            else
            {
                throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
            }
        }

        return dimension;
    }
}
