/*
 * Keeps a cumulative text log in RMS across runs: each writeLog call reloads the whole log from
 * the single stored record, appends one timestamped entry, then replaces the store with a
 * one-record copy. Failures in either phase are swallowed, which leaves the new entry only in the
 * static buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

// ============================================================
// DebugLog：日志记录工具类
//
// 功能：用RMS持久化存储累积式日志文本。
//   每次调用writeLog时：
//   1. 生成当前时间戳（分:秒:毫秒）；
//   2. 打开record store("db")，从第1条record读取历史日志到
//      logBuffer（没有记录时写入"NO RECORD STORE | "）；
//   3. 追加"时间戳 + 消息 + | "；
//   4. 删除并重建record store，将整个缓冲区写入一条新记录。
//
// 记录格式（DataOutputStream.writeUTF）：
//   第1条record → 所有日志条目的累积拼接字符串，
//   每条格式 = 时间戳 + 消息 + " | "
//
// 所有错误都被静默忽略，日志失败不会影响调用方。
// ============================================================
public final class DebugLog {

    // 累积日志缓冲区——跨所有writeLog调用保持其值
    private static StringBuffer logBuffer = new StringBuffer();

    public static void writeLog(String message) {
        // 第1步：获取当前时间戳
        Calendar cal = Calendar.getInstance();
        // Fields are not zero-padded and no hour is kept: minute 5, second 7 and millisecond 42
        // give "5:7:42 ".
        String timestamp = cal.get(Calendar.MINUTE) + ":"
                + cal.get(Calendar.SECOND) + ":"
                + cal.get(Calendar.MILLISECOND) + " ";

        RecordStore store = null;

        // 第2步：尝试读取现有日志
        try {
            try {
                store = RecordStore.openRecordStore("db", true);
                if (store.getNumRecords() > 0) {
                    // 已有日志——读到logBuffer中
                    byte[] data = store.getRecord(1);
                    DataInputStream dis = new DataInputStream(
                            new ByteArrayInputStream(data));
                    logBuffer.setLength(0);
                    logBuffer.append(dis.readUTF());
                    System.out.println(logBuffer.toString());
                    dis.close();
                } else {
                    // 没有记录
                    logBuffer.setLength(0);
                    logBuffer.append("NO RECORD STORE | ");
                }
            } catch (Exception e) {
            } finally {
                // Closing here matters because deleteRecordStore in step 4 throws while the store
                // is still open.
                if (store != null) store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // 第3步：将新消息追加到日志缓冲区
        String fullMsg = timestamp + message;
        logBuffer.append(fullMsg + " | ");

        RecordStore saveStore = null;

        // 第4步：将完整日志写回RMS
        // 每次写都先删除再重建整个record store
        try {
            try {
                // The store exists at this point because step 2 opened it with create set to true.
                RecordStore.deleteRecordStore("db");
                saveStore = RecordStore.openRecordStore("db", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // writeUTF throws once the encoded text passes 65535 bytes, and the catch below
                // then leaves the recreated store empty.
                dos.writeUTF(logBuffer.toString());
                byte[] out = baos.toByteArray();
                saveStore.addRecord(out, 0, out.length);
            } finally {
                if (saveStore != null) saveStore.closeRecordStore();
            }
        } catch (Exception e) {
            // 静默忽略所有错误
        }
    }
}
