package internet.speed.meter.on.status.bar.utils;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Per-uid byte counts that the kernel keeps under /proc/uid_stat/<uid>; 0 when the file is
 * missing or unreadable.
 */
public class AppTrafficStats {

    public static long getUidRxBytes(int uid) {
        return readUidStat(uid, "tcp_rcv");
    }

    public static long getUidTxBytes(int uid) {
        return readUidStat(uid, "tcp_snd");
    }

    private static long readUidStat(int uid, String name) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/uid_stat/" + uid + "/" + name));
            try {
                return Long.parseLong(reader.readLine().trim());
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
