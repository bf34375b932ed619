package com.alnolia.tv.lixian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cyvolio.common.lixian.XLLX_INITDATA;
import com.cyvolio.common.lixian.XLLixianBtTask;
import com.cyvolio.common.lixian.XLLixianTask;
import com.cyvolio.common.lixian.XLLixianUtil;
import com.cyvolio.common.lixian.XLLixianUtilTest.Result;
import com.cyvolio.common.yunbo.XLYB_INITDATA;
import com.cyvolio.common.yunbo.XLYB_PLAYINFO;
import com.cyvolio.common.yunbo.XLYunboUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.InputStream;
import java.net.URL;

import stubs.LixianServer;
import stubs.YunboServer;

/** Cloud play: a cloud task is added to the play list, found there, and its play URLs fetched. */
@RunWith(RobolectricTestRunner.class)
public class PlayUrlFetcherTest {

    static final class Got implements PlayUrlFetcher.PlayUrlCallback {
        XLYB_PLAYINFO info;
        String title;
        String message;

        public void onPlayInfo(XLYB_PLAYINFO info, String title) {
            this.info = info;
            this.title = title;
        }

        public void onMessage(String message) {
            this.message = message;
        }
    }

    private final XLLixianUtil lixian = XLLixianUtil.getInstance();

    @Before
    public void setUp() throws Exception {
        YunboServer.start();
        LixianServer.reset();
        XLLX_INITDATA user = new XLLX_INITDATA();
        user.userId = 10001;
        lixian.init(RuntimeEnvironment.getApplication(), user);
        XLYB_INITDATA yunboUser = new XLYB_INITDATA();
        yunboUser.userId = 10001;
        yunboUser.userIsLogin = true;
        XLYunboUtil.getInstance().init(RuntimeEnvironment.getApplication(), yunboUser);
        Result r = new Result();
        lixian.obtainLixianTasks(0, true, 2, 100, null, r);
        r.await();
    }

    private static Got fetch(XLLixianTask task, String btUrl) throws InterruptedException {
        Got got = new Got();
        new PlayUrlFetcher(1).setListener(got).startTask(task, btUrl);
        for (int i = 0; i < 1000 && got.info == null && got.message == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return got;
    }

    @Test
    public void videoTaskGetsAPlayableUrlPerQuality() throws Exception {
        XLLixianTask task = lixian.getLixianTask(1001);
        Got got = fetch(task, null);
        assertEquals(null, got.message);
        assertEquals("Harbor Lights.rmvb", got.title);
        assertEquals(task.getDetailInfo().gcid, got.info.reqdata.gcid);
        assertEquals(3, got.info.videoList.length);
        try (InputStream in = new URL(got.info.videoList[0].vod_url + ".flv").openStream()) {
            byte[] head = new byte[3];
            assertEquals(3, in.read(head));
            assertEquals("FLV", new String(head, "US-ASCII"));
        }
    }

    @Test
    public void btFileIsFoundInItsTasksFileList() throws Exception {
        XLLixianBtTask bt = (XLLixianBtTask) lixian.getLixianTask(3001);
        Result files = new Result();
        bt.obtainSubTasks(2, 0, 100, 1, null, files);
        XLLixianTask second = files.await().tasks[1];
        Got got = fetch(second, bt.getDetailInfo().url);
        assertEquals(second.getDetailInfo().gcid, got.info.reqdata.gcid);
        assertEquals(1, got.info.reqdata.index);
        assertEquals(bt.getDetailInfo().url, got.info.reqdata.url);
    }

    @Test
    public void transcodingVideoSaysTheMinutesLeft() throws Exception {
        Got got = fetch(lixian.getLixianTask(1004), null);
        assertEquals(null, got.info);
        assertTrue(got.message, got.message.contains("还剩10分钟"));
    }
}
