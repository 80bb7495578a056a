/*
 * Static helpers for slicing and regex-extracting text, deleting files and folders, MD5 hashing,
 * file-type labelling, time formatting, network and service checks, and click throttling. Several
 * helpers are built on each other: 取指定文本2 takes the first hit of 取指定文本, which wraps its delimiters
 * in a lookaround pattern for 正则匹配. 判断文件类型 compares suffixes cut by 取文本右边, getk hashes through
 * getMd5Value, and deleteDirectory recurses and calls deleteFile. The only mutable shared state is
 * lastClickTime, read and written by isFastClickOk.
 */
package com.wang.wangssxz.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Textutil {
    /**
     * Time spans in seconds used by getTimeRange and secToTime; a month counts as 30 days, so six
     * months is 180 days and a year is 360 days (12 × 30 × 86400 = 31104000).
     */
    private static final int seconds_of_15days = 1296000;
    private static final int seconds_of_1day = 86400;
    private static final int seconds_of_1hour = 3600;
    private static final int seconds_of_1minute = 60;
    private static final int seconds_of_1year = 31104000;
    private static final int seconds_of_30days = 2592000;
    private static final int seconds_of_30minutes = 1800;
    private static final int seconds_of_6months = 15552000;
    /**
     * Time of the last accepted click in epoch milliseconds; it starts at 0, so the first call to
     * isFastClickOk is always accepted.
     */
    private static long lastClickTime;

    public static String 删首尾空(String text) {
        return text.trim();
    }

    /**
     * Looks at up to 30 running services, logs each class name, and matches className against the
     * fully qualified service class name with exact equality.
     */
    public static boolean isServiceRunning(Context context, String className) {
        List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(30);
        if (runningServices.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningServices.size(); i++) {
            Log.d("789666", runningServices.get(i).service.getClassName());
            if (runningServices.get(i).service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static boolean judge(String text, String suffix) {
        // True when the last occurrence of suffix starts four chars before the end. For example,
        // "a.mp4" with ".mp4" gives index 1 = 5 − 4.
        return text.lastIndexOf(suffix) == text.length() - 4;
    }

    /**
     * Upper-cases the MD5 hex of the two strings joined and keeps the first 10 characters, so the
     * result is always 10 hex characters when MD5 is available.
     */
    public static String getk(String str, String str2) {
        return getMd5Value(str + str2).toUpperCase().substring(0, 10);
    }

    /**
     * The regex first drops everything that is not an ASCII letter, digit or CJK ideograph; then
     * every char below 255, meaning the remaining letters and digits, becomes a space, and trim
     * removes only the outer spaces. For example "ab中,文1" becomes "  中文 " and then "中文", while
     * "中a文" keeps an inner space as "中 文".
     */
    public static String clearNotChinese(String text) {
        char[] charArray = text.replaceAll("(?i)[^a-zA-Z0-9\u4E00-\u9FA5]", "").toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            if (charArray[i] < 255) {
                charArray[i] = ' ';
            }
        }
        return String.copyValueOf(charArray).trim();
    }

    /**
     * Bytes come from the platform default charset. Each signed digest byte is lifted into 0–255
     * and one-digit values get a leading zero, so the result is always 32 lowercase hex
     * characters; for example byte −1 becomes 255 and then "ff", and byte 10 becomes "0a".
     */
    public static String getMd5Value(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            StringBuffer stringBuffer = new StringBuffer();
            for (byte b : digest.digest()) {
                int value = b;
                if (value < 0) {
                    value += 256;
                }
                if (value < 16) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(Integer.toHexString(value));
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Follows a chain of subfolders and returns their names joined by "/". At each level the last
     * directory in listing order wins, and if there is none the first entry is used and ends the
     * chain with "/". An empty folder returns "未知", so an empty innermost folder yields names like
     * "a/未知". A missing path makes listFiles return null, and the resulting exception also gives
     * "未知".
     */
    public static String getpath(String dir) {
        try {
            File[] listFiles = new File(dir).listFiles();
            if (listFiles.length <= 0) {
                return "未知";
            }
            File file = listFiles[0];
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isDirectory()) {
                    file = listFiles[i];
                }
            }
            if (file.isDirectory()) {
                // A child result of "/" means the subfolder holds no further folder, so only its
                // name is returned, without a trailing slash.
                if (getpath(dir + "/" + file.getName()).equals("/")) {
                    return file.getName();
                }
                return file.getName() + "/" + getpath(dir + "/" + file.getName());
            }
            return "/";
        } catch (Exception e) {
            e.printStackTrace();
            return "未知";
        }
    }

    /**
     * Reads every line as UTF-8, drops the line at a zero-based index, and rewrites the file with
     * "\r\n" endings. An index out of range is only logged, and the file is still rewritten with
     * all its lines.
     */
    public static void removeLine(File file, int index) throws IOException {
        LinkedList<String> lines = new LinkedList<>();
        Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8");
        while (scanner.hasNextLine()) {
            lines.add(scanner.nextLine());
        }
        scanner.close();
        Log.d("444", lines.size() + "======");
        if (index < 0 || index > lines.size() - 1) {
            Log.d("删除出错index", "超出范围");
        } else {
            lines.remove(index);
            Log.d("成功删除", "成功删除" + index);
        }
        // The first writer truncates the file. Each line is written, then the writer is closed and
        // reopened in append mode, so the lines build up in order.
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, false));
        Iterator<String> it = lines.iterator();
        while (it.hasNext()) {
            bufferedWriter.write(it.next() + "\r\n");
            bufferedWriter.close();
            bufferedWriter = new BufferedWriter(new FileWriter(file, true));
        }
        bufferedWriter.close();
    }

    /**
     * An unknown charset name gives "" instead of an exception.
     */
    public static String 字节到文本(byte[] bytes, String charsetName) {
        try {
            return new String(bytes, charsetName);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static byte[] BASE64解码(String text) {
        try {
            // Malformed input returns an empty array instead of throwing.
            return Base64.decode(text, Base64.DEFAULT);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Returns only the first piece found between the delimiters, or "" when there is none.
     */
    public static String 取指定文本2(String text, String start, String end) {
        String[] matches = 取指定文本(text, start, end);
        return matches.length > 0 ? matches[0] : "";
    }

    /**
     * Depth-first delete: files go through deleteFile and subfolders recurse. The loop stops at
     * the first failure, and the folder itself is removed only if every child was removed. A
     * missing path or a plain file returns false.
     */
    public static boolean deleteDirectory(String path) {
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            return false;
        }
        File[] listFiles = file.listFiles();
        boolean deleted = true;
        for (int i = 0; i < listFiles.length; i++) {
            if (listFiles[i].isFile()) {
                deleted = deleteFile(listFiles[i].getAbsolutePath());
                if (!deleted) {
                    break;
                }
            } else {
                deleted = deleteDirectory(listFiles[i].getAbsolutePath());
                if (!deleted) {
                    break;
                }
            }
        }
        return deleted && file.delete();
    }

    /**
     * Removes only regular files; a folder or a missing path returns false and is left untouched.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    public static String 子文本替换(String text, String search, String replacement) {
        // \Q…\E makes search literal, and quoteReplacement keeps "$" and "\" in replacement
        // literal. An empty source or search text returns "".
        return ("".equals(search) || "".equals(text)) ? "" : text.replaceAll("\\Q" + search + "\\E", Matcher.quoteReplacement(replacement));
    }

    /**
     * Uses the first occurrence of each delimiter, and returns "" if either is absent. The first
     * end must not come before the end of the first start, or substring throws; for example
     * "a[x]b" with "[" and "]" gives indices 2 and 3 and returns "x".
     */
    public static String getInsideString(String text, String start, String end) {
        return text.indexOf(start) < 0 ? "" : text.indexOf(end) < 0 ? "" : text.substring(text.indexOf(start) + start.length(), text.indexOf(end));
    }

    /**
     * Count is clamped, not checked: "movie.mp4" with 4 gives ".mp4", while a count longer than
     * the text returns the whole text, and an empty text or a count ≤ 0 gives "".
     */
    public static String 取文本右边(String text, int count) {
        return ("".equals(text) || count <= 0) ? "" : count <= text.length() ? text.substring(text.length() - count, text.length()) : text;
    }

    /**
     * The delimiters are quoted literally inside a lookbehind and a lookahead, so they are left
     * out of each match, and the lazy ".*?" stops at the nearest end. For example
     * "<a>1</a><a>2</a>" with "<a>" and "</a>" gives ["1", "2"]. Any empty argument returns an
     * empty array.
     */
    public static String[] 取指定文本(String text, String start, String end) {
        return ("".equals(text) || "".equals(start) || "".equals(end)) ? new String[0] : 正则匹配(text, "(?<=\\Q" + start + "\\E).*?(?=\\Q" + end + "\\E)");
    }

    public static String[] 正则匹配(String text, String regex) {
        // DOTALL lets "." also match line breaks.
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL | Pattern.MULTILINE).matcher(text);
        ArrayList<String> found = new ArrayList<>();
        while (matcher.find()) {
            found.add(matcher.group());
        }
        return found.toArray(new String[found.size()]);
    }

    /**
     * Mirror of 取文本右边 from the left: "movie.mp4" with 5 gives "movie", and a count longer than the
     * text returns the whole text.
     */
    public static String 取文本左边(String text, int count) {
        return ("".equals(text) || count <= 0) ? "" : count <= text.length() ? text.substring(0, count) : text;
    }

    /**
     * Maps a file name's suffix to a category label (video, text, image, archive, audio, install
     * package, program, torrent or web page), and the first check that matches wins. Only
     * all-lowercase or all-uppercase suffixes are listed, so "clip.Mp4" falls through to "未知文件".
     * Each check cuts the tail to the suffix's own length, 3 to 8 characters.
     */
    public static String 判断文件类型(String str) {
        if (取文本右边(str, 4).equals(".mp4")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".MP4")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".avi")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".AVI")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".wmv")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".WMV")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".flv")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".FLV")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".mkv")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".MKV")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".mov")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".MOV")) {
            return "视频文件";
        }
        if (取文本右边(str, 5).equals(".rmvb")) {
            return "视频文件";
        }
        if (取文本右边(str, 5).equals(".RMVB")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".swf")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".SWF")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".mpg")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".MPG")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".mpe")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".MPE")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".vob")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".VOB")) {
            return "视频文件";
        }
        if (取文本右边(str, 5).equals(".mpeg")) {
            return "视频文件";
        }
        if (取文本右边(str, 5).equals(".MPEG")) {
            return "视频文件";
        }
        if (取文本右边(str, 3).equals(".rm")) {
            return "视频文件";
        }
        if (取文本右边(str, 3).equals(".RM")) {
            return "视频文件";
        }
        if (取文本右边(str, 3).equals(".ts")) {
            return "视频文件";
        }
        if (取文本右边(str, 3).equals(".TS")) {
            return "视频文件";
        }
        if (取文本右边(str, 3).equals(".xv")) {
            return "视频文件";
        }
        if (取文本右边(str, 3).equals(".XV")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".3gp")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".3GP")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".asf")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".ASF")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".ASX")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".asx")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".f4v")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".F4V")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".M4V")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".m4v")) {
            return "视频文件";
        }
        if (取文本右边(str, 4).equals(".txt")) {
            return "文本文档";
        }
        if (取文本右边(str, 4).equals(".TXT")) {
            return "文本文档";
        }
        if (取文本右边(str, 4).equals(".png")) {
            return "图片文件";
        }
        if (取文本右边(str, 4).equals(".PNG")) {
            return "图片文件";
        }
        if (取文本右边(str, 4).equals(".jpg")) {
            return "图片文件";
        }
        if (取文本右边(str, 4).equals(".JPG")) {
            return "图片文件";
        }
        if (取文本右边(str, 5).equals(".jpeg")) {
            return "图片文件";
        }
        if (取文本右边(str, 5).equals(".JPEG")) {
            return "图片文件";
        }
        if (取文本右边(str, 4).equals(".gif")) {
            return "图片文件";
        }
        if (取文本右边(str, 4).equals(".GIF")) {
            return "图片文件";
        }
        if (取文本右边(str, 4).equals(".zip")) {
            return "压缩文件";
        }
        if (取文本右边(str, 4).equals(".ZIP")) {
            return "压缩文件";
        }
        if (取文本右边(str, 4).equals(".rar")) {
            return "压缩文件";
        }
        if (取文本右边(str, 4).equals(".RAR")) {
            return "压缩文件";
        }
        if (取文本右边(str, 4).equals(".mp3")) {
            return "音频文件";
        }
        if (取文本右边(str, 4).equals(".MP3")) {
            return "音频文件";
        }
        if (取文本右边(str, 5).equals(".FLAC")) {
            return "音频文件";
        }
        if (取文本右边(str, 5).equals(".flac")) {
            return "音频文件";
        }
        if (取文本右边(str, 4).equals(".apk")) {
            return "安装包";
        }
        if (取文本右边(str, 4).equals(".APK")) {
            return "安装包";
        }
        if (取文本右边(str, 4).equals(".exe")) {
            return "软件程序";
        }
        if (取文本右边(str, 4).equals(".EXE")) {
            return "软件程序";
        }
        if (取文本右边(str, 8).equals(".torrent")) {
            return "种子文件";
        }
        if (取文本右边(str, 8).equals(".TORRENT")) {
            return "种子文件";
        }
        if (取文本右边(str, 4).equals(".url")) {
            return "网页文件";
        }
        if (取文本右边(str, 4).equals(".URL")) {
            return "网页文件";
        }
        if (取文本右边(str, 5).equals(".html")) {
            return "网页文件";
        }
        return 取文本右边(str, 5).equals(".HTML") ? "网页文件" : "未知文件";
    }

    /**
     * Returns 0 for Wi-Fi, 1 for mobile data and −1 when the network is not connected or is of
     * another type. A null context, a missing connectivity service or an exception also returns 0,
     * so callers cannot tell those cases from Wi-Fi.
     */
    public static int isWifi(Context context) {
        NetworkInfo activeNetworkInfo;
        if (context == null || context.getSystemService(Context.CONNECTIVITY_SERVICE) == null) {
            return 0;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null && (activeNetworkInfo = connectivityManager.getActiveNetworkInfo()) != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return 0;
                }
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return 1;
                }
            }
            return -1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Ignores its argument and always returns "0".
     */
    public static String sysj(long j) {
        return "0";
    }

    /**
     * Under an hour the result is "MM分SS秒", for example 125 gives 2 minutes and 5 seconds,
     * "02分05秒". From an hour up it is "HH时MM分SS秒": 3725 gives minutes 62, hours 1 and minutesPart
     * 2, with seconds 3725 − 3600 − 120 = 5, so "01时02分05秒". A value ≤ 0 returns "00:00", and more
     * than 99 hours returns "99:59:59", both in a colon format.
     */
    public static String secToTime(long seconds) {
        if (seconds <= 0) {
            return "00:00";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            long secondsPart = seconds % 60;
            return unitFormat(minutes) + "分" + unitFormat(secondsPart) + "秒";
        }
        long hours = minutes / 60;
        if (hours > 99) {
            return "99:59:59";
        }
        long minutesPart = minutes % 60;
        return unitFormat(hours) + "时" + unitFormat(minutesPart) + "分" + unitFormat((seconds - (hours * seconds_of_1hour)) - (seconds_of_1minute * minutesPart)) + "秒";
    }

    /**
     * Pads 0–9 to two digits ("7" becomes "07"); negative values and values of 10 or more are
     * returned unchanged.
     */
    public static String unitFormat(long value) {
        if (value < 0 || value >= 10) {
            return value + "";
        }
        return "0" + value;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * Builds "35" plus the last digit of each of 13 Build field lengths, a 15-digit string whose
     * hash becomes the UUID's high 64 bits. The low bits hash Build.SERIAL, read by reflection,
     * and any failure there falls back to the hash of the fixed "serial" string. The same device
     * fields therefore always give the same ID.
     */
    public static String getUniquePsuedoID() {
        String prefix = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
        try {
            return new UUID(prefix.hashCode(), Build.class.getField("SERIAL").get(null).toString().hashCode()).toString();
        } catch (Exception e) {
            return new UUID(prefix.hashCode(), "serial".hashCode()).toString();
        }
    }

    /**
     * Now is formatted and parsed back through the same pattern, so both times carry only whole
     * seconds. The gap is cast to int seconds and sorted into buckets: 7200 seconds gives 7200 /
     * 3600 = 2 and "2小时前", and 40 days gives 3456000 / 2592000 = 1 and "1月前". A time in the future
     * has a negative gap and so returns "刚刚".
     */
    public static String getTimeRange(String dateTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date(System.currentTimeMillis());
        String format = simpleDateFormat.format(now);
        Date then = null;
        try {
            now = simpleDateFormat.parse(format);
            then = simpleDateFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            // Not a time in that pattern: no range, as for the impossible case at the end.
            return "";
        }
        int time = (int) ((now.getTime() - then.getTime()) / 1000);
        if (time < seconds_of_1minute) {
            return "刚刚";
        }
        if (time < seconds_of_30minutes) {
            return (time / seconds_of_1minute) + "分钟前";
        }
        if (time < seconds_of_1hour) {
            return "半小时前";
        }
        if (time < seconds_of_1day) {
            return (time / seconds_of_1hour) + "小时前";
        } else if (time < seconds_of_15days) {
            return (time / seconds_of_1day) + "天前";
        } else if (time < seconds_of_30days) {
            return "半个月前";
        } else {
            if (time < seconds_of_6months) {
                return (time / seconds_of_30days) + "月前";
            } else if (time < seconds_of_1year) {
                return "半年前";
            } else {
                return time >= seconds_of_1year ? (time / seconds_of_1year) + "年前" : "";
            }
        }
    }

    /**
     * Accepts a click only if at least 600 ms have passed since the last accepted one. Rejected
     * calls leave the timestamp alone, so the window is always measured from an accepted click:
     * with acceptance at 1000 ms, a call at 1500 is rejected and one at 1700 is accepted.
     */
    public static boolean isFastClickOk() {
        long currentTimeMillis = System.currentTimeMillis();
        boolean accepted = currentTimeMillis - lastClickTime >= 600;
        if (accepted) {
            lastClickTime = currentTimeMillis;
        }
        return accepted;
    }
}
