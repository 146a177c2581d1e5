package app.net;

import app.note.Pair;
import app.note.JsonUtils;
import app.note.Md5Utils;
import app.note.StringUtils;
import app.pdf.core.BookData;

import analytics.ApiClient;
import analytics.CallbackHolder;
import analytics.HttpUtil;
import analytics.Result;

import threading.ThreadUtils;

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

import p3.a0_2;
import p3.b0_2;
import p3.c0_2;
import p3.r_2;
import p3.u_2;
import p3.w_2;
import p3.x_2;
import p3.y_2;

/**
 * Static calls to the app's PDF endpoints. Each one returns a Result rather than throwing, except
 * uploadPage, which rethrows IOException wrapped in RuntimeException.
 */
public abstract class PdfApi {
    /**
     * The holder is returned before the request runs, so the caller attaches callbacks afterwards.
     */
    public static CallbackHolder deletePdfAsync(Long pdfId){
        CallbackHolder cbHolder = new CallbackHolder();
        ThreadUtils.runInBackground(()-> deletePdfInto(pdfId,cbHolder));
        return cbHolder;
    }
    public static void deletePdfInto(Long pdfId, CallbackHolder into) {
        Result result = deletePdf(pdfId);
        ThreadUtils.runOnUiThread(()-> dispatchDeleteResult(result,into));
    }
    /**
     * Callbacks are read only when this runs on the UI thread. A callback left null is skipped
     * without notice.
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
     * Only the envelope's code and message are kept, and any data in the reply is dropped. Every
     * exception ends in the generic failure Result.
     */
    public static Result deletePdf(Long pdfId) {
        u_2 url = u_2.l("https://api.example/app/pdf/deletePdf?pdfId="+ pdfId)
                .j().b();
        a0_2 req = new a0_2.a_2()
                .l(url)
                .f("token", UserManager.getInstance().getToken())
                .b();
        y_2 client = new y_2();
        try(c0_2 response = client.u(req).T()){
            if (!response.P()) {
                return Result.createErrorWithMessage("请求失败");
            }
            String body = response.a().C();
            Pair<Pair<Integer, String>, String> info = ResponseParser.parseEnvelope(body);
            return new Result(info.getFirst().getFirst(),info.getFirst().getSecond(),null);
        }catch (Exception e){
            e.printStackTrace();
            return Result.createErrorWithMessage("请求失败");
        }
    }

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
     * Same rule as dispatchDeleteResult, so keep the two in step.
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
     * On success the data is the count as an Integer. Data that is missing or not an integer
     * string makes parseInt throw, which ends in the generic failure.
     */
    public static Result fetchImportCount() {
        String deviceId = ApiClient.getDeviceId();
        // The millisecond timestamp makes every request URL differ.
        u_2 url = u_2.l("https://api.example/app/pdfImport/pdfImportCount?t="+System.currentTimeMillis()).j()
                .a("deviceId",deviceId)
                .b();
        a0_2 req = new a0_2.a_2()
                .l(url)
                .d()
                .f("token", UserManager.getInstance().getToken())
                .b();
        y_2 client = new y_2();
        try(c0_2 response = client.u(req).T()){
            if (!response.P()) {
                return Result.createErrorWithMessage("请求失败");
            }
            String body = response.a().C();
            Pair<Pair<Integer, String>, String> info = ResponseParser.parseEnvelope(body);
            Result res = new Result(info.getFirst().getFirst(), info.getFirst().getSecond(), null);
            if (res.isError()){
                return res;
            }
            return Result.createSuccessWithData(Integer.parseInt(info.getSecond()));
        }catch (Exception e){
            e.printStackTrace();
            return Result.createErrorWithMessage("请求失败");
        }
    }

    /**
     * count must not be null. toString runs outside the try, so a null throws out of the method
     * instead of becoming an error Result.
     */
    public static Result saveImportCount(Integer count) {
        String deviceId = ApiClient.getDeviceId();
        u_2 url = u_2.l("https://api.example/app/pdfImport/savePdfImportCount")
                .j()
                .a("deviceId",deviceId)
                .a("count",count.toString())
                .b();
        a0_2 req = new a0_2.a_2()
                .l(url)
                .d()
                .f("token", UserManager.getInstance().getToken())
                .b();
        y_2 client = new y_2();
        try(c0_2 response = client.u(req).T()){
            if (!response.P()) {
                return Result.createErrorWithMessage("请求失败");
            }
            String body = response.a().C();
            Pair<Pair<Integer, String>, String> info = ResponseParser.parseEnvelope(body);
            return new Result(info.getFirst().getFirst(),info.getFirst().getSecond(),null);
        }catch (Exception e){
            e.printStackTrace();
            return Result.createErrorWithMessage("请求失败");
        }
    }

    /**
     * HttpUtil.get runs outside the try, and only JSON errors become the parse error Result.
     */
    public static Result fetchFileServers() {
        Pair<Pair<Integer, String>, String> info = ResponseParser.parseHttpResponse(HttpUtil.get("https://api.example/app/clientUser/getFileServerList?t="+System.currentTimeMillis()));
        Result res = new Result(info.getFirst().getFirst(), info.getFirst().getSecond(), null);
        if (res.isError()){
            return res;
        }
        try {
            // An empty server list is an error here, not an empty success list.
            if (StringUtils.isEmpty(info.getSecond())) {
                return Result.createErrorWithMessage("没有可用文件服务器");
            }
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
     * Page numbers are joined with underscores, so [1, 2, 5] is sent as "1_2_5".
     */
    public static Result fetchOcrPages(Long pdfId, List<Integer> pageNos) {
        String joined = StringUtils.join(pageNos, "_");
        r_2 formBody = new r_2.a_2()
                .a("pageNoList", joined)
                .a("pdfId", pdfId.toString())
                .b();

        u_2 url = u_2.l("https://api.example/app/pdf/getOCRPageList")
                .j()
                .b();

        a0_2 req = new a0_2.a_2()
                .l(url)
                .i(formBody)
                .f("token", UserManager.getInstance().getToken())
                .b();

        // This call builds its own client with 30, 120 and 60 second limits instead of the default
        // one.
        y_2 client = new y_2
                .a_2()
                .b(30, TimeUnit.SECONDS)
                .K(120, TimeUnit.SECONDS)
                .M(60, TimeUnit.SECONDS)
                .a();

        try (c0_2 response = client.u(req).T()) {
            if (!response.P()) {
                return Result.createErrorWithMessage("请求失败");
            }
            if (response.x()!=200){
                return Result.createErrorWithMessage(response.Q());
            }
            String body = response.a().C();
            JSONObject json = new JSONObject(body);
            // A reply without code, or with any code but Result.SUCCESS, fails with the server's
            // msg, or with the generic text when msg is absent.
            if (!json.has("code") || json.getInt("code") != Result.SUCCESS) {
                return Result.createErrorWithMessage(json.optString("msg", "请求失败"));
            }
            if (!json.has("data")) {
                return Result.createErrorWithMessage("请求失败");
            }
            // data must be a JSON array, or the call throws and returns the generic failure. Each
            // entry needs an integer pageNo, or the whole call fails.
            JSONArray arr = json.getJSONArray("data");
            List<ApiResult> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject one = arr.getJSONObject(i);
                ApiResult item = new ApiResult(one.getInt("pageNo"),JsonUtils.getString(one,"resultData"));
                // status defaults to 2 when absent. Only 3 is copied onto the item, and any other
                // value leaves the item's own default.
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
     * Same request and parsing as fetchOcrPages, aimed at the typeset endpoint. Keep both in step.
     */
    public static Result fetchTypesetPages(Long pdfId,List<Integer> pageNos){
        String joined = StringUtils.join(pageNos, "_");
        r_2 formBody = new r_2.a_2()
                .a("pageNoList", joined)
                .a("pdfId", pdfId.toString())
                .b();

        u_2 url = u_2.l("https://api.example/app/pdf/getTypesetPageList")
                .j()
                .b();

        a0_2 req = new a0_2.a_2()
                .l(url)
                .i(formBody)
                .f("token", UserManager.getInstance().getToken())
                .b();

        y_2 client = new y_2
                .a_2()
                .b(30, TimeUnit.SECONDS)
                .K(120, TimeUnit.SECONDS)
                .M(60, TimeUnit.SECONDS)
                .a();

        try (c0_2 response = client.u(req).T()) {
            if (!response.P()) {
                return Result.createErrorWithMessage("请求失败");
            }
            if (response.x()!=200){
                return Result.createErrorWithMessage(response.Q());
            }
            String body = response.a().C();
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

    public static Result fetchPdfList(){
        u_2 url = u_2.l("https://api.example/app/pdf/getPdfList?t="+System.currentTimeMillis())
                .j().b();
        a0_2 req = new a0_2.a_2()
                .l(url)
                .f("token", UserManager.getInstance().getToken())
                .b();
        y_2 client = new y_2();
        try(c0_2 response = client.u(req).T()){
            if (!response.P()) {
                return Result.createErrorWithMessage("请求失败");
            }
            String body = response.a().C();
            Pair<Pair<Integer, String>, String> info = ResponseParser.parseEnvelope(body);
            Result res = new Result(info.getFirst().getFirst(), info.getFirst().getSecond(), null);
            if (res.isError()){
                return res;
            }
            // Unlike fetchUnuploadedPages, an empty data string is not an empty list here. The
            // JSONArray constructor throws, so the call fails.
            JSONArray arr = new JSONArray(info.getSecond());
            List<PdfFileInfo> list = new ArrayList<>();
            // One malformed entry fails the whole list.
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

    public static Result fetchUnuploadedPages(long pdfId) {
        Map<String,Object> params = ParamMap4Beta.of(
                "pdfId",pdfId,
                "t",System.currentTimeMillis()+"");
        Pair<Pair<Integer, String>, String> info = ResponseParser.parseHttpResponse(HttpUtil.postWithParams("https://api.example/app/pdf/getUnUploadPage", params));
        Result res = new Result(info.getFirst().getFirst(), info.getFirst().getSecond(), null);
        if (res.isError()){
            return res;
        }
        try {
            List<Integer> pages = new ArrayList<>();
            // No data means no pending pages, so this returns an empty success list.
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
            // A null typesetParam is sent as an empty field.
            if (typesetParam == null) {
                typesetParam = "";
            }
            String token = UserManager.getInstance().getToken();
            File f = new File(picPath);
            x_2.a_2 builder = new x_2.a_2()
                    .a("serverPdfId", String.valueOf(pdfId))
                    .a("pageNo", String.valueOf(pageNo))
                    .a("typesetParam", typesetParam)
                    .a("token", token)
                    .b("file", f.getName(), b0_2.c(w_2.f("image/*"), f));
            x_2 body = builder.d();
            a0_2 req = new a0_2.a_2()
                    .i(body)
                    .k(upload_url + "/file/upload")
                    .b();
            y_2 client = new y_2.a_2()
                    .b(30, TimeUnit.SECONDS)
                    .K(60, TimeUnit.SECONDS)
                    .M(120, TimeUnit.SECONDS)
                    .a();
            // The response is not in try-with-resources, so it is closed by hand on both return
            // paths.
            c0_2 response = client.u(req).T();
            if (!response.P()) {
                response.close();
                return Result.createErrorWithMessage("上传失败");
            }
            String resBody = response.a().C();
            response.close();
            Pair<Pair<Integer, String>, String> info = ResponseParser.parseEnvelope(resBody);
            return new Result(info.getFirst().getFirst(),info.getFirst().getSecond(),null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The md5 field is computed from the file before the request is built. On IOException the
     * error Result carries no message.
     */
    public static Result uploadPdf(String upload_url,long pdfId, String pdfFilePath, ProgressRequestBody.ProgressListener listener) {
        try {
            String token = UserManager.getInstance().getToken();
            File f = new File(pdfFilePath);
            x_2.a_2 builder = new x_2.a_2()
                    .a("serverPdfId", String.valueOf(pdfId))
                    .a("token", token)
                    .a("md5", Md5Utils.getFileMd5(f))
                    .b("file", f.getName(), b0_2.c(w_2.f("application/pdf"), f));
            x_2 body = builder.d();
            // Wrapping the body lets listener follow bytes sent against the body's total length.
            ProgressRequestBody pb = new ProgressRequestBody(body, listener);
            a0_2 req = new a0_2.a_2()
                    .i(pb)
                    .k(upload_url + "/file/uploadPdf")
                    .b();
            // 20 * 60 = 1200 seconds, or twenty minutes, for the third limit, where uploadPage
            // uses 120.
            y_2 client = new y_2.a_2()
                    .b(30, TimeUnit.SECONDS)
                    .K(60, TimeUnit.SECONDS)
                    .M(20 * 60, TimeUnit.SECONDS)
                    .a();
            c0_2 response = client.u(req).T();
            if (!response.P()) {
                response.close();
                return Result.createErrorWithMessage("上传失败");
            }
            String resBody = response.a().C();
            response.close();
            Pair<Pair<Integer, String>, String> info = ResponseParser.parseEnvelope(resBody);
            return new Result(info.getFirst().getFirst(),info.getFirst().getSecond(),null);
        } catch (IOException e) {
            e.printStackTrace();
            return Result.createError();
        }
    }

    public static Result uploadPdfInfo(BookData bd){
        // Keys and getters pair exactly as written: catalogStart from getLastPage, catalogEnd from
        // getParagraphSpacing, pageCount from getColumnCount.
        Map<String,Object> params = ParamMap10.of("name",bd.getBookName(),
                "md5",bd.getBookKey(),
                "catalogStart",bd.getLastPage(),
                "catalogEnd",bd.getParagraphSpacing(),
                "pageCount",bd.getColumnCount());
        Pair<Pair<Integer, String>, String> info = ResponseParser.parseHttpResponse(HttpUtil.postWithParams("https://api.example/app/pdf/uploadPdfInfo", params));
        Result res = new Result(info.getFirst().getFirst(), info.getFirst().getSecond(), null);
        if (res.isError()){
            return res;
        }
        try {
            JSONObject json = new JSONObject(info.getSecond());
            // data must be an object with a long "left" and a boolean "right". They come back as
            // Pair(left, right).
            return Result.createSuccessWithData(Pair.of(json.getLong("left"), json.getBoolean("right")));
        } catch (JSONException e) {
            e.printStackTrace();
            return Result.createErrorWithMessage("解析数据错误");
        }
    }
}
