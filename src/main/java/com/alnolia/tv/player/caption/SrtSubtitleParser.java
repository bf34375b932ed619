/*
 * Reads a subtitle file with comma-millisecond time lines into a list of Caption objects, one per
 * cue, with start and end in whole seconds from TimeParser's "hh:mm:ss,ms" format. Each cue is
 * read as a number line, a time line, and text lines up to a blank line, and the line after that
 * is taken as the next cue's number. Any failure, including a missing file or a malformed time,
 * makes parse return null rather than a partial list.
 */
package com.alnolia.tv.player.caption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class SrtSubtitleParser implements CaptionParser
{
    @Override
    public final List<Caption> parse(String filepath, String encoding)
    {
        List<Caption> results = new ArrayList<Caption>();
        InputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        File file = null;
        try
        {
            file = new File(filepath);
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, encoding);
            reader = new BufferedReader(isr);

            String str;

            // An empty file makes readLine return null, so trim throws and the result is null.
            str = reader.readLine().trim(); // Read first string of subtitle file.
            // parsing stops at the first empty line between cues
            while (str != null && str.length() > 0)
            {
                // Store tokens into the Caption object
                Caption tokens = new Caption();
                tokens.filename = filepath;
                str = reader.readLine().trim();
                // Twelve-character slices: "00:00:01,000 --> 00:00:04,500" gives "00:00:01,000"
                // and "00:00:04,500", so start 1 and end 4 seconds.
                String timeone = str.substring(0, 12);
                String timetwo = str.substring(str.length() - 12, str.length());
                TimeParser start = new TimeParser("hh:mm:ss,ms", timeone);
                tokens.start = start.seconds;
                TimeParser end = new TimeParser("hh:mm:ss,ms", timetwo);
                tokens.end = end.seconds;
                String content = "";
                str = reader.readLine().trim();
                while (str.length() > 0)
                {
                    if (str != null)
                    {
                        // Each line keeps its inline markup and gets "<br>" appended, so "Hi" and
                        // "there" give "Hi<br>there<br>".
                        content = content + str + "<br>";
                    }
                    str = reader.readLine();
                    if (str == null)
                    {
                        break;
                    } else
                    {
                        str = str.trim();
                    }
                }
                if (content != null)
                {
                    tokens.content = content;
                }

                // The content loop has already consumed the blank separator, so the next read
                // returns the following cue's number line, or null at end of file, which ends the
                // loop.
                results.add(tokens);
                // Sets str equal to the next string in the subtitle file
                str = reader.readLine();
            }
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            // Close file and stream
            try
            {
                if (fis != null)
                {
                    fis.close();
                }
                if (isr != null)
                {
                    isr.close();
                }
                if (reader != null)
                {
                    reader.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return results;
    }

}
