/*
 * Declares the JNI bridge to a native reader that draws onto an Android Surface, with every method
 * except init taking a long instance handle for the native state. The synchronized methods all
 * lock the single ReaderViewNative class object, so they run one at a time across every handle,
 * while init, getCurrentPosition, getCurrentMark and getSelectRect take no lock.
 */
package com.lanviza.xbreader.x;

import android.view.Surface;

/**
 * Abstract and holding only static members, so it is never instantiated and only groups the native
 * methods.
 */
public abstract class ReaderViewNative {
    public static native long[] init(Surface surface, float density); // 初始化原生渲染资源
    public static synchronized native void startRead(long instance, String path, String trueFontPath, long dir, int origin, int[] devInfo); // 开始读取文件
    /**
     * Takes a renderer handle besides the instance, unlike every other call here.
     */
    public static synchronized native void destroy(long instance, long renderer); // 清理并释放资源

    public static native long getCurrentPosition(long instance); // 获取当前文件位置
    public static synchronized native boolean onTouch(long instance, float x, float y, int action); // 处理触摸事件
    public static synchronized native void scroll(long instance, int xDiff, int yDiff, int reverse); // 滚动
    public static synchronized native void updateDeviceInfo(long instance, int fontId, String attribution); // 更新设备信息
    public static synchronized native int[] interestPoint(long instance, int x, int y); // 获取兴趣点
    public static native int[] getCurrentMark(long instance); // 获取当前标记
    public static native int[] getSelectRect(long instance); // 获取当前选中的文本矩形
    public static synchronized native long onLongPress(long instance, int x, int y); // 处理长按事件
    public static synchronized native void quitMarkMode(long instance); // 退出标记模式
    public static synchronized native void draw(long instance); // 绘制当前渲染内容
    public static synchronized native void cacheNextPage(long instance, boolean flag); // 缓存下一页

    public static synchronized native void setCurrentMark(long instance, int[] mark); // 设置当前标记
    public static synchronized native void setMarkList(long instance, int[] markList); // 设置标记列表
}
