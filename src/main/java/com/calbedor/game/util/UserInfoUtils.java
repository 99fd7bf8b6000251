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
    private final static String kCpuInfoCurFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";

    /**
     * @return 手机型号
     */
    public static String getPhoneMode(Context context) {
        String model = android.os.Build.MODEL;
        return model;
    }

    /**
     * @return CPU信息
     */
    public static String[] getCpuInfo() {

        String str1 = "/proc/cpuinfo";
        String str2 = "";
        // Both slots start as empty strings, so a missing or unreadable file returns two empty
        // strings rather than nulls.
        String[] cpuInfo = {"", ""}; // 1-cpu型号 //2-cpu频率
        String[] arrayOfString;
        BufferedReader localBufferedReader = null;
        FileReader localFileReader;
        try {
            localFileReader = new FileReader(str1);
            localBufferedReader = new BufferedReader(localFileReader, 8192);
            str2 = localBufferedReader.readLine();
            if (str2 != null) {
                arrayOfString = str2.split("\\s+");
                // Tokens 0 and 1 of the first line are the key and the colon, so the value starts
                // at index 2; each word is appended with a trailing space, so cpuInfo[0] ends in a
                // space.
                for (int i = 2; i < arrayOfString.length; i++) {
                    cpuInfo[0] = cpuInfo[0] + arrayOfString[i] + " ";
                }
            }

            // cpu频率
            str2 = localBufferedReader.readLine();
            if (str2 != null) {
                arrayOfString = str2.split("\\s+");
                // Assumes the second line has at least three whitespace-separated tokens; a
                // shorter line throws ArrayIndexOutOfBoundsException, which the IOException
                // handler does not catch.
                cpuInfo[1] += arrayOfString[2]; // 1-cpu型号 //2-cpu频率
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != localBufferedReader) {
                try {
                    localBufferedReader.close();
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
        String str1 = "/proc/cpuinfo";
        String strFreq = "";
        String str2 = "";
        String[] arrayOfString;
        BufferedReader localBufferedReader = null;
        FileReader localFileReader;
        try {
            localFileReader = new FileReader(str1);
            localBufferedReader = new BufferedReader(localFileReader, 8192);
            str2 = localBufferedReader.readLine();
            if (str2 != null) {
                // The first line is read only to skip past it; its split result is never used.
                arrayOfString = str2.split("\\s+");
            }

            // cpu频率
            str2 = localBufferedReader.readLine();
            if (str2 != null) {
                arrayOfString = str2.split("\\s+");
                // Takes the third token of the second line only; an empty string is returned if
                // the file cannot be read or has fewer than two lines.
                strFreq = strFreq + arrayOfString[2];
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != localBufferedReader) {
                try {
                    localBufferedReader.close();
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

        // Stays 0 when the file is missing, empty or unreadable, so callers cannot tell a failure
        // from a zero reading.
        int freq = 0;

        try {
            fr = new FileReader(kCpuInfoCurFreqFilePath);

            reader = new BufferedReader(fr);

            if (reader != null) {
                String curInfo = reader.readLine();

                if (curInfo != null) {
                    // The value is trimmed before parsing because the line may carry whitespace; a
                    // non-numeric line throws NumberFormatException, which is not caught here.
                    freq = Integer.parseInt(curInfo.trim());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader and the reader it wraps are closed one after the other, so the same
            // stream is closed twice; each close failure is only logged.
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
        String str1 = "/proc/meminfo";
        String str2 = "";
        String totalMemory = "";
        long mTotalMem = 0;
        // This MemoryInfo is never filled by ActivityManager.getMemoryInfo, so availMem holds only
        // its default value.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        long availableMegs = mi.availMem;
        BufferedReader localBufferedReader = null;
        FileReader localFileReader;
        try {
            localFileReader = new FileReader(str1);
            localBufferedReader = new BufferedReader(localFileReader, 8192);
            str2 = localBufferedReader.readLine();

            if (str2 != null) {
                String[] arrayOfString = str2.split("\\s+");
                // The first meminfo line gives kilobytes in token 1, so multiplying by 1024L
                // converts it to bytes, e.g. 163840 kB gives 167772160 bytes. The long literal
                // keeps the product from overflowing int.
                mTotalMem = Integer.valueOf(arrayOfString[1]).intValue() * 1024L;
            }
            // Formats the byte count into a human-readable size; if the first line is missing, 0
            // bytes is formatted.
            totalMemory = Formatter.formatFileSize(context, mTotalMem);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != localBufferedReader) {
                try {
                    localBufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return totalMemory;
    }
}
