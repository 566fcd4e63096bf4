package com.obromex.dd.request;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.responses.AiResponse;
import com.octo.android.robospice.request.SpiceRequest;

/**
 * Takes no parameters; it always returns every AI item held in the database.
 */
public class SummaryRequest extends SpiceRequest<AiResponse> {


    public SummaryRequest() {
        super(AiResponse.class);
    }

    @Override
    public AiResponse loadDataFromNetwork() throws Exception {

        AiResponse aiResponse = new AiResponse();
        aiResponse.setItems(UBIApplication.getDatabase().getAiItems());

        return aiResponse;
    }


}
