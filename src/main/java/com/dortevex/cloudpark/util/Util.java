package com.dortevex.cloudpark.util;

import android.os.Environment;

import java.io.Closeable;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Input checks for accounts, the storage root for photos, and closing a stream.
 */
public class Util {

    /** 11位手机号，以1开头 */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    /** 密码：6-16位字母或数字 */
    private static final Pattern PASSWORD = Pattern.compile("^[A-Za-z0-9]{6,16}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

    public static boolean validationPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean validationPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    public static boolean validationEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * Root of the external storage, or null when it is not mounted (new File(null, name) then
     * names a relative file).
     */
    public static String getSDPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        return null;
    }

    /** Closes a stream that may be null; a failure to close is only printed. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
