/*
 * Writes the raw response to standard output, then parses it with RecallSpec.parse; setRecallSpec
 * lets a caller replace the parsed value.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.RecallSpec;

public class RecallResponse extends BaseResponse {

    private RecallSpec recallSpec;

    @Override
    public void parse(String response) throws Exception {
        System.out.println(response);
        recallSpec = RecallSpec.parse(response);
    }

    public RecallSpec getRecallSpec() {
        return recallSpec;
    }

    public void setRecallSpec(RecallSpec recallSpec) {
        this.recallSpec = recallSpec;
    }
}
