/*
 * Collects device details: the model name from Build, the CPU model and clock text from the first
 * two lines of /proc/cpuinfo, the current cpu0 frequency from sysfs, and the total memory from
 * /proc/meminfo formatted as a size string. Every method is static and shares no state, and each
 * opens and closes its own reader, so calls can come in any order. IOExceptions are printed and
 * swallowed, so on a read failure callers get the initial value (empty strings or 0) instead of an
 * exception.
 */
package com.calbedor.game.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class UserInfoUtils {
    private final static String kCpuInfoMaxFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    /**
     * Read by getCurCpuFreq; the kernel writes the cpu0 frequency here as a single integer line in
     * kHz.
     */
    private final static String kCpuInfoCurFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";

    /**
     * @return 手机型号
     */
    public static String getPhoneMode(Context context) {
        // The context argument is not used; the value comes straight from Build.MODEL.
        return Build.MODEL;
    }

    /**
     * @return CPU信息
     */
    public static String[] getCpuInfo() {

        String cpuInfoPath = "/proc/cpuinfo";
        String line = "";
        // Both slots start as empty strings, so the appends below build plain text and a missing
        // line leaves "" rather than null.
        String[] cpuInfo = {"", ""}; // 1-cpu型号 //2-cpu频率
        String[] tokens;
        BufferedReader reader = null;
        FileReader fileReader;
        try {
            fileReader = new FileReader(cpuInfoPath);
            reader = new BufferedReader(fileReader, 8192);
            line = reader.readLine();
            if (line != null) {
                tokens = line.split("\\s+");
                // Tokens from index 2 on are joined, which skips a label and its colon: "Processor
                // : ARMv7 rev 2" splits into [Processor, :, ARMv7, rev, 2] and yields "ARMv7 rev 2
                // " with a trailing space.
                for (int i = 2; i < tokens.length; i++) {
                    cpuInfo[0] = cpuInfo[0] + tokens[i] + " ";
                }
            }

            // cpu频率
            line = reader.readLine();
            if (line != null) {
                tokens = line.split("\\s+");
                // Only the third token is kept, the value after "label :" on the second line.
                cpuInfo[1] += tokens[2]; // 1-cpu型号 //2-cpu频率
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != reader) {
                try {
                    // Closing the BufferedReader also closes the FileReader it wraps.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cpuInfo;
    }

    /**
     * @return CPU信息
     */
    public static String getCpuFreq() {
        // Returns the same value as getCpuInfo()[1]: the third token of the second line of
        // /proc/cpuinfo, or "" if the file can't be read or has fewer than two lines.
        String cpuInfoPath = "/proc/cpuinfo";
        String strFreq = "";
        String line = "";
        String[] tokens;
        BufferedReader reader = null;
        FileReader fileReader;
        try {
            fileReader = new FileReader(cpuInfoPath);
            reader = new BufferedReader(fileReader, 8192);
            // The first line is read only to move the reader on to the second.
            line = reader.readLine();
            if (line != null) {
                tokens = line.split("\\s+");
            }

            // cpu频率
            line = reader.readLine();
            if (line != null) {
                tokens = line.split("\\s+");
                strFreq = strFreq + tokens[2];
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return strFreq;
    }

    /**
     * @return 当前CPU频率
     */
    public static int getCurCpuFreq() {
        BufferedReader reader = null;
        FileReader fr = null;

        // Stays 0 when the file is missing, unreadable or empty.
        int freq = 0;

        try {
            fr = new FileReader(kCpuInfoCurFreqFilePath);

            reader = new BufferedReader(fr);

            if (reader != null) {
                String curInfo = reader.readLine();

                if (curInfo != null) {
                    // trim strips surrounding whitespace before parsing; text that is not an
                    // integer raises NumberFormatException, which neither catch handles.
                    freq = Integer.parseInt(curInfo.trim());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return freq;
    }

    /**
     * 获取内存大小格式化字符串
     *
     * @return 160.00MB
     */
    public static String getTotalMemory(Context context) {
        String memInfoPath = "/proc/meminfo";
        String line = "";
        String totalMemory = "";
        long totalBytes = 0;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        long availableMegs = mi.availMem;
        BufferedReader reader = null;
        FileReader fileReader;
        try {
            fileReader = new FileReader(memInfoPath);
            reader = new BufferedReader(fileReader, 8192);
            line = reader.readLine();

            if (line != null) {
                String[] tokens = line.split("\\s+");
                // Token 1 is the kB count from a line like "MemTotal: 163840 kB"; the 1024L factor
                // makes the product a long, so 163840 kB becomes 167772160 bytes without int
                // overflow.
                totalBytes = Integer.valueOf(tokens[1]).intValue() * 1024L;
            }
            // Also runs when the file is empty, in which case totalBytes stays 0 and the string
            // for a zero size is returned.
            totalMemory = Formatter.formatFileSize(context, totalBytes);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return totalMemory;
    }
}
