/*
 * Tests a Flume sink by filling an in-memory channel and calling process directly. It checks that
 * each call appends one event body plus a newline to a file in the configured directory, creating
 * that directory, and returns BACKOFF once the channel is empty. It also checks that an event
 * whose write fails stays in the channel. Each test builds its sink with sink(dir) and loads
 * events with put before processing.
 */
package cn.itcast.flumesink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.flume.Context;
import org.apache.flume.Sink.Status;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.conf.Configurables;
import org.apache.flume.event.EventBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MySinkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 makes a new instance per test, so each test gets its own channel, shared by the sink
     * and both helpers.
     */
    private final MemoryChannel channel = new MemoryChannel();

    private MySink sink(File dir) {
        Configurables.configure(channel, new Context());
        MySink sink = new MySink();
        sink.setChannel(channel);
        Context context = new Context();
        context.put("filePath", dir.getPath());
        context.put("fileName", "events.txt");
        sink.configure(context);
        return sink;
    }

    private void put(String body) {
        // Each event is committed in its own transaction so the sink can take it later.
        channel.getTransaction().begin();
        channel.put(EventBuilder.withBody(body, StandardCharsets.UTF_8));
        channel.getTransaction().commit();
        channel.getTransaction().close();
    }

    @Test(timeout = 10000)
    public void appendsEachEventToTheFile() throws Exception {
        File dir = new File(tmp.getRoot(), "out");
        MySink sink = sink(dir);
        put("hello");
        put("world");
        assertEquals(Status.READY, sink.process());
        assertEquals(Status.READY, sink.process());
        assertTrue(dir.isDirectory());
        assertEquals("hello\nworld\n", FileUtils.readFileToString(new File(dir, "events.txt")));
        // Both events are consumed, so this third call finds the channel empty.
        assertEquals(Status.BACKOFF, sink.process());
    }

    @Test
    public void failedWriteLeavesTheEventInTheChannel() throws Exception {
        // An existing regular file is given as the directory path, so the sink cannot write its
        // file.
        MySink sink = sink(tmp.newFile());
        put("hello");
        assertEquals(Status.BACKOFF, sink.process());
        // Taking the event back in a fresh transaction shows the failed process call did not
        // consume it.
        channel.getTransaction().begin();
        assertEquals("hello", new String(channel.take().getBody(), StandardCharsets.UTF_8));
        channel.getTransaction().commit();
        channel.getTransaction().close();
    }
}
