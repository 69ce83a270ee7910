/*
 * Appends timestamped lines to one of two text logs, event.txt or step_count.txt, inside the
 * directory from Program.getSDLanglangLogPath(). Both methods follow the same steps: make sure the
 * directory and file exist, wipe any file over 256 KiB by deleting and recreating it, then pass
 * one line to Program.writerFile. Because they are static and synchronized, they share the class
 * lock, so calls to either method run one at a time.
 */
package com.valrovan.damingecg.utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class EventLogger {
    public synchronized static void logEvent(String content) {
        String pathString = Program.getSDLanglangLogPath();
        File file = new File(pathString);
        if (!file.exists()) {
            file.mkdirs();
        }
        String filePath = pathString + File.separator + "event.txt";
        file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else if (file.length() > (1024 * 256)) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        Program.writerFile(filePath, DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss") + "\t" + content + "\n");
    }

    public synchronized static void logStep(String content) {
        String pathString = Program.getSDLanglangLogPath();
        File file = new File(pathString);
        if (!file.exists()) {
            file.mkdirs();
        }
        String filePath = pathString + File.separator + "step_count.txt";
        file = new File(filePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else if (file.length() > (1024 * 256)) {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        Program.writerFile(filePath, DateUtilSDF.format(new Date(), "yyyy-MM-dd HH:mm:ss") + "\t" + content + "\n");
    }
}
