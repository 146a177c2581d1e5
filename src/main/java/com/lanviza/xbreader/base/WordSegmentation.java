/*
 * Passes a dictionary directory path unchanged to a native initialization routine.
 */
package com.lanviza.xbreader.base;

//使用jieba进行分词
public abstract class WordSegmentation {
    public static void initWithDictDir(String dictDir){
        nativeInit(dictDir);
    }

    private static native void nativeInit(String dictDir);
}
