/*
 * Updates one vehicle with a PUT of JSON to ApiUrls.vehicleDetailUrl(vehicleId), and on success
 * saves the returned vehicle to the app database. The two constructors differ in which fields they
 * set. writeBody includes only fields with a non-empty string or a positive number, so anything
 * left unset is omitted from the payload. buildUrl stores the URL in url, which writeBody passes
 * to Logger.logJson as the log label.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.VehicleResponse;
import com.obromex.ubi.utils.Logger;
import com.obromex.ubi.utils.UnitUtils;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class VehicleSaveRequest extends PutPathRequest {
    private final long vehicleId;
    /**
     * Empty until buildUrl runs. It is used only as the label for the logged JSON.
     */
    private String url = "";
    private final String name;
    private final String make;
    private final String model;
    private final int year;
    /**
     * Always held in kilometres: both constructors convert from miles when metric units are off.
     */
    private final float odometer;

    /**
     * Optional fields. The six-argument constructor leaves them at 0 or null, which writeBody
     * treats as absent.
     */
    private float batteryThreshold;
    private int engineTempThreshold;
    private String fuelType;
    private float fuelTankSize;
    private float fuelEconomy;
    private String licensePlate;
    private int expirationMonth;
    private int expirationYear;

    @Override
    BaseResponse parseStream(InputStream inputStream) throws Exception {
        return parseResponse(inputStream);
    }

    @Override
    protected void onSuccess(BaseResponse response) {
        // The cast holds because parseStream returns the VehicleResponse built by parseResponse.
        handleVehicle((VehicleResponse) response);
    }

    public VehicleSaveRequest(long vehicleId, String name, String make, String model, int year, float odometer) {
        super(VehicleResponse.class);
        // The odometer is the only value that is unit-converted. Thresholds, tank size and fuel
        // economy are sent exactly as given.
        if (!UnitUtils.isMetricUnits()) {
            this.odometer = UnitUtils.milesToKm(odometer);
        } else {
            this.odometer = odometer;
        }
        this.vehicleId = vehicleId;
        this.name = name;
        this.make = make;
        this.model = model;
        this.year = year;
    }

    public VehicleSaveRequest(
            long vehicleId,
            String name,
            String make,
            String model,
            int year,
            float batteryThreshold,
            int engineTempThreshold,
            String fuelType,
            float fuelTankSize,
            float fuelEconomy,
            String licensePlate,
            int expirationMonth,
            int expirationYear,
            float odometer
    ) {
        super(VehicleResponse.class);
        this.vehicleId = vehicleId;
        this.name = name;
        if (!UnitUtils.isMetricUnits()) {
            this.odometer = UnitUtils.milesToKm(odometer);
        } else {
            this.odometer = odometer;
        }
        this.make = make;
        this.model = model;
        this.year = year;
        this.batteryThreshold = batteryThreshold;
        this.engineTempThreshold = engineTempThreshold;
        this.fuelType = fuelType;
        this.fuelTankSize = fuelTankSize;
        this.fuelEconomy = fuelEconomy;
        this.licensePlate = licensePlate;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
    }

    @Override
    void writeBody(OutputStream outputStream) throws Exception {
        // Any exception is caught and dropped despite the throws clause, so failures in building
        // or writing do not reach the caller from here.
        try {
            DataOutputStream os = new DataOutputStream(outputStream);

            JSONObject vehicleJson = new JsonPayload();

            if (!TextUtils.isEmpty(name)) vehicleJson.put("name", name);

            if (!TextUtils.isEmpty(make)) vehicleJson.put("make", make);

            if (!TextUtils.isEmpty(model))  vehicleJson.put("model", model);

            if (year > 0) vehicleJson.put("year", year);
            
            // The odometer is sent unconditionally, even when it is 0.
            vehicleJson.put("odometer", odometer);

            if (batteryThreshold > 0) vehicleJson.put("battery_threshold", batteryThreshold);

            if (engineTempThreshold > 0) vehicleJson.put("engine_temp_threshold", engineTempThreshold);

            if (!TextUtils.isEmpty(fuelType)) vehicleJson.put("fuel_type", fuelType);

            if (fuelTankSize > 0) vehicleJson.put("fuel_tank_size", fuelTankSize);

            if (fuelEconomy > 0) vehicleJson.put("fuel_economy", fuelEconomy);

            if (!TextUtils.isEmpty(licensePlate)) vehicleJson.put("license_plate", licensePlate);

            // The date is built only when both parts are positive. %s adds no zero padding, so a
            // single-digit month is written as one digit, and the day is always 01.
            if (expirationMonth > 0 && expirationYear > 0) {
                String expiration = String.format("%s-%s-01", expirationYear, expirationMonth);
                vehicleJson.put("license_plate_expiration_date", expiration);
            }

            Logger.logJson(url, vehicleJson);

            String params = vehicleJson.toString();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(params);

            // Closing the writer flushes the UTF-8 JSON into os before os itself is closed.
            writer.close();
            os.close();
        }
        catch (Exception ignore) {
        }
    }

    @Override
    void configureConnection(HttpURLConnection urlConnection) {
    }

    @Override
    String buildUrl() {
        url = ApiUrls.vehicleDetailUrl(vehicleId);
        return url;
    }

    VehicleResponse parseResponse(InputStream inputStream) throws Exception {
        String json = readText(inputStream);
        VehicleResponse res = new VehicleResponse();
        res.parse(json);

        return res;
    }
    protected void handleVehicle(VehicleResponse response) {
        // A null response or a null vehicle is skipped, so nothing is written to the database in
        // that case.
        if (response == null || response.getVehicle() == null) {
            return;
        }
        UBIApplication.getDatabase().saveVehicle(response.getVehicle());
    }
}
