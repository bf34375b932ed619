/*
 * Converts one time string into whole seconds, held in the public seconds field, choosing the
 * layout by a case-insensitive format name. The fraction or frame part of each layout is parsed
 * only to reject non-numeric input and is never added; an unrecognised format leaves seconds at 0.
 */
package com.alnolia.tv.player.caption;

public final class TimeParser
{
    public int seconds;

    /**
     * Non-numeric fields raise an Exception with the message "parse exception"; in the first two
     * formats, a string too short for the fixed slices throws StringIndexOutOfBoundsException
     * instead.
     */
    public TimeParser(String format, String time) throws Exception
    {
        if (format.equalsIgnoreCase("hh:mm:ss,ms"))
        {
            int hours, mins, secs;

            try
            {
                // Fixed positions: "01:02:03,456" gives 1, 2 and 3, so 3723 seconds.
                hours = Integer.parseInt(time.substring(0, 2));
                mins = Integer.parseInt(time.substring(3, 5));
                secs = Integer.parseInt(time.substring(6, 8));
                Integer.parseInt(time.substring(9, 12));
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
                throw new Exception("parse exception");
            }
            seconds = hours * 60 * 60 + mins * 60 + secs;

        } else if (format.equalsIgnoreCase("h:mm:ss.ms"))
        {
            int hours, mins, secs;

            try
            {
                // Single-digit hour: "1:02:03.45" also gives 3723 seconds; hours above 9 do not
                // fit this slicing.
                hours = Integer.parseInt(time.substring(0, 1));
                mins = Integer.parseInt(time.substring(2, 4));
                secs = Integer.parseInt(time.substring(5, 7));
                Integer.parseInt(time.substring(8, 10));
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
                throw new Exception("parse exception");
            }
            seconds = hours * 60 * 60 + mins * 60 + secs;

        } else if (format.equalsIgnoreCase("h:m:s:f/fps"))
        {
            int i;
            // For "0:01:05:12/25", the rate "25" is only validated; the fields 0, 1 and 5 give 65
            // seconds, and the frame count 12 is dropped.
            String[] tmp = time.split("/");
            int hours, mins, secs;
            try
            {
                Float.parseFloat(tmp[1]);
                tmp = tmp[0].split(":");
                i = 0;
                hours = Integer.parseInt(tmp[i++]);
                mins = Integer.parseInt(tmp[i++]);
                secs = Integer.parseInt(tmp[i++]);
                Integer.parseInt(tmp[i++]);
            } catch (Exception e)
            {
                e.printStackTrace();
                throw new Exception("parse exception");
            }

            seconds = mins * 60 + secs;
            seconds += (hours * 3600);
        }
    }
}
