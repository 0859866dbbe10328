/*
 * Counts down an automatic sleep period chosen in the application settings. Once the period has
 * passed, it pauses BookSpeaker playback and, when music is enabled, turns its music off. start
 * reads the setting and records the start time and duration. checkTimeout must be called
 * repeatedly, since nothing in the class schedules a check, and cancel clears the countdown.
 */
package com.elvator.book;

import android.content.Context;

/**
 * 定时关闭功能
 *
 */
public class SleepTimer {

    /**
     * -1 marks that no countdown is active; checkTimeout returns at once in that state.
     */
    private long startTime = -1;  //开始数的时间
    private int duration = 0;   //要数的时间周期：分钟*1分钟的毫秒数

    public SleepTimer(Context context) {
    }

    //自动关闭设置
    public void start() {
        //取消当前定时
        cancel();

        // A setting of 0 disables the timer, and 2 to 9 choose 10 to 120 minutes. Any other value,
        // 1 included, keeps 5 minutes. For example, 5 gives 30 minutes, which is 1,800,000 ms.
        int timer = BookApplication.getInstance().getAutoSleep();
        if (timer != 0) {
            int minutes = 5;
            switch (timer) {
                case 2:
                    minutes = 10;
                    break;
                case 3:
                    minutes = 15;
                    break;
                case 4:
                    minutes = 20;
                    break;
                case 5:
                    minutes = 30;
                    break;
                case 6:
                    minutes = 45;
                    break;
                case 7:
                    minutes = 60;
                    break;
                case 8:
                    minutes = 90;
                    break;
                case 9:
                    minutes = 120;
                    break;
            }
            //开始数定时
            startTime = System.currentTimeMillis();
            duration = minutes * 60000;
        } else {
            //不开启定时
            startTime = -1;
        }
    }

    /**
     * 检查是否到了定时结束时间
     */
    public void checkTimeout() {
        if (startTime == -1) return;
        if (System.currentTimeMillis() - startTime >= duration) {
            //执行关闭
            startTime = -1;
            // startTime is cleared first, so the timeout acts only once until start is called
            // again.
            if (BookSpeaker.getInstance().isPlaying()) {
                BookSpeaker.getInstance().pause();
            }

            if (BookApplication.getInstance().isMusicEnabled()) {
                BookSpeaker.getInstance().setMusicPlaying(false);
            }
        }
    }

    //取消定时
    public void cancel() {
        startTime = -1;
    }
}
