/*
 * Builds a VehicleDiagnosticsSpec from the raw body text with VehicleDiagnosticsSpec.fromJson.
 */
package com.obromex.dd.networking.responses;

import com.obromex.dd.networking.model.VehicleDiagnosticsSpec;

public class VehicleDiagnosticsResponse extends BaseResponse {

    private VehicleDiagnosticsSpec diagnostics;

    public void parse(String json) throws Exception {
        diagnostics = VehicleDiagnosticsSpec.fromJson(json);
    }

    public VehicleDiagnosticsSpec getDiagnostics() {
        return diagnostics;
    }

    public void setDiagnostics(VehicleDiagnosticsSpec diagnostics) {
        this.diagnostics = diagnostics;
    }
}
