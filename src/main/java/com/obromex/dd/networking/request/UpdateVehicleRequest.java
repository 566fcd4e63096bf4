/*
 * Updates a vehicle group with a PUT to the group URL built from vehicleId, sending name and color
 * when non-empty and, only for the four-argument constructor, the member vehicle_ids. The reply
 * parses into a VehicleGroupsResponse whose group, when present, is saved to the database.
 */
package com.obromex.dd.networking.request;

import android.text.TextUtils;

import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.ApiUrls;
import com.obromex.dd.networking.JsonPayload;
import com.obromex.dd.networking.responses.BaseResponse;
import com.obromex.dd.networking.responses.VehicleGroupsResponse;
import com.obromex.ubi.utils.Logger;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;

public class UpdateVehicleRequest extends PutPathRequest {

	private String path = "";

	private final long vehicleId;
	private final String name;
	private final String color;
	/**
	 * hasVehicleIds records which constructor ran, so vehicle_ids is sent whenever the list
	 * constructor was used, whatever its contents.
	 */
	private final boolean hasVehicleIds;
	private ArrayList<Long> vehicleIds;

	public UpdateVehicleRequest(String name, String color, long vehicleId) {
		super(VehicleGroupsResponse.class);
		this.name = name;
		this.color = color;
		this.vehicleId = vehicleId;
		hasVehicleIds = false;
	}

	public UpdateVehicleRequest(String name, String color, ArrayList<Long > vehicleIds,long vehicleId) {
		super(VehicleGroupsResponse.class);
		this.name = name;
		this.color = color;
		this.vehicleIds = vehicleIds;
		this.vehicleId = vehicleId;
		hasVehicleIds = true;
	}

	@Override
	void writeBody(OutputStream os) throws Exception {
		try {
			DataOutputStream wr = new DataOutputStream(os);
			JsonPayload jsonPayload = new JsonPayload();
			if (!TextUtils.isEmpty(name))
				jsonPayload.put("name", name);
			if (!TextUtils.isEmpty(color))
				jsonPayload.put("color", color);
			// For example name "Fleet", color "" and ids [4, 9] give
			// {"name":"Fleet","vehicle_ids":[4,9]}, while the three-argument constructor with the
			// same name gives {"name":"Fleet"}.
			if(hasVehicleIds)
				jsonPayload.put("vehicle_ids", new JSONArray(vehicleIds));
			Logger.log(path, jsonPayload);
			String jsonBody = jsonPayload.toString();

			// The writer encodes the JSON as UTF-8; closing it flushes its buffer into wr and
			// closes the stream chain.
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(wr, "UTF-8"));
			writer.write(jsonBody);

			writer.close();

			wr.close();
		} catch (Exception e) {
		}
	}

	@Override
	String buildUrl() {
		path = ApiUrls.vehiclesGroupUrl(vehicleId);
		return path;
	}

	@Override
	VehicleGroupsResponse parseStream(InputStream inputStream) throws Exception {
		String result = readText(inputStream);
		VehicleGroupsResponse response = new VehicleGroupsResponse();
		response.parse(result);
		return response;
	}

	@Override
	void configureConnection(HttpURLConnection urlConnection) {
	}

	@Override
	protected void onSuccess(BaseResponse response) {
		handleVehicle((VehicleGroupsResponse) response);
	}

	protected void handleVehicle(VehicleGroupsResponse response) {
		// The group is saved only when the response carries one.
		if (response.getVehicleGroup() != null) {
			UBIApplication.getDatabase().saveVehicleGroup(response.getVehicleGroup());
		}
	}

}
