/*
 * Talks to the PDF service: listing and deleting a user's PDFs, the per-device import count, OCR
 * and typeset page results, pages still to upload, page and PDF uploads to a file server, and book
 * metadata. The fetch, save and upload methods block the calling thread and mostly turn HTTP,
 * network and parse failures into an error Result. Most replies pass through AccountApi's envelope
 * parser, whose code and message become the Result, and whose data string is parsed further where
 * needed. Delete and list also have async forms that return a CallbackHolder at once, run the
 * blocking call in the background and deliver the Result on the UI thread.
 */
package app.net;

import app.note.Pair;
import app.note.JsonUtils;
import com.lanviza.xbreader.utils.MD5Utils;
import app.note.StringUtils;
import app.pdf.core.BookData;

import analytics.ApiClient;
import analytics.CallbackHolder;
import analytics.HttpUtil;
import analytics.ServerUrls;
import analytics.Result;

import app.thread.ThreadUtils;

import account.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

/**
 * Only static methods; no state is kept between calls, and each request builds its own
 * OkHttpClient.
 */
public abstract class PdfApi {
    /**
     * The holder is returned before the request runs, and its callbacks are read only at dispatch
     * time, so attach them right after this returns.
     */
    public static CallbackHolder deletePdfAsync(Long pdfId){
        CallbackHolder cbHolder = new CallbackHolder();
        ThreadUtils.runInBackground(()-> deletePdfInto(pdfId,cbHolder));
        return cbHolder;
    }
    /**
     * Runs on the background thread: does the blocking delete, then posts the dispatch so the
     * callbacks run on the UI thread.
     */
    public static void deletePdfInto(Long pdfId, CallbackHolder into) {
        Result result = deletePdf(pdfId);
        ThreadUtils.runOnUiThread(()-> dispatchDeleteResult(result,into));
    }
    /**
     * Routes on result.isSuccess(): success goes to the success callback, anything else to the
     * failure callback, and a callback left unset simply drops the result.
     */
    public static void dispatchDeleteResult(Result result, CallbackHolder into) {
        if (result.isSuccess()){
            if (into.getSuccessCallback()!=null){
                into.getSuccessCallback().onResult(result);
            }
        }else {
            if (into.getFailureCallback()!=null){
                into.getFailureCallback().onResult(result);
            }
        }
    }

    /**
     * GET with pdfId in the query string and the token header; an HTTP error, I/O failure or
     * unparsable body all give the same generic error, otherwise the envelope's code and message
     * become a Result with no data.
     */
    public static Result deletePdf(Long pdfId) {
        HttpUrl url = HttpUrl.get(ServerUrls.resolve("https://api.example/app/pdf/deletePdf?pdfId="+ pdfId))
                .newBuilder().build();
        Request req = new Request.Builder()
                .url(url)
                .header("token", UserManager.getInstance().getToken())
                .build();
        OkHttpClient client = new OkHttpClient();
        try(Response response = client.newCall(req).execute()){
            if (!response.isSuccessful()) {
                return Result.createErrorWithMessage("请求失败");
            }
            String body = response.body().string();
            Pair<Pair<Integer, String>, String> info = AccountApi.parseEnvelope(body);
            return new Result(info.getFirst().getFirst(),info.getFirst().getSecond(),null);
        }catch (Exception e){
            e.printStackTrace();
            return Result.createErrorWithMessage("请求失败");
        }
    }

    /**
     * Same pattern as deletePdfAsync: the holder comes back at once and the list reaches its
     * callbacks on the UI thread.
     */
    public static CallbackHolder fetchPdfListAsync() {
        CallbackHolder cbHolder = new CallbackHolder();
        ThreadUtils.runInBackground(()-> loadPdfListInto(cbHolder));
        return cbHolder;
    }

    public static void loadPdfListInto(CallbackHolder cbHolder) {
        Result result = fetchPdfList();
        ThreadUtils.runOnUiThread(()-> dispatchPdfListResult(result,cbHolder));
    }

    /**
     * Same routing as dispatchDeleteResult; on success the Result's data is the List<PdfFileInfo>
     * built by fetchPdfList.
     */
    public static void dispatchPdfListResult(Result result, CallbackHolder into){
        if (result.isSuccess()){
            if (into.getSuccessCallback()!=null){
                into.getSuccessCallback().onResult(result);
            }
        }else {
            if (into.getFailureCallback()!=null){
                into.getFailureCallback().onResult(result);
            }
        }
    }

    /**
     * Reads this device's import count; the t timestamp gives every request a distinct URL, and
     * deviceId is added as an encoded query parameter.
     */
    public static Result fetchImportCount() {
        String deviceId = ApiClient.getDeviceId();
        HttpUrl url = HttpUrl.get(ServerUrls.resolve("https://api.example/app/pdfImport/pdfImportCount?t="+System.currentTimeMillis())).newBuilder()
                .addQueryParameter("deviceId",deviceId)
                .build();
        Request req = new Request.Builder()
                .url(url)
                .get()
                .header("token", UserManager.getInstance().getToken())
                .build();
        OkHttpClient client = new OkHttpClient();
        try(Response response = client.newCall(req).execute()){
            if (!response.isSuccessful()) {
                return Result.createErrorWithMessage("请求失败");
            }
            String body = response.body().string();
            Pair<Pair<Integer, String>, String> info = AccountApi.parseEnvelope(body);
            Result res = new Result(info.getFirst().getFirst(), info.getFirst().getSecond(), null);
            // A non-success envelope is returned as is, keeping the server's code and message.
            if (res.isError()){
                return res;
            }
            // Data must be a bare integer, e.g. "3" gives success with 3; anything else throws
            // NumberFormatException, which is caught below as the generic error.
            return Result.createSuccessWithData(Integer.parseInt(info.getSecond()));
        }catch (Exception e){
            e.printStackTrace();
            return Result.createErrorWithMessage("请求失败");
        }
    }

    /**
     * Stores a count for this device through GET query parameters; count is converted before the
     * try block, so a null count throws NullPointerException to the caller instead of returning an
     * error.
     */
    public static Result saveImportCount(Integer count) {
        String deviceId = ApiClient.getDeviceId();
        HttpUrl url = HttpUrl.get(ServerUrls.resolve("https://api.example/app/pdfImport/savePdfImportCount"))
                .newBuilder()
                .addQueryParameter("deviceId",deviceId)
                .addQueryParameter("count",count.toString())
                .build();
        Request req = new Request.Builder()
                .url(url)
                .get()
                .header("token", UserManager.getInstance().getToken())
                .build();
        OkHttpClient client = new OkHttpClient();
        try(Response response = client.newCall(req).execute()){
            if (!response.isSuccessful()) {
                return Result.createErrorWithMessage("请求失败");
            }
            String body = response.body().string();
            Pair<Pair<Integer, String>, String> info = AccountApi.parseEnvelope(body);
            return new Result(info.getFirst().getFirst(),info.getFirst().getSecond(),null);
        }catch (Exception e){
            e.printStackTrace();
            return Result.createErrorWithMessage("请求失败");
        }
    }

    /**
     * Returns the file server addresses as a List<String>; empty data is an error here, unlike
     * fetchUnuploadedPages, where it means an empty list.
     */
    public static Result fetchFileServers() {
        Pair<Pair<Integer, String>, String> info = AccountApi.parseHttpResponse(HttpUtil.get("https://api.example/app/clientUser/getFileServerList?t="+System.currentTimeMillis()));
        Result res = new Result(info.getFirst().getFirst(), info.getFirst().getSecond(), null);
        if (res.isError()){
            return res;
        }
        try {
            if (StringUtils.isEmpty(info.getSecond())) {
                return Result.createErrorWithMessage("没有可用文件服务器");
            }
            // Data must be a JSON array of strings, kept in the order the server sent them.
            JSONArray arr = new JSONArray(info.getSecond());
            List<String> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
            return Result.createSuccessWithData(list);
        } catch (JSONException e) {
            e.printStackTrace();
            return Result.createErrorWithMessage("解析数据错误");
        }
    }

    /**
     * Fetches OCR results for the listed pages of one PDF in a single POST; pdfId is converted
     * before the try, so it must be non-null.
     */
    public static Result fetchOcrPages(Long pdfId, List<Integer> pageNos) {
        // Page numbers travel as one underscore-joined field, e.g. [3, 5, 8] becomes "3_5_8".
        String joined = StringUtils.join(pageNos, "_");
        FormBody formBody = new FormBody.Builder()
                .add("pageNoList", joined)
                .add("pdfId", pdfId.toString())
                .build();

        HttpUrl url = HttpUrl.get(ServerUrls.resolve("https://api.example/app/pdf/getOCRPageList"))
                .newBuilder()
                .build();

        Request req = new Request.Builder()
                .url(url)
                .post(formBody)
                .header("token", UserManager.getInstance().getToken())
                .build();

        // Longer limits than the plain calls, allowing up to 120 s to read the reply for all
        // requested pages.
        OkHttpClient client = new OkHttpClient
                .Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        try (Response response = client.newCall(req).execute()) {
            if (!response.isSuccessful()) {
                return Result.createErrorWithMessage("请求失败");
            }
            // isSuccessful accepts any 2xx, so this check turns, say, a 204 into an error carrying
            // the HTTP reason phrase.
            if (response.code()!=200){
                return Result.createErrorWithMessage(response.message());
            }
            String body = response.body().string();
            // Parsed directly, not through parseEnvelope: a missing code, or one other than
            // Result.SUCCESS, yields the server's msg or the generic message.
            JSONObject json = new JSONObject(body);
            if (!json.has("code") || json.getInt("code") != Result.SUCCESS) {
                return Result.createErrorWithMessage(json.optString("msg", "请求失败"));
            }
            if (!json.has("data")) {
                return Result.createErrorWithMessage("请求失败");
            }
            // data must be an array of objects, each with an int pageNo; otherwise this throws and
            // falls to the generic error.
            JSONArray arr = json.getJSONArray("data");
            List<ApiResult> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject one = arr.getJSONObject(i);
                ApiResult item = new ApiResult(one.getInt("pageNo"),JsonUtils.getString(one,"resultData"));
                // status defaults to 2 when absent, and only the value 3 is copied onto the item;
                // any other status leaves ApiResult's own default.
                if (JsonUtils.getIntOrDefault(one,"status",2)==3){
                    item.setStatus(3);
                }
                list.add(item);
            }
            return Result.createSuccessWithData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.createErrorWithMessage("请求失败");
        }
    }

    /**
     * Same request and parsing as fetchOcrPages against the typeset endpoint; keep the two in step
     * when changing either.
     */
    public static Result fetchTypesetPages(Long pdfId,List<Integer> pageNos){
        String joined = StringUtils.join(pageNos, "_");
        FormBody formBody = new FormBody.Builder()
                .add("pageNoList", joined)
                .add("pdfId", pdfId.toString())
                .build();

        HttpUrl url = HttpUrl.get(ServerUrls.resolve("https://api.example/app/pdf/getTypesetPageList"))
                .newBuilder()
                .build();

        Request req = new Request.Builder()
                .url(url)
                .post(formBody)
                .header("token", UserManager.getInstance().getToken())
                .build();

        OkHttpClient client = new OkHttpClient
                .Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        try (Response response = client.newCall(req).execute()) {
            if (!response.isSuccessful()) {
                return Result.createErrorWithMessage("请求失败");
            }
            if (response.code()!=200){
                return Result.createErrorWithMessage(response.message());
            }
            String body = response.body().string();
            JSONObject json = new JSONObject(body);
            if (!json.has("code") || json.getInt("code") != Result.SUCCESS) {
                return Result.createErrorWithMessage(json.optString("msg", "请求失败"));
            }
            if (!json.has("data")) {
                return Result.createErrorWithMessage("请求失败");
            }
            JSONArray arr = json.getJSONArray("data");
            List<ApiResult> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject one = arr.getJSONObject(i);
                ApiResult item = new ApiResult(one.getInt("pageNo"),JsonUtils.getString(one,"resultData"));
                if (JsonUtils.getIntOrDefault(one,"status",2)==3){
                    item.setStatus(3);
                }
                list.add(item);
            }
            return Result.createSuccessWithData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.createErrorWithMessage("请求失败");
        }
    }

    /**
     * Lists the user's PDFs; the t timestamp gives every call a distinct URL.
     */
    public static Result fetchPdfList(){
        HttpUrl url = HttpUrl.get(ServerUrls.resolve("https://api.example/app/pdf/getPdfList?t="+System.currentTimeMillis()))
                .newBuilder().build();
        Request req = new Request.Builder()
                .url(url)
                .header("token", UserManager.getInstance().getToken())
                .build();
        OkHttpClient client = new OkHttpClient();
        try(Response response = client.newCall(req).execute()){
            if (!response.isSuccessful()) {
                return Result.createErrorWithMessage("请求失败");
            }
            String body = response.body().string();
            Pair<Pair<Integer, String>, String> info = AccountApi.parseEnvelope(body);
            Result res = new Result(info.getFirst().getFirst(), info.getFirst().getSecond(), null);
            if (res.isError()){
                return res;
            }
            // Data must be a JSON array of objects; each yields a PdfFileInfo with name, md5,
            // createTime and pageCount, in server order.
            JSONArray arr = new JSONArray(info.getSecond());
            List<PdfFileInfo> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject one = arr.getJSONObject(i);
                PdfFileInfo item = new PdfFileInfo();
                item.setName(JsonUtils.getString(one,"name"));
                item.setMd5(JsonUtils.getString(one,"md5"));
                item.setCreateTime(JsonUtils.getString(one,"createTime"));
                item.setPageCount(JsonUtils.getInt(one,"pageCount"));
                list.add(item);
            }
            return Result.createSuccessWithData(list);
        }catch (Exception e){
            e.printStackTrace();
            return Result.createErrorWithMessage("请求失败");
        }
    }

    /**
     * Asks which pages of a PDF the server still lacks; pdfId and the timestamp go as POST
     * parameters through HttpUtil.
     */
    public static Result fetchUnuploadedPages(long pdfId) {
        Map<String,Object> params = ParamMap4Beta.of(
                "pdfId",pdfId,
                "t",System.currentTimeMillis()+"");
        Pair<Pair<Integer, String>, String> info = AccountApi.parseHttpResponse(HttpUtil.postWithParams("https://api.example/app/pdf/getUnUploadPage", params));
        Result res = new Result(info.getFirst().getFirst(), info.getFirst().getSecond(), null);
        if (res.isError()){
            return res;
        }
        try {
            List<Integer> pages = new ArrayList<>();
            // Empty data counts as no pages, a success with an empty list; otherwise e.g. data
            // [2,7] yields [2, 7].
            if (StringUtils.isEmpty(info.getSecond())) {
                return Result.createSuccessWithData(pages);
            }
            JSONArray arr = new JSONArray(info.getSecond());
            for (int i=0;i<arr.length();i++){
                pages.add(arr.getInt(i));
            }
            return Result.createSuccessWithData(pages);
        } catch (JSONException e) {
            e.printStackTrace();
            return Result.createErrorWithMessage("解析数据错误");
        }
    }

    public static Result uploadPage(String upload_url,long pdfId,int pageNo,String picPath,String typesetParam)  {
        try {
            // null is replaced so the typesetParam field is always sent, empty when absent.
            if (typesetParam == null) {
                typesetParam = "";
            }
            String token = UserManager.getInstance().getToken();
            File f = new File(picPath);
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .addFormDataPart("serverPdfId", String.valueOf(pdfId))
                    .addFormDataPart("pageNo", String.valueOf(pageNo))
                    .addFormDataPart("typesetParam", typesetParam)
                    .addFormDataPart("token", token)
                    .addFormDataPart("file", f.getName(), RequestBody.create(MediaType.get("image/*"), f));
            MultipartBody body = builder.build();
            Request req = new Request.Builder()
                    .post(body)
                    .url(upload_url + "/file/upload")
                    .build();
            // Writing the image body may take up to 120 s, twice the 60 s read limit.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .build();
            Response response = client.newCall(req).execute();
            if (!response.isSuccessful()) {
                // The response is not in try-with-resources, so each path closes it by hand.
                response.close();
                return Result.createErrorWithMessage("上传失败");
            }
            String resBody = response.body().string();
            response.close();
            Pair<Pair<Integer, String>, String> info = AccountApi.parseEnvelope(resBody);
            return new Result(info.getFirst().getFirst(),info.getFirst().getSecond(),null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uploads the whole PDF to upload_url + /file/uploadPdf with the file's MD5 as a form field;
     * the MD5 is computed by reading the file before the upload begins.
     */
    public static Result uploadPdf(String upload_url,long pdfId, String pdfFilePath, ProgressRequestBody.ProgressListener listener) {
        try {
            String token = UserManager.getInstance().getToken();
            File f = new File(pdfFilePath);
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .addFormDataPart("serverPdfId", String.valueOf(pdfId))
                    .addFormDataPart("token", token)
                    .addFormDataPart("md5", MD5Utils.getFileMD5(f.getPath()))
                    .addFormDataPart("file", f.getName(), RequestBody.create(MediaType.get("application/pdf"), f));
            MultipartBody body = builder.build();
            // Wrapping the multipart body makes every chunk written report the bytes so far and
            // the total to listener, on the thread making this call.
            ProgressRequestBody pb = new ProgressRequestBody(body, listener);
            Request req = new Request.Builder()
                    .post(pb)
                    .url(upload_url + "/file/uploadPdf")
                    .build();
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(20 * 60, TimeUnit.SECONDS)
                    .build();
            Response response = client.newCall(req).execute();
            if (!response.isSuccessful()) {
                response.close();
                return Result.createErrorWithMessage("上传失败");
            }
            String resBody = response.body().string();
            response.close();
            Pair<Pair<Integer, String>, String> info = AccountApi.parseEnvelope(resBody);
            return new Result(info.getFirst().getFirst(),info.getFirst().getSecond(),null);
        } catch (IOException e) {
            // Here an I/O failure becomes a plain error Result rather than an exception.
            e.printStackTrace();
            return Result.createError();
        }
    }

    /**
     * Posts the book's metadata and, on success, returns a Pair built from the reply's left and
     * right fields.
     */
    public static Result uploadPdfInfo(BookData bd){
        // The catalog pages run from getLastPage up to (not including) getPageStyle.
        Map<String,Object> params = ParamMap10.of("name",bd.getBookName(),
                "md5",bd.getBookKey(),
                "catalogStart",bd.getLastPage(),
                "catalogEnd",bd.getPageStyle(),
                "pageCount",bd.getColumnCount());
        Pair<Pair<Integer, String>, String> info = AccountApi.parseHttpResponse(HttpUtil.postWithParams("https://api.example/app/pdf/uploadPdfInfo", params));
        Result res = new Result(info.getFirst().getFirst(), info.getFirst().getSecond(), null);
        if (res.isError()){
            return res;
        }
        try {
            // Data must be a JSON object with both keys, e.g. {"left":12,"right":true} gives
            // Pair(12, true); a missing key throws and is reported as a parse error.
            JSONObject json = new JSONObject(info.getSecond());
            return Result.createSuccessWithData(Pair.of(json.getLong("left"), json.getBoolean("right")));
        } catch (JSONException e) {
            e.printStackTrace();
            return Result.createErrorWithMessage("解析数据错误");
        }
    }
}
