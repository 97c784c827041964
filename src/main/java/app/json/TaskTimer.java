package app.json;

import java.util.Timer;
import java.util.TimerTask;

public class TaskTimer {
    Timer timer;

    public TaskTimer(){
        timer = new Timer();
    }
    /**
     * Each call replaces the timer without cancelling the old one, so cancel() stops only the
     * latest.
     */
    public void schedule(TimerTask task, long delayMilis, long repeatMilis){
        timer = new Timer();
          timer.scheduleAtFixedRate(task, delayMilis, repeatMilis);
    }

    public void cancel(){
        timer.cancel();
    }
}
