/*
 * Runs queued missions one after another on a dedicated thread, taking each from the head of a
 * blocking deque and pausing 50 ms between them.
 */
package com.fensatec;

import androidx.annotation.NonNull;

import com.fensatec.logger.FNLogger;
import com.fensatec.logger.IFNLogger;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class FNMissionRunner extends Thread implements Thread.UncaughtExceptionHandler {
    private static final IFNLogger logger = FNLogger.getLogger(FNMissionRunner.class);

    private BlockingDeque<FNMissions.IMission> queue;

    public FNMissionRunner(BlockingDeque<FNMissions.IMission> queue) {
        this.queue = queue;


        // A null queue is replaced by a new, empty deque.
        if (this.queue == null) {
            this.queue = new LinkedBlockingDeque<FNMissions.IMission>();
        }
    }

    @Override
    public void run() {
        this.setUncaughtExceptionHandler(this);

        try {
            while (true) {
                // takeFirst blocks while the deque is empty, so the thread idles instead of
                // spinning.
                FNMissions.IMission mission = queue.takeFirst();
                // A mission that throws is logged and skipped; the missions behind it still run.
                try {
                    mission.perform();
                } catch (RuntimeException e) {
                    logger.warn(e.getMessage(), e);
                }
                // Pauses 50 ms after each mission, so at most about twenty missions run per
                // second.
                sleep(50);
            }
        } catch (InterruptedException e) {
            logger.debug("interrupted");
        } catch (Throwable e) {
            logger.warn(e.getMessage(), e);
        }
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        logger.debug("uncaught exception: " + e.getMessage(), e);
    }
}
