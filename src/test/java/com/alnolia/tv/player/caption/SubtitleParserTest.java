/*
 * Checks SrtSubtitleParser and AutoSubtitleParser on small UTF-8 files written to a temporary
 * folder. Cue times come out in whole seconds, and text lines are joined with break tags. A
 * broken, missing or unrecognised file yields null rather than an empty list.
 */
package com.alnolia.tv.player.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubtitleParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 to a new file in the rule's folder, which is removed after each
     * test, and returns its path.
     */
    private String write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void srtReadsEveryCue() throws Exception {
        String path = write("a.srt", "1\r\n00:00:01,500 --> 00:00:04,000\r\n第一行\r\nsecond\r\n\r\n"
                + "2\r\n01:02:03,000 --> 01:02:05,999\r\n<i>end</i>\r\n");
        List<Caption> list = new SrtSubtitleParser().parse(path, "UTF-8");
        assertEquals(2, list.size());
        // 00:00:01,500 gives 1, so fractions are dropped rather than rounded; 01:02:03 gives 3600
        // + 120 + 3 = 3723.
        assertEquals(1, list.get(0).start);
        assertEquals(4, list.get(0).end);
        // Each text line is followed by <br>, the last one included, and markup such as <i> is
        // kept.
        assertEquals("第一行<br>second<br>", list.get(0).content);
        assertEquals(3723, list.get(1).start);
        assertEquals("<i>end</i><br>", list.get(1).content);
    }

    @Test
    public void srtWithABrokenCueFails() throws Exception {
        // The second cue's time line is malformed, so the whole parse yields null rather than the
        // first cue alone.
        assertNull(new SrtSubtitleParser().parse(write("b.srt", "1\n00:00:01,000 --> 00:00:02,000\nok\n\n2\nX1:\ntext\n"), "UTF-8"));
        assertNull(new SrtSubtitleParser().parse(tmp.getRoot() + "/missing.srt", "UTF-8"));
    }

    @Test
    public void assEventsAreReadByTheFormatColumns() throws Exception {
        String path = write("c.ass", "[Script Info]\nTitle: t\n\n[V4+ Styles]\nFormat: Name, Fontname\nStyle: Default,Arial\n\n"
                + "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Comment: 0,0:00:00.00,0:00:01.00,Default,,0,0,0,,note\n"
                + "Dialogue: 0,0:00:02.50,0:00:05.00,Default,,0,0,0,,{\\i1}你好, world\\Nbye\n"
                + "Dialogue: 0,1:00:00.00,1:00:01.00,Default,,0,0,0,,late\n");
        List<Caption> list = new AutoSubtitleParser().parse(path, "UTF-8");
        // The Comment line is skipped, and only the two Dialogue lines become cues.
        assertEquals(2, list.size());
        assertEquals(2, list.get(0).start);
        assertEquals(5, list.get(0).end);
        // The {\i1} override is removed and \N becomes <br />. The comma inside the text survives
        // because Text is the last Format column.
        assertEquals("你好, world<br />bye", list.get(0).content);
        // 1:00:00.00 gives 3600 seconds.
        assertEquals(3600, list.get(1).start);
    }

    @Test
    public void fileWithoutKnownCuesGivesNothing() throws Exception {
        assertNull(new AutoSubtitleParser().parse(write("e.ass", "just text\n"), "UTF-8"));
    }
}
