/*
 * Keeps open PdfDocument objects keyed by document id in a shared LinkedLruCache behind a lazily
 * created singleton. Each document the cache evicts is closed.
 */
package app.pdf.layout;

import app.pdf.PdfDocument;

import app.reader.LinkedLruCache;

/**
 * 文档缓存
 */
public class StreamCache
{
    // LRU缓存
    public static LinkedLruCache cache;

    // 唯一实例
    public static volatile StreamCache instance;

    /**
     * 构造函数
     */
    public StreamCache()
    {
        // cache is static but assigned here, so every new StreamCache replaces the shared cache.
        // getInstance creates just one.
        this.cache = new LinkedLruCache(1);

        this.cache.setEvictionListener(new LinkedLruCache.EvictionListener()
        {
            @Override
            public void onEvicted(Object value)
            {
                closeDocument((PdfDocument)value);
            }

            public void closeDocument(PdfDocument document)
            {
                document.close();
            }
        });
    }


    /**
     * Double-checked locking: the volatile instance field lets other threads see the object only
     * after it is fully constructed.
     */
    public static StreamCache getInstance()
    {
        if (instance == null)
        {
            // 将StreamCache作为参数会自动获取锁
            synchronized (StreamCache.class)
            {
                if (instance == null)
                {
                    instance = new StreamCache();
                }
            }
        }
        return instance;
    }


    public void clear()
    {
        cache.removeAll();
    }


    public PdfDocument get(String docId)
    {
        return (PdfDocument)cache.get(docId);
    }


    public void put(String docId, PdfDocument document)
    {
        cache.put(docId, document);
    }
}
