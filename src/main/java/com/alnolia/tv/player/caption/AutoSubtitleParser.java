/*
 * Detects which of two text subtitle layouts a file uses and turns it into a list of Caption
 * objects, with start and end times in whole seconds and HTML-style line breaks. parse scans the
 * file line by line until a line matches either an ASS-style "Dialogue:" event or a "h:mm:ss.xx
 * --> h:mm:ss.xx" time line. It then closes its own streams and rereads the file from the start
 * with parseAssEvents or parseTimedLines. parseAssEvents walks the bracketed sections, reads the
 * [Events] Format line to learn which column holds each field, and hands every Dialogue line to
 * buildEntry. readTrimmedLine feeds it lines and returns null at end of file, and all times go
 * through TimeParser in its "h:mm:ss.ms" format.
 */
package com.alnolia.tv.player.caption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AutoSubtitleParser implements CaptionParser
{
    @Override
    public final List<Caption> parse(String filepath, String encoding)
    {
        // Stays null unless a detection pattern matches, so a file that fails to open or has
        // neither layout yields null.
        List<Caption> results = null;
        Pattern pattern = null;
        Matcher matcher = null;
        try
        {
            File file = new File(filepath);
            InputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, encoding);
            BufferedReader reader = new BufferedReader(isr);


            // Matches an event line such as "Dialogue: 0,0:00:01.00,0:00:03.50", with the
            // start,end pair in group 1; only whether a match exists is used here, not the group.
            pattern = Pattern
                    .compile("Dialogue:[\\s]*[\\d]+,(\\d:\\d{2}:\\d{2}.\\d{2},\\d:\\d{2}:\\d{2}.\\d{2})");

            // Matches a time line such as "0:00:01.00 --> 0:00:03.50"; the single-digit hour and
            // two-digit fraction give the ten-character width that parseTimedLines slices out.
            Pattern patternSSA = Pattern
                    .compile("\\d:\\d{2}:\\d{2}.\\d{2}[\\s]*-->[\\s]*\\d:\\d{2}:\\d{2}.\\d{2}");
            Matcher matcherSSA = null;

            String str = reader.readLine();

            while (str != null)
            {
                // Blank lines are skipped, so they never decide the layout.
                if (str.trim().length() > 0)
                {
                    matcher = pattern.matcher(str);
                    if (matcher.find())
                    {
                        // The detection streams are closed before the chosen parser opens the file
                        // again from its first line.
                        reader.close();
                        fis.close();
                        isr.close();
                        results = parseAssEvents(filepath, encoding);
                    }

                    // The same line is also tested against the time-line pattern; if both match,
                    // the parseTimedLines result replaces the parseAssEvents one.
                    matcherSSA = patternSSA.matcher(str);

                    if (matcherSSA.find())
                    {
                        reader.close();
                        fis.close();
                        isr.close();
                        results = parseTimedLines(filepath, encoding);
                    }
                }

                // Once a parser has run, the reader is closed, so this call throws an IOException;
                // the catch below prints it and the method falls through to return results, which
                // is how the loop ends after detection.
                str = reader.readLine();
            }

        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Parses a subtitle file whose cues carry "h:mm:ss.ms --> h:mm:ss.ms" time lines.
     * 
     * @param filepath
     *            the path of the file
     * @param encoding
     *            the charset of the file
     * @return the captions read from the file, or null if reading failed
     */
    private static List<Caption> parseTimedLines(String filepath, String encoding)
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

            // An empty file makes readLine return null, so trim throws; the catch-all below turns
            // that into a null result.
            String str = reader.readLine().trim();

            // Tokenize until EOF
            while (str != null)
            {
                // A non-blank line opens a cue, and its own text (the cue number line) is not
                // stored; blank lines between cues are passed over.
                if (str.trim().length() > 0)
                {
                    // Store tokens into the Caption object
                    Caption tokens = new Caption();
                    tokens.filename = filepath;
                    str = reader.readLine().trim();
                    // The time line's first and last ten characters are the two times: "0:00:01.00
                    // --> 0:00:03.50" gives "0:00:01.00" and "0:00:03.50", so start 1 and end 3
                    // seconds. A shorter line throws, and the whole method returns null.
                    String timeone = str.substring(0, 10);
                    String timetwo = str.substring(str.length() - 10, str.length());
                    TimeParser start = new TimeParser("h:mm:ss.ms", timeone);
                    tokens.start = start.seconds;
                    TimeParser end = new TimeParser("h:mm:ss.ms", timetwo);
                    tokens.end = end.seconds;
                    String content = "";

                    // If the file ends straight after the time line, readLine returns null and
                    // trim throws, which also ends in a null result.
                    str = reader.readLine().trim();
                    while (str.length() > 0)
                    {
                        if (str != null)
                        {
                            // Each text line is followed by "<br>", so "Hi" then "there" becomes
                            // "Hi<br>there<br>".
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
                        // The literal two-character sequence backslash-N, used for forced breaks,
                        // becomes "<br />".
                        content = content.replace("\\N", "<br />");
                        tokens.content = content;
                    }
                    results.add(tokens);
                }
                // Sets str equal to the next string in the subtitle file
                str = reader.readLine();
                if (str != null)
                {
                    str = str.trim();
                }
            }
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e)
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
                if (reader != null)
                {
                    reader.close();
                }
                if (fis != null)
                {
                    fis.close();
                }
                if (isr != null)
                {
                    isr.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        return results;
    }

    /**
     * Parses the dialogue events of an ASS/SSA subtitle file.
     * 
     * @param filepath
     *            the path of the file
     * @param encoding
     *            the charset of the file
     * @return the captions read from the file
     */
    private static List<Caption> parseAssEvents(String filepath, String encoding)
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
            Caption tokens = new Caption();
            isr = new InputStreamReader(fis, encoding);
            reader = new BufferedReader(isr);
            // readTrimmedLine returns null at end of file, and the section loops call startsWith
            // on str without a check. Ending the file inside any section therefore throws a
            // NullPointerException, which the catch below turns into the captions built so far.
            String str = readTrimmedLine(reader);
            while (str != null)
            {
                if (str.startsWith("["))
                {
                    // skip Script Info
                    if (str.equalsIgnoreCase("[Script info]"))
                    {
                        str = readTrimmedLine(reader);
                        // Stops on the next header without consuming it, so the outer loop
                        // dispatches that header on its next pass.
                        while (!str.startsWith("["))
                        {
                            str = readTrimmedLine(reader);
                        }
                    }
                    else if (str.equalsIgnoreCase("[v4 Styles]")
                            || str.equalsIgnoreCase("[v4 Styles+]")
                            || str.equalsIgnoreCase("[v4+ Styles]"))
                    {
                        // skip style format line
                        str = readTrimmedLine(reader);
                        if (!str.startsWith("Format:"))
                        {
                            while (!str.startsWith("Format:"))
                            {
                                str = readTrimmedLine(reader);
                            }
                        }
                        // split(":")[1] keeps only the text after the first colon of the style
                        // Format line; these column names are not used further.
                        String[] formatTitles = str.split(":")[1].trim().split(",");
                        // skip style lines while reach "[Events]" line
                        str = readTrimmedLine(reader);
                        while (!str.startsWith("["))
                        {
                            if (str.startsWith("Style:"))
                            {

                            }

                            str = readTrimmedLine(reader);
                        }
                    }
                    else if (str.trim().equalsIgnoreCase("[Events]"))
                    {
                        // reach the events line. save the format line to
                        // formatTitles
                        String[] formatTitles;
                        str = readTrimmedLine(reader);
                        if (!str.startsWith("Format:"))
                        {
                            while (!str.startsWith("Format:"))
                            {
                                str = readTrimmedLine(reader);
                            }
                        }
                        // For "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV,
                        // Effect, Text" this yields ten names, whose positions tell buildEntry
                        // which fields hold Start and End.
                        String title = str.split(":")[1].trim();
                        formatTitles = title.split(",");

                        // parse the caption lines and build new Caption;
                        // the end of the file surfaces as a NullPointerException
                        while (true)
                        {
                            str = readTrimmedLine(reader);
                            // The header line stays in str after the break, so the outer while
                            // handles that section without reading another line.
                            if (str.startsWith("["))
                            {
                                // next section reached
                                break;
                            }
                            if (str.startsWith("Dialogue:"))
                            {
                                // A limit of 2 splits only at the first colon, keeping the colons
                                // inside the times.
                                String line = str.split(":", 2)[1].trim();

                                // A limit of 10 leaves every comma after the ninth inside the last
                                // field, so dialogue text containing commas stays whole; this
                                // relies on Text being the tenth column.
                                tokens = buildEntry(line.split(",", 10),
                                        formatTitles);

                                tokens.filename = filepath;
                                results.add(tokens);
                            }
                        }
                    }
                    else if (str.trim().equalsIgnoreCase("[Fonts]")
                            || str.trim().equalsIgnoreCase("[Graphics]"))
                    {
                        // Only the header is consumed; the data lines after it do not start with
                        // "[" and fall to the final else branch, which skips them one at a time.
                        str = readTrimmedLine(reader);
                    }
                    else
                    {
                        str = readTrimmedLine(reader);
                    }
                }
                else
                {
                    str = readTrimmedLine(reader);
                }

            }
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return results;
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return results;
        } catch (NullPointerException e)
        {
            e.printStackTrace();
            return results;
        } finally
        {
            // Close file and stream
            try
            {
                if (reader != null)
                {
                    reader.close();
                }
                if (isr != null)
                {
                    isr.close();
                }
                if (fis != null)
                {
                    fis.close();
                }

            } catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        return results;
    }

    /**
     * Returns the next line trimmed, or null both at end of file and when reading fails (after
     * printing the IOException), so callers cannot tell the two cases apart.
     */
    private static String readTrimmedLine(BufferedReader r)
    {
        String line = null;
        try
        {
            line = r.readLine();
            if (line != null)
            {
                line = line.trim();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * data must hold at least ten fields, because data[9] is read outside any try; fewer makes
     * this throw ArrayIndexOutOfBoundsException to the caller.
     */
    private static Caption buildEntry(String[] data, String[] formatTitles)
    {
        Caption tokens = new Caption();
        // The lazy pattern removes each brace block on its own, so "{\b1}Hi{\b0}" becomes "Hi"
        // rather than losing everything between the first and last brace.
        String text = data[9].replaceAll("\\{.*?\\}", "");
        text = text.replace("\n", "<br />");
        text = text.replace("\\N", "<br />");
        tokens.content = text;
        int i = 0;
        // Columns are matched by name from the Format line, so their order can vary; only Start
        // and End are read. A column whose time fails to parse, or lies beyond data, is skipped,
        // and that bound is left unset by this method.
        for (i = 0; i < formatTitles.length; ++i)
        {
            try
            {
                if (formatTitles[i].trim().equalsIgnoreCase("Style"))
                {
                    // the style column is ignored
                } else if (formatTitles[i].trim().equalsIgnoreCase("Start"))
                {
                    // For "0:01:05.20" this gives 65 seconds; the fraction is dropped.
                    TimeParser start = new TimeParser("h:mm:ss.ms", data[i].trim());
                    tokens.start = start.seconds;
                } else if (formatTitles[i].trim().equalsIgnoreCase("End"))
                {
                    TimeParser end = new TimeParser("h:mm:ss.ms", data[i].trim());
                    tokens.end = end.seconds;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return tokens;
    }
}
