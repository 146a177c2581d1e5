/*
 * Base for runnables posted to an Android Handler. schedule posts with the configured initial
 * delay and scheduleAfter with a given delay; both post immediately when the delay is zero or
 * negative. Subclasses supply run.
 */
package task;

import android.os.Handler;

public abstract class TimedTask implements Runnable {

  public Handler handler;
  public final long delayMs;
  public final long intervalMs;

  public TimedTask(Handler handler, long delay, long interval) {
    this.handler=handler;
    this.delayMs = delay;
    this.intervalMs = interval;
  }

  public long getDelay() {
    return delayMs;
  }

  public long getInterval() {
    return intervalMs;
  }

  public void schedule() {
    if(getDelay()>0){
      handler.postDelayed(this,getDelay());
    }else{
      handler.post(this);
    }
  }

  public void scheduleAfter(long delay){
    if(delay>0){
      handler.postDelayed(this,delay);
    }else{
      handler.post(this);
    }
  }
}
