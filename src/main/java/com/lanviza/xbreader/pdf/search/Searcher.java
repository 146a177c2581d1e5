/*
 * Checks whether a book's cloud typeset data and search text are present, builds the search text
 * from the cached document through native code, and runs native keyword searches whose JSON output
 * becomes SearchResult objects. checkStatus returns 0 when the book is searchable and codes 1 to 4
 * otherwise; code 4 is the case that convert is meant to resolve.
 */
package com.lanviza.xbreader.pdf.search;

import model.SearchResult;

import app.storage.AppPaths;

import app.note.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.pdf.core.BookData;

public abstract class Searcher {

    /**
     * Checks run in order and the first failure decides the code, so for example an untyped book
     * reports 2 even if its caches exist.
     */
    public static int checkStatus(BookData pdf){
        long dt = pdf.getTypesetTime();
        if(dt <=0){
            // 文档没有排版，暂不支持搜索
            return 2;
        }

        if(!pdf.isTypesetReady()){
            // 排版结果没有，暂不支持搜索
            return 3;
        }
        // 检查文档文件是否存在
        String docDir = AppPaths.getCloudDocumentCacheDir(pdf.getBookKey());
        File docFile = new File(docDir);
        if(!docFile.isDirectory()){
            //文档文件不存在，暂不支持搜索
            return 1;
        }

        // listFiles returns null if the directory cannot be read; that counts the same as having
        // no .json files.
        File[] nums = docFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });
        if(nums == null || nums.length == 0){
            //文档文件不存在，暂不支持搜索
            return 1;
        }



        // 检查索引文件是否存在
        String textDir = AppPaths.getSearchTextCacheDir(pdf.getBookKey());
        File textFile = new File(textDir);
        if(!textFile.isDirectory()){
            //文本文件不存在,暂不支持搜索
            return 4;
        }

        File[] texts = textFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".json");
            }
        });

        if(texts == null || texts.length == 0){
            //文本文件不存在,暂不支持搜索
            return 4;
        }


        return 0;
    }

    /**
     * 将文档目录转换为搜索用的文本目录
     */
    public static void convert(BookData pdf){
        String docDir = AppPaths.getCloudDocumentCacheDir(pdf.getBookKey());
        String textDir = AppPaths.getSearchTextCacheDir(pdf.getBookKey());

        // Reads the document cache and writes the search text directory that search later reads.
        nativeConvert(docDir,textDir);
    }

    public static void convertDocumentToText(String documentDir,String destDir){
        nativeConvertDocumentToText(documentDir,destDir);
    }


    public static List<SearchResult> search(BookData pdf, String key){
        List<SearchResult> result = new ArrayList<>();
        String textDir = AppPaths.getSearchTextCacheDir(pdf.getBookKey());
        // The native result is expected as a JSON array of objects, each with a file name and a
        // texts array of snippets.
        String ret = nativeSearch(textDir,key);
        if(StringUtils.isEmpty(ret)){
            return result;
        }
        try {
            JSONArray array = new JSONArray(ret);
            for(int i=0;i<array.length();i++){
               JSONObject o = array.getJSONObject(i);
               String file = o.getString("file");
                // The page number is the file name before its last dot, so 12.json becomes page
                // 12; a non-numeric name makes parseInt throw a NumberFormatException to the
                // caller.
                String no = file.substring(0,file.lastIndexOf("."));
                JSONArray matches = o.getJSONArray("texts");
                List<String> m = new ArrayList<>();
                for(int j=0;j<matches.length();j++){
                    m.add(matches.getString(j));
                }

                SearchResult n = new SearchResult(Integer.parseInt(no),m);
                result.add(n);
            }

        } catch (JSONException e) {
            // On malformed JSON, the pages parsed before the error are still returned.
            e.printStackTrace();
        }

        return result;
    }

    private static native void nativeConvert(String sourceDir, String destDir);

    private static native void nativeConvertDocumentToText(String sourceDir, String destDir);

    private static native String nativeSearch(String srcDir,String key);


}
