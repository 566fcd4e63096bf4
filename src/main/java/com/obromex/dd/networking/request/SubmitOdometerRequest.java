/*
 * Sends an odometer reading and/or a VIN for one vehicle with PATCH to
 * ApiUrls.setVinUrl(vehicleId), and on success saves the vehicle the server returns. In the
 * constructor the reading goes through UnitUtils.milesToKm unless UnitUtils.isMetricUnits() is
 * true. Each field is put in the body only when it has a value.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.VehicleResponse;
import com.obromex.ubi.utils.UnitUtils;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class SubmitOdometerRequest extends PatchRequest<VehicleResponse> {
    private final long vehicleId;
    private String vin;
    private final float odometer;

    public SubmitOdometerRequest(long vehicleId, String vin, float odometer) {
        super(VehicleResponse.class);
        this.vehicleId = vehicleId;
        this.odometer = UnitUtils.isMetricUnits() ? odometer : UnitUtils.milesToKm(odometer);
        this.vin = vin;
    }

    @Override
    void configureConnection(HttpURLConnection connection) {}

    @Override
    void writeBody(OutputStream out) throws Exception {
        try {
            DataOutputStream data = new DataOutputStream(out);
            JSONObject body = new JsonPayload();
            // A zero or negative reading is left out; with odometer 0 and an empty vin the body is
            // just {}.
            if (odometer > 0f) {
                body.put("odometer", odometer);
            }

            if (!TextUtils.isEmpty(vin)) {
                body.put("vin", vin);
            }

            data.writeBytes(body.toString());

            data.flush();
            data.close();
        } catch (Exception e) { }
    }

    @Override
    String buildUrl() {
        // Unlike the other requests, the address is not kept in a field, and nothing in this class
        // logs it.
        return ApiUrls.setVinUrl(vehicleId);
    }

    @Override
    VehicleResponse parseStream(InputStream stream) throws Exception {
        return parseOdometer(stream);
    }

    VehicleResponse parseOdometer(InputStream stream) throws Exception {
        VehicleResponse response = new VehicleResponse();
        response.parse(readText(stream));
        return response;
    }

    @Override
    protected void onSuccess(VehicleResponse result) {
        onOdometerSubmitted((VehicleResponse) result);
    }

    protected void onOdometerSubmitted(VehicleResponse result) {
        // A null result, or one without a vehicle, leaves the database untouched.
        if (result != null) {
            if (result.getVehicle() != null)
                UBIApplication.getDatabase().saveVehicle(((VehicleResponse) result).getVehicle());
        }
    }
}
