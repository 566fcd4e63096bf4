/*
 * Passes the whole response body to Education.parseEducations and keeps the resulting list;
 * getEducations returns null until parse has run.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.Education;

import java.util.ArrayList;

public class EducationResponse extends BaseResponse {

    private ArrayList<Education> educations;

    @Override
    public void parse(String response) throws Exception {
        educations = Education.parseEducations(response);
    }

    public ArrayList<Education> getEducations() {
        return educations;
    }
}
