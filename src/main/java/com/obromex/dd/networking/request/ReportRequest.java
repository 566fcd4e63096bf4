/*
 * Downloads year information from ApiUrls.mmysYearsUrl() and keeps it in the local database. The
 * body is parsed into a YearsInfoResponse, and the onSuccess override passes it to saveReport.
 * saveReport saves the catalog and then reloads it into the response.
 */
package com.obromex.dd.networking.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.YearsInfoResponse;
import com.obromex.ubi.database.UbiDatabase;

import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public class ReportRequest extends HttpsGetRequest {

    private String cachedUrl = "";

    @Override
    BaseResponse parseStream(InputStream stream) throws Exception {
        return parseResponse(stream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        saveReport((YearsInfoResponse) response);
    }

    public ReportRequest() {
        super(YearsInfoResponse.class);
    }

    @Override
    String url() {
        cachedUrl = ApiUrls.mmysYearsUrl();
        return cachedUrl;
    }

    @Override
    void configure(HttpsURLConnection conn) {
    }

    YearsInfoResponse parseResponse(InputStream is) throws Exception {
        String responseString = readText(is);
        YearsInfoResponse response = new YearsInfoResponse();
        response.parse(responseString);
        return response;
    }

    protected void saveReport(YearsInfoResponse response) {
        UbiDatabase db = UBIApplication.getDatabase();
        db.saveMakeModelYearCatalog(response.getYearsInfo());
        // Because the parsed data is replaced with the database copy, the response holds what was
        // stored rather than the raw reply.
        response.setYearsInfo(db.getMakeModelYearCatalog());
    }

}
