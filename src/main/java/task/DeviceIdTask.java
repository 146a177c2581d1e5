/*
 * Polls for a device id and stores it once it is non-empty and not "0"; otherwise it reposts
 * itself after the interval, so polling repeats until a usable id appears.
 */
package task;

import android.os.Handler;
import android.text.TextUtils;

import util.OutlineUtils;

public class DeviceIdTask extends TimedTask {

  public DeviceIdTask(Handler handler, long delay, long interval) {
    super(handler,delay,interval);
  }





  @Override
  public void run() {
    String did=core.DeviceServices.idProvider().getDeviceId();
    if(!TextUtils.isEmpty(did)&&!"0".equals(did)){
      core.DeviceServices.idStore().setDeviceId(did);
      OutlineUtils.log("[DeviceIdTask] did is "+did);
    } else {
      scheduleAfter(getInterval());
      OutlineUtils.log("[DeviceIdTask] did is null, continue check.");
    }
  }
}
