/*
 * Reports play time in slices. start records the current time and posts OnlineTimer on a Handler
 * bound to the calling thread's Looper. OnlineTimer sends the elapsed time minus pausedTime,
 * resets pausedTime, and schedules itself again every durationPeroid.
 */
package com.fensatec;

import android.os.Handler;
import android.util.Log;

import java.util.Date;

public class FNOnlineTimer {
    //计时任务启动间隔，毫秒
    public static final long  durationPeroid  = 3 *60 * 1000;//3分钟

    //ticker开始时间
    public static long tickerStartTime = 0;
    //本周期内需扣除的暂停时长
    public static long pausedTime = 0;

    public static void start(long durationPeroid){
        tickerStartTime = new Date().getTime();
        new Handler().postDelayed(new OnlineTimer(), durationPeroid);
    }
    static class OnlineTimer implements Runnable {
        @Override
        public void run() {
            // For example, 180000 ms elapsed with 30000 paused gives 150000, which is reported as
            // 150 seconds.
            long t1 = new Date().getTime()-tickerStartTime-pausedTime;
            if(t1>0){
                FNMissions.addEventReportGameTime(t1);
            }
            Log.d("FNOnlineTimer","t1:"+String.valueOf(t1)+",pausedTime:"+String.valueOf(pausedTime));
            pausedTime = 0;
            start(durationPeroid);
        }
    }
}
