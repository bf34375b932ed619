package com.alnolia.tv.player.caption;

import static org.junit.Assert.assertEquals;

import com.alnolia.tv.data.VideoCaption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** A downloaded caption file is read in its own encoding, whatever its first hundred bytes are. */
@RunWith(RobolectricTestRunner.class)
public class CaptionEncodingTest {

    private String parse(String name, String text, String charset) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(charset));
        CaptionManager manager = CaptionManager.getInstance(RuntimeEnvironment.getApplication());
        manager.selectedCaption = new VideoCaption();
        final CaptionManager.LoadState[] reported = new CaptionManager.LoadState[1];
        manager.loadFileToDB(file.getPath(), state -> reported[0] = state);
        assertEquals(CaptionManager.LoadState.SUCCESS, reported[0]);
        return manager.parsedCaptions.get(0).content;
    }

    @Test
    public void gbkAndUtf8FilesWithAnAsciiHeadAreBothRead() throws Exception {
        String ass = "[Script Info]\nTitle: an English head long enough to fill the first hundred bytes of the file\n\n"
                + "[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n"
                + "Dialogue: 0,0:00:01.00,0:00:02.00,Default,,0,0,0,,你好，世界\n";
        assertEquals("你好，世界", parse("gbk.ass", ass, "GBK"));
        assertEquals("你好，世界", parse("utf8.ass", ass, "UTF-8"));
        assertEquals("第一句<br>", parse("gbk.srt", "1\n00:00:01,000 --> 00:00:02,000\n第一句\n", "GBK"));
    }
}
