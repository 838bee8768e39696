/*
 * A Flume sink that appends each event body, as one line of text, to a single file in a configured
 * directory. configure reads filePath and fileName from the context and creates the directory.
 * process then runs once per call, taking at most one event from the channel inside a transaction.
 * The transaction commits only after the write succeeds, so a failed write rolls back and leaves
 * the event in the channel.
 */
package cn.itcast.flumesink;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.flume.Channel;
import org.apache.flume.ChannelException;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDeliveryException;
import org.apache.flume.Sink;
import org.apache.flume.Transaction;
import org.apache.flume.conf.Configurable;
import org.apache.flume.conf.ConfigurationException;
import org.apache.flume.sink.AbstractSink;

public class MySink extends AbstractSink implements Configurable {

    private Context context;
    private String filePath = "";
    private String fileName = "";

    private File fileDir;

    //    进行初始化操作,该方法只会执行一次
//    获取配置文件的前缀的属性的值，
    @Override
    public void configure(Context context) {
        try {
            this.context = context;
//        根据参数的key，读取它的值
            filePath = context.getString("filePath");
            fileName = context.getString("fileName");
            if (null == fileName) {
                throw new ConfigurationException("fileName is missing");
            }

//            判断文件的夹是否存在，如果不存在，则创建
            fileDir = new File(filePath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing fileName, is rethrown as a ConfigurationException
            // so Flume rejects this sink's configuration.
            throw new ConfigurationException(e);
        }
    }

    public Status process() throws EventDeliveryException {
        Event event = null;
        Channel channel = getChannel();
        Transaction transaction = channel.getTransaction();
        transaction.begin();//开启事务


        try {
            event = channel.take();
        } catch (ChannelException e) {
            // The finally block below does not cover this try, so the transaction is rolled back
            // and closed here before the exception is rethrown.
            transaction.rollback();
            transaction.close();
            throw e;
        }
        // An empty channel ends the transaction and asks the runner to back off and call again.
        if (null == event) {
            transaction.commit();
            transaction.close();
            return Status.BACKOFF;
        }

        byte[] body = event.getBody();

        // The bytes are decoded with the platform default charset.
        String line = new String(body);
        line = line + "\n";

        try {
            // Appends the event as one line to the one configured file.
            FileUtils.write(new File(filePath + File.separator + fileName), line, true);
            transaction.commit();
        } catch (IOException e) {
            transaction.rollback();

            e.printStackTrace();
            // After rollback, BACKOFF lets the runner retry the same event on a later call.
            return Status.BACKOFF;
        } finally {
            transaction.close();
        }

        return Status.READY;
    }

}
