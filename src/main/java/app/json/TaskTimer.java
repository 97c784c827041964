package app.json;

import java.util.Timer;
import java.util.TimerTask;

public class TaskTimer {
    Timer timer;

    public TaskTimer(){
        timer = new Timer();
    }
    /**
     * Each call cancels the previous timer and replaces it with a new one.
     */
    public void schedule(TimerTask task, long delayMilis, long repeatMilis){
        timer.cancel();
        timer = new Timer();
          timer.scheduleAtFixedRate(task, delayMilis, repeatMilis);
    }

    public void cancel(){
        timer.cancel();
    }
}
