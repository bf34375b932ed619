package com.cyvolio.common.lixian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cyvolio.common.lixian.base.XLLixianRequestHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import stubs.HttpStub;
import stubs.LixianServer;

/** The cloud task client against the cloud stand-in, and its wire rules against crafted replies. */
@RunWith(RobolectricTestRunner.class)
public class XLLixianUtilTest {

    /** What a listener got. */
    public static final class Result extends XLLixianListener {
        int err = 99;
        int id;
        public XLLixianTask[] tasks;
        XLLixianTask parent;
        XLLX_TASKRESPSTATUS[] statuses;
        int total;
        boolean done;

        @Override
        public boolean OnObtainLixianTasks(int err, String msg, int id, XLLixianTask[] tasks, int total, Object ud) {
            return set(err, id, tasks, total);
        }

        @Override
        public boolean OnObtainBtSubTasks(int err, String msg, int id, XLLixianTask parent, XLLixianTask[] children, int offset,
                int total, Object ud) {
            this.parent = parent;
            return set(err, id, children, total);
        }

        @Override
        public boolean OnDeleteTasksToTrash(int err, String msg, int id, XLLX_TASKRESPSTATUS[] statuses, Object ud) {
            this.statuses = statuses;
            return set(err, id, null, 0);
        }

        private boolean set(int err, int id, XLLixianTask[] tasks, int total) {
            this.err = err;
            this.id = id;
            this.tasks = tasks;
            this.total = total;
            done = true;
            return false;
        }

        public Result await() throws InterruptedException {
            for (int i = 0; i < 1000 && !done; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no callback", done);
            return this;
        }
    }

    private final XLLixianUtil util = XLLixianUtil.getInstance();
    private final String cloudUrl = XLLixianRequestHandler.serverUrl;

    @Before
    public void setUp() {
        LixianServer.start();
        LixianServer.reset();
        XLLX_INITDATA user = new XLLX_INITDATA();
        user.userId = 10001;
        user.userJumpKey = "jk";
        util.init(RuntimeEnvironment.getApplication(), user);
    }

    @After
    public void tearDown() {
        XLLixianRequestHandler.serverUrl = cloudUrl;
    }

    private Result list(long begin, int max) throws InterruptedException {
        Result r = new Result();
        int id = util.obtainLixianTasks(begin, true, 2, max, null, r);
        assertEquals(id, r.await().id);
        return r;
    }

    @Test
    public void listsFinishedTasksWithTheirDetailsNewestFirst() throws Exception {
        Result r = list(0, 100);
        assertEquals(0, r.err);
        assertEquals(56, r.total);
        assertEquals(56, r.tasks.length);
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < r.tasks.length; i++) {
            ids.add(r.tasks[i].getTaskId());
            assertTrue(i == 0 || r.tasks[i - 1].getDetailInfo().commit_time >= r.tasks[i].getDetailInfo().commit_time);
        }
        assertFalse("still downloading", ids.contains(1103L));
        XLLixianTask video = util.getLixianTask(1001);
        assertSame(r.tasks[0], video);
        assertEquals("Harbor Lights.rmvb", video.getDetailInfo().taskname);
        assertEquals(100, video.getDetailInfo().filetype.getClassType());
        assertEquals("rmvb", video.getDetailInfo().filetype.getSuffix());
        assertEquals(0, util.getLixianTask(1101).getDetailInfo().filetype.getClassType());
        XLLixianTask bt = util.getLixianTask(3001);
        assertTrue(bt.isBtTask());
        assertEquals("Garden Story Season 1", bt.getDetailInfo().taskname);
    }

    @Test
    public void nextPageStartsAfterTheLastTaskId() throws Exception {
        XLLixianTask[] first = list(0, 5).tasks;
        XLLixianTask[] next = list(first[4].getTaskId(), 5).tasks;
        assertEquals(5, next.length);
        assertTrue(next[0].getDetailInfo().commit_time < first[4].getDetailInfo().commit_time);
    }

    @Test
    public void btTaskListsItsFilesAsNormalTasks() throws Exception {
        XLLixianTask bt = XLLixianTaskManager.createTask(3001, XLLixianTaskManager.RES_TYPE_BT);
        Result r = new Result();
        int id = ((XLLixianBtTask) bt).obtainSubTasks(2, 1, 100, 1, null, r);
        assertEquals(id, r.await().id);
        assertSame(bt, r.parent);
        assertEquals(4, r.total);
        assertEquals(3, r.tasks.length);
        assertTrue(r.tasks[0].isNormalTask());
        assertEquals("Garden Story E02.mkv", r.tasks[0].getDetailInfo().taskname);
        assertEquals(100, r.tasks[0].getDetailInfo().filetype.getClassType());
    }

    @Test
    public void deleteMovesTasksToTheTrash() throws Exception {
        list(0, 100);
        Result r = new Result();
        util.deleteTasksToTrash(new long[] { 1001, 999 }, null, r);
        r.await();
        assertEquals(0, r.err);
        assertEquals(0, r.statuses[0].status);
        assertEquals(1, r.statuses[1].status);
        assertNull(util.getLixianTask(1001));
        Result after = list(0, 100);
        assertEquals(55, after.total);
        assertEquals(1101, after.tasks[0].getTaskId());
    }

    // --- wire rules, against a server that records the request and sends a crafted reply

    private final List<byte[]> requests = new ArrayList<>();

    private void serve(Function<byte[], byte[]> reply) {
        HttpStub.route("localhost", 18088, exchange -> {
            byte[] body = HttpStub.body(exchange);
            requests.add(body);
            byte[] answer = reply.apply(body);
            HttpStub.send(exchange, answer == null ? 500 : 200, "application/octet-stream", answer == null ? new byte[0] : answer);
        });
        XLLixianRequestHandler.serverUrl = "http://localhost:18088/";
    }

    private static ByteBuffer buf(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] pack(int cmd, ByteBuffer body) {
        byte[] b = Arrays.copyOf(body.array(), body.position());
        return buf(6 + b.length).putShort((short) cmd).putInt(b.length).put(b).array();
    }

    /** A delete reply: one status entry for task 5, then error code 0 and an empty message. */
    private static byte[] deleteReply(int cmd) {
        ByteBuffer entry = buf(16).putInt(0).putInt(0).putLong(5);
        return pack(cmd, buf(64).putInt(1).putInt(16).put(entry.array()).putInt(0).putInt(0));
    }

    @Test
    public void deleteWritesItsRequestAndReadsTheReplyOfIdPlus128() throws Exception {
        serve(request -> deleteReply(10 + 128));
        Result r = new Result();
        util.deleteTasksToTrash(new long[] { 5, 6 }, null, r);
        r.await();
        byte[] expected = pack(10, buf(64).putInt(2).put("jk".getBytes()).putLong(10001).put((byte) 0).put((byte) 2)
                .putInt(2).putLong(5).putLong(6));
        assertArrayEquals(expected, requests.get(0));
        assertEquals(0, r.err);
        assertEquals(5, r.statuses[0].taskid);
    }

    @Test
    public void taskIdPageRequestIsWrittenFieldByField() throws Exception {
        serve(request -> pack(15 + 128, buf(32).putInt(3).putInt(4).put("busy".getBytes())));
        Result r = new Result();
        util.obtainLixianTasks(7, false, 2, 30, null, r);
        r.await();
        byte[] expected = pack(15, buf(64).putInt(2).put("jk".getBytes()).putLong(10001).put((byte) 0).putLong(0).putLong(7)
                .putInt(30).putInt(1).putInt(0).putInt(2));
        assertArrayEquals(expected, requests.get(0));
        assertEquals(3, r.err);
        assertNull(r.tasks);
    }
}
