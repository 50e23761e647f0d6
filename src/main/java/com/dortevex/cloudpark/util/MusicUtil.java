package com.dortevex.cloudpark.util;

import android.content.Context;
import android.content.Intent;

/**
 * Opens a music app (or Douyin) when the phone holder asks for it. The music type is the index
 * the user picked in R.array.music_list (User.getMusicType()).
 */
public class MusicUtil {

    /** Package of each music_list entry, in the same order: QQ音乐, 酷狗音乐, 网易云音乐, 酷我音乐. */
    private static final String[] MUSIC_PACKAGES = {
            "com.tencent.qqmusic",
            "com.kugou.android",
            "com.netease.cloudmusic",
            "cn.kuwo.player"
    };

    private static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";

    public static void startMusic(Context context, int type) {
        if (type >= 0 && type < MUSIC_PACKAGES.length) {
            startApp(context, MUSIC_PACKAGES[type]);
        }
    }

    public static void startDouyin(Context context) {
        startApp(context, DOUYIN_PACKAGE);
    }

    /** Starts the app's launcher screen; nothing happens when it is not installed. */
    private static void startApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
