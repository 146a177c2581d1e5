/*
 * Reads and writes the files of plain-text books: a JSON config in each book's txt directory, the
 * book text as a list of lines, and a chapter list made by scanning those lines for titles such as
 * 第十二章. A config goes out through formatBookConfig and saveBookConfig and comes back through
 * loadBookConfig or listBookConfigs into parseBookConfig, so writer and parser must agree on the
 * keys. Importing text detects the charset, then either copies the file or re-encodes it to UTF-8.
 * Errors met here are caught, printed and turned into null, empty lists or partial results.
 */
package account;

import app.book.BookConfig;
import app.charset.CharsetDetector;
import app.charset.DetectorSettings;
import app.note.FileUtils;
import app.note.JsonUtils;
import app.util.CollectionUtil;
import app.pdf.core.TextItem;
import app.storage.AppPaths;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍文本、章节与配置文件的读写工具
 */
public abstract class BookFiles {

    // 按给定的数字字符和单位字符解析中文数字，无法解析时返回0
    public static long parseChineseNumber(String numChars,String unitChars,String chineseStr){
        if( chineseStr == null || chineseStr.isEmpty() ){
            return  0;
        }
        // Each digit maps to its position in numChars, so 零 is 0 and 九 is 9; any entry above 9
        // counts as a unit, and a unit character that repeats a digit character overwrites it.
        Map<Integer, Integer> dic = new HashMap<>();
        for(int i =0 ; i < numChars.length() ; i++){
            dic.put((int)numChars.charAt(i), i);//为每个字符定义一个值
        }
        int temp = 1;//存放一个单位的数量
        for(int i =0 ; i < unitChars.length() ; i++){
            // Each unit but the last is ten times the one before, and the last is the one before
            // times 10000: 十百千万亿 gives 10, 100, 1000, 10000 and 100000000.
            int value = (i == unitChars.length()-1) ? ((int)(temp * 10000.0)):(temp *= 10);
            dic.put((int)unitChars.charAt(i), value);//单位对应的值
        }
        chineseStr = (new StringBuilder(chineseStr)).reverse().toString();
        long value = 1;//最小单位的值，用来知道当前单位的值是多少
        long sum = 0;
        // From the lowest place up, a digit adds itself times the current unit, a larger unit
        // replaces the current one and a smaller unit multiplies it: 一千二百三十四 reversed is 四十三百二千一,
        // giving 4, +30, +200, +1000 = 1234, and in 十万 the 十 turns 10000 into 100000.
        for(int i =0 ; i < chineseStr.length();i++){
            //依次遍历每个字符，并转换为值
            Integer num = dic.get((int)chineseStr.charAt(i));
            // An unknown character returns 0, the same result as 零 alone, so a caller cannot tell
            // failure from zero.
            if(num == null) {
                return  0;
            }
            if(num <= 9){
                sum += value * num;
            }else{//否则是单位
                value = (num > value) ? num:value*num;
            }
        }
        //最高位是单位时，再累加一次
        Integer endNum = dic.get((int)chineseStr.charAt(chineseStr.length() - 1));
        // The last reversed character is the input's first; when it is a unit, as in 十二, no digit
        // multiplies it, so it is added once: 2 + 10 = 12.
        if(endNum != null && endNum > 9) {
            sum += value;
        }
        return sum;
    }

    /**
     * Reads the path that saveBookConfig writes, so the two stay paired on the name's txt
     * directory.
     */
    public static  BookConfig loadBookConfig(BookConfig bookConfig){
        // Only the book name is taken from the argument. The result is a new object, or null when
        // the stored text is not valid JSON.
        String text =  FileUtils.readText(AppPaths.getTxtDir(bookConfig.getName())+"config");
        return parseBookConfig(text);
    }

    public static  BookConfig parseBookConfig(String json){
        try {
            BookConfig bookConfig1=new BookConfig();
            JSONObject data=new JSONObject(json);
            // Keys "1" to "5" are the stored format and must match formatBookConfig. hasCatalog is
            // true only when the stored value is 1.
            bookConfig1.setName(JsonUtils.getString(data,"1"));
            bookConfig1.setPath(JsonUtils.getString(data,"2"));
            bookConfig1.setPosition(JsonUtils.getLongOrNow(data,"3"));
            bookConfig1.setUpdateTime(JsonUtils.getLongOrNow(data,"4"));
            bookConfig1.setHasCatalog(JsonUtils.getIntOrDefault(data,"5",0)==1);
            return bookConfig1;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    public static  String formatBookConfig(BookConfig bookConfig){
        JSONObject json = new JSONObject();
        try {
            json.put("1",bookConfig.getName());
            json.put("2",bookConfig.getPath());
            json.put("3",bookConfig.getPosition());
            json.put("4",bookConfig.getUpdateTime());
            json.put("5",bookConfig.hasCatalog()?1:0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  json.toString();
    }

    public static  void saveBookConfig(BookConfig bookConfig){
        FileUtils.writeText(AppPaths.getTxtDir(bookConfig.getName())+"config",formatBookConfig(bookConfig));
    }
    public static  void deleteBook(BookConfig bookConfig){
        FileUtils.deleteDirectory(AppPaths.getTxtDir(bookConfig.getName()));
    }
    public static Charset detectCharset(String path){
        try (FileInputStream is = new FileInputStream(path)) {
            CharsetDetector detector = CharsetDetector.getInstance();
            // The detector is a shared instance, so the default settings are applied again on
            // every call; any IOException, a missing file included, yields null.
            detector.setConfig(DetectorSettings.getDefault());
            return detector.detect(new BufferedInputStream(is), 9024);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    public static  void convertEncoding(String inPath,String outPath){
        Charset charset = detectCharset(inPath);
        // A display name starting with utf, such as UTF-8 or UTF-16LE, means a byte-for-byte copy;
        // any other charset, or null, which reads with the platform default, is decoded line by
        // line and written as UTF-8.
        if(charset != null && charset.displayName().toLowerCase().startsWith("utf")){
            FileUtils.copyFile(inPath,outPath);
        }else{
            writeLines(readLinesWithCharset(inPath,charset),outPath);
        }
    }

    public static boolean isChapterTitle(String lineText){
        if(lineText == null || lineText.isEmpty()) {
            return false;
        }
        // Only ASCII spaces go, so full-width spaces and tabs stay and count toward the limits
        // below.
        lineText = lineText.replaceAll(" ","");//去除空格
        if(lineText.isEmpty())
            return false;
        int fromIndex = lineText.indexOf("第");
        if(fromIndex == -1){
            return false;
        }
        int index = lineText.indexOf("章");//第1章 岁月静好
        if(index == -1){
            return false;
        }
        // Only the first 第 and the first 章 count; index becomes the number of characters between
        // them, so a line like 章节第3章 gets a negative value and fails.
        index -= (fromIndex + 1);
        if(index < 1){
            return false;
        }
        String numStr = lineText.substring(fromIndex + 1,fromIndex+index+1);
        if(numStr.isEmpty())
            return false;
        boolean isAllNum = true;
        for(int i=0;i < numStr.length() ;i++){
            char c = numStr.charAt(i);
            if(!(c >= '0' && c <= '9')){
                isAllNum = false;
                break;
            }
        }
        long num = 0;
        // Any run of ASCII digits is accepted unparsed, so 第0章 passes, while Chinese numbers are
        // tried in plain then financial digits and a result of 0 rejects the line.
        if(isAllNum){
            num = 1;
        }else{
            num = parseChineseNumber("零一二三四五六七八九","十百千万亿",numStr);
            if(num == 0){
                num = parseChineseNumber("零壹贰叁肆伍陆柒捌玖","拾佰仟万亿",numStr);
            }
            if(num == 0){
                return false;
            }
        }
        if(fromIndex > 8){
            return false;
        }

        // This equals the line length minus the position of 章, so, with at most 8 characters
        // before 第, a title passes with up to 23 characters after 章: 第十二章 gives 1.
        int length = lineText.length() - index - fromIndex - 1;
        if(length <= 0 || length >= 25){
            return false;
        }
        return true;
    }

    /**
     * Overwrites outPath in UTF-8 and ends each line, the last one too, with the platform line
     * separator; an I/O error is only printed.
     */
    public static void writeLines(List<String> rows, String outPath){
        BufferedWriter bw;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outPath,false), "utf-8"));
            for(String line : rows){
                bw.write(line);
                bw.newLine();
            }
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static List<TextItem> readChapterList(String path){
        List<TextItem> chapters = new ArrayList<>();
        List<String> lines = readLines(path);
        if(CollectionUtil.isEmpty(lines)){
            return chapters;
        }
        for(int i = 0; i < lines.size() ; i++ ){
            String line = lines.get(i);
            if(isChapterTitle(line)){
                TextItem item = new TextItem();
                item.setText(line);
                // target holds the zero-based line index of the title, so it maps back
                // into the list from readLines.
                item.setTarget(i);
                chapters.add(item);
            }
        }
        return chapters;
    }
    public static List<String> readLines(String path){
        return  readLinesWithCharset(path,null);
    }
    public static List<String> readLinesWithCharset(String path, Charset charset){
        List<String> lines = new ArrayList<>();
        // A missing file or read error is printed, and whatever lines were read before it are
        // returned without their terminators, so readChapterList then gets an empty or partial
        // list.
        try (FileInputStream is = new FileInputStream(path)) {
            InputStreamReader isr ;
            if(charset != null){
                isr = new InputStreamReader(is,charset);
            }else{
                isr = new InputStreamReader(is);
            }
            BufferedReader br = new BufferedReader(isr);

            String line;//一次读入一行数据
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  lines;
    }

    public static List<BookConfig> listBookConfigs(){
        List<BookConfig> list =new ArrayList<>();
        // listFiles gives null for a missing or unreadable directory, leaving the list empty;
        // entries come in no guaranteed order, and folders lacking config or holding unparsable
        // JSON are skipped.
        File[] books=new File(AppPaths.getExternalDir("txt")).listFiles();
        if(books!=null&&books.length>0){
            for (File book : books) {
                if(book.isDirectory()){
                    if(FileUtils.fileExists( book.getAbsolutePath()+ File.separator+"config")){
                        String config=FileUtils.readText(book.getAbsolutePath()+File.separator+"config");
                        BookConfig bookConfig=       parseBookConfig(config);
                        if(bookConfig!=null){
                            list.add(bookConfig);
                        }
                    }
                }
            }
        }
        return list;
    }
}
