package zaltevio;

import android.graphics.PointF;

/**
 * A PointF that also records its creation time in milliseconds.
 */
public class TimedPoint extends PointF {
    /**
     * 时间戳,毫秒单位
     */
    public  long timestamp = System.currentTimeMillis();

    /**
     * 创建新的带时间戳的二维坐标点
     * @param x X坐标值
     * @param y Y坐标值
     */
    public TimedPoint(float x, float y) {
        super(x, y);
    }

    /**
     * 获取以毫秒为单位的时间戳
     * @return 以毫秒为单位的时间戳
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * 设置以毫秒为单位的时间戳
     * @param timestamp 以毫秒为单位的时间戳
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
