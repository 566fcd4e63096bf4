/*
 * Shows decoded details, specs, fuel economy and prices for one vehicle. newInstance packs the
 * vehicle id, odometer and image URL into the arguments. onCreate restores them from saved state
 * first and from the arguments second, and onSaveInstanceState writes them back under the same
 * keys. Every resume sends a RiskConfigRequest whose shared listener either fills the sections
 * through showVinInfo or, after a failure, sends a DriverRequest. Within each section, a row whose
 * value is empty or not positive is hidden through its parent view.
 */
package com.obromex.ubi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obromex.dd.request.DriverRequest;
import com.obromex.dd.networking.request.RiskConfigRequest;
import com.obromex.dd.networking.responses.VinInfoResponse;
import com.obromex.dd.networking.model.Price;
import com.obromex.dd.networking.model.Vehicle;
import com.obromex.dd.networking.model.VinInfo;
import com.obromex.dd.networking.model.Year;
import com.obromex.ubi.utils.AnalyticsTracker;
import com.obromex.ubi.utils.NetworkErrorHandler;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.selective.drive.R;

import java.text.NumberFormat;
import java.util.Locale;

public class VehicleInformationFragment extends Fragment {
    /**
     * Stays 0 when neither saved state nor the arguments supply an id, and is then sent as 0 in
     * both requests.
     */
    private long vehicleId = 0;
    private float odometer;
    private String carImageUrl;
    private SpiceManager spiceManager;
    private LinearLayout infoSection,specsSection, mpgSection,priceSection;
    private RequestListener<VinInfoResponse> infoListener;
    private TextView carModelText,makeText,modelText,yearText,vinText,marketText,epaClassText,sizeText,bodyTypeText,styleText,vehicleTypeText,
            doorsText,baseMsrpText,baseInvoiceText,deliveryChargesText,usedTmvRetailText,usedPrivatePartyText,usedTradeInText,
            matchingTypeText,mpgHighwayText,mpgCityText;
    private View mainContent,progressView;
    private ImageView carIcon;
    private NumberFormat currencyFormat;

    public VehicleInformationFragment() {
    }

    /**
     * The values go into the arguments Bundle, which the framework keeps when it recreates the
     * fragment, and onCreate reads them back from there.
     */
    public static VehicleInformationFragment newInstance(long _id, float odometer, String carImageUrl) {
        VehicleInformationFragment fragment = new VehicleInformationFragment();
        Bundle args = new Bundle();
        args.putLong("_id", _id);
        args.putFloat("odometer", odometer);
        args.putString("car_image", carImageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle fragmentArguments = getArguments();

        // Saved state wins over the arguments, so after recreation the values come from
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            vehicleId = savedInstanceState.getLong("_id");
            carImageUrl = savedInstanceState.getString("car_image");
            odometer = savedInstanceState.getFloat("odometer");
        } else if (fragmentArguments != null) {
            vehicleId = fragmentArguments.getLong("_id", 0L);
            carImageUrl = fragmentArguments.getString("car_image");
            odometer = fragmentArguments.getFloat("odometer");
        }

        // The request manager comes from the host cast to MainActivity; without an activity it
        // stays null.
        if(getActivity() != null)
            spiceManager = ((MainActivity) getActivity()).spiceManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vehicle_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);
        setupListener();
    }

    private void bindViews(View view) {
        View carInfo = view.findViewById(R.id.car_info);
        // US currency with no fraction digits, so a price of 24999 shows as $24,999.
        currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
        currencyFormat.setMaximumFractionDigits(0);
        carIcon = (ImageView)carInfo.findViewById(R.id.icon_car);
        carModelText = (TextView)carInfo.findViewById(R.id.tvModel);
        View vehicleInfo = view.findViewById(R.id.vehicle_info_block);
        infoSection = (LinearLayout)vehicleInfo.findViewById(R.id.vehicle_info_section);
        makeText = (TextView)vehicleInfo.findViewById(R.id.tv_make);
        modelText = (TextView)vehicleInfo.findViewById(R.id.tv_model);
        yearText = (TextView)vehicleInfo.findViewById(R.id.tv_year);
        vinText = (TextView)vehicleInfo.findViewById(R.id.tv_vin);
        specsSection = (LinearLayout)vehicleInfo.findViewById(R.id.vehicle_deteil_section);
        marketText = (TextView)vehicleInfo.findViewById(R.id.tv_market);
        epaClassText = (TextView)vehicleInfo.findViewById(R.id.tv_epa_class);
        sizeText = (TextView)vehicleInfo.findViewById(R.id.tv_vehicle_size);
        bodyTypeText = (TextView)vehicleInfo.findViewById(R.id.tv_primary_body_type);
        styleText = (TextView)vehicleInfo.findViewById(R.id.tv_vehicle_style);
        vehicleTypeText = (TextView)vehicleInfo.findViewById(R.id.tv_vehicle_type);
        doorsText = (TextView)vehicleInfo.findViewById(R.id.tv_num_doors);
        matchingTypeText = (TextView)vehicleInfo.findViewById(R.id.tv_matching_type);
        mpgSection = (LinearLayout)vehicleInfo.findViewById((R.id.mpg_section));
        mpgHighwayText = (TextView)vehicleInfo.findViewById(R.id.tv_mpg_highway);
        mpgCityText = (TextView)vehicleInfo.findViewById(R.id.tv_mpg_city);
        priceSection = (LinearLayout)vehicleInfo.findViewById(R.id.price_section);
        baseMsrpText = (TextView)vehicleInfo.findViewById(R.id.tv_base_msrp);
        baseInvoiceText = (TextView)vehicleInfo.findViewById(R.id.tv_base_invoice);
        deliveryChargesText = (TextView)vehicleInfo.findViewById(R.id.tv_delivery_charges);
        usedTmvRetailText = (TextView)vehicleInfo.findViewById(R.id.tv_used_tmv_retail);
        usedPrivatePartyText = (TextView)vehicleInfo.findViewById(R.id.tv_used_private_party);
        usedTradeInText = (TextView)vehicleInfo.findViewById(R.id.tv_used_trade_in);
        mainContent = view.findViewById(R.id.vw_main_content);
        progressView = view.findViewById(R.id.vw_progress);
    }

    /**
     * The progress view stays until infoListener hides it, either after a response or after a
     * no-network failure.
     */
    private void loadVehicleInfo() {
        showLoading();
        spiceManager.execute(new RiskConfigRequest(vehicleId),infoListener);
    }

    private void showLoading() {
        mainContent.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }
    private void hideLoading() {
        mainContent.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Non-empty text is capitalized word by word, so "compact car" becomes "Compact Car", and null
     * or empty text hides the row's parent. Nothing here makes a hidden row visible again, so a
     * row hidden on one load stays hidden on reloads from later resumes of the same view.
     */
    private void setTextOrHide(TextView view, String value) {
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(value))
            view.setText(org.apache.commons.lang3.text.WordUtils.capitalize(value));
        else {
            ((View)view.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Zero or negative prices hide the row; positive ones are shown through currencyFormat.
     */
    private void setPriceOrHide(TextView view, long value) {
        if(value > 0)
            view.setText(currencyFormat.format(value));
        else
            ((View)view.getParent()).setVisibility(View.GONE);
    }
    /**
     * Used for the year: 0, passed when the response has no year entry, hides the row.
     */
    private void setNumberOrHide(TextView view, long value) {
        if(value > 0)
            view.setText(String.valueOf(value));
        else
            ((View)view.getParent()).setVisibility(View.GONE);
    }

    /**
     * The title is set only when a year entry exists and make and model are present. It is built
     * from the first year entry followed by the make and model names, so "2015 Make Model".
     */
    private void showVinInfo(VinInfo vinInfo) {
        if(!vinInfo.getYears().isEmpty() && vinInfo.getMake() != null && vinInfo.getModel() != null ) {
            setTextOrHide(carModelText, vinInfo.getYears().get(0).getYear() + " " +
                    vinInfo.getMake().getName() + " " +
                    vinInfo.getModel().getName());
        }
        Vehicle veh = null;
        if (getActivity() != null)
            veh = ((MainActivity) getActivity()).getVehicle();
        // The basic section is hidden only when the response lacks its required fields and the
        // host vehicle has no VIN either; a stored VIN alone keeps the section shown.
        if(! vinInfo.hasRequiredFields() && (veh == null || !org.apache.commons.lang3.StringUtils.isNotEmpty(veh.getCarVin()))) {
            infoSection.setVisibility(View.GONE);
        } else {
            setTextOrHide(makeText, vinInfo.getMake().getName());
            setTextOrHide(modelText, vinInfo.getModel().getName());
            setNumberOrHide(yearText, vinInfo.getYears().size() > 0 ? vinInfo.getYears().get(0).getYear() : 0L);
            // The VIN row prefers the response's VIN and falls back to the host vehicle's; with
            // neither, the row is left unchanged.
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(vinInfo.getVin()))
                setTextOrHide(vinText, vinInfo.getVin());
            else if(veh != null && org.apache.commons.lang3.StringUtils.isNotEmpty(veh.getCarVin()))
                setTextOrHide(vinText, veh.getCarVin());
        }
        // The specs rows are filled when isIncomplete() returns true; otherwise the whole specs
        // section is hidden.
        if(vinInfo.isIncomplete()){
            setTextOrHide(marketText,vinInfo.getCategories().getMarket());
            setTextOrHide(epaClassText,vinInfo.getCategories().getEpaClass());
            setTextOrHide(sizeText,vinInfo.getCategories().getVehicleSize());
            setTextOrHide(bodyTypeText,vinInfo.getCategories().getPrimaryBodyType());
            setTextOrHide(styleText,vinInfo.getCategories().getVehicleStyle());
            setTextOrHide(vehicleTypeText,vinInfo.getCategories().getVehicleType());
            setTextOrHide(matchingTypeText,vinInfo.getMatchingType());
            setTextOrHide(doorsText,vinInfo.getNumOfDoors());
        }else{
            specsSection.setVisibility(View.GONE);
        }

        // The MPG section is hidden as a whole when the response has no MPG data; otherwise each
        // empty reading hides only its own row.
        if(vinInfo.getMpg() == null || ! vinInfo.getMpg().hasAnyValue()){
            mpgSection.setVisibility(View.GONE);
        } else {
            setTextOrHide(mpgHighwayText,vinInfo.getMpg().getHighway());
            setTextOrHide(mpgCityText,vinInfo.getMpg().getCity());
        }
        // Prices follow the same pattern: a missing or empty price object hides the section, and
        // each price of 0 hides only its row.
        Price price = vinInfo.getPrice();
        if(price == null || ! price.hasValues()){
            priceSection.setVisibility(View.GONE);
        } else {
            setPriceOrHide(baseMsrpText,price.getBaseMsrp());
            setPriceOrHide(baseInvoiceText,price.getBaseInvoice());
            setPriceOrHide(deliveryChargesText,price.getDeliveryCharges());
            setPriceOrHide(usedTmvRetailText,price.getUsedTmvRetail());
            setPriceOrHide(usedPrivatePartyText,price.getUsedPrivateParty());
            setPriceOrHide(usedTradeInText,price.getUsedTradeIn());
        }
        // The image is cached in memory and on disk, and the car_icon drawable is shown for an
        // empty URL or a failed load.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.car_icon)
                .showImageOnFail(R.drawable.car_icon)
                .build();
        ImageLoader.getInstance().displayImage(carImageUrl,carIcon,displayOptions);
        // An empty URL also switches the icon to FIT_CENTER scaling.
        if(carImageUrl.isEmpty())
            carIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private void setupListener() {
        // One listener serves both the RiskConfigRequest and the DriverRequest fallback, so every
        // result goes through handleVinInfo.
        infoListener = new RequestListener<VinInfoResponse>() {
            @Override
            public void onRequestSuccess(VinInfoResponse infoResponse) {
                handleVinInfo(infoResponse);
            }
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // On failure the VIN info stored by the last load is read from the database with
                // the same listener. Offline that read fails too, so the loading ends instead.
                NetworkErrorHandler.handleSpiceException(spiceException, getActivity(), spiceException.getMessage());
                if (spiceException instanceof NoNetworkException) hideLoading();
                else spiceManager.execute(new DriverRequest(vehicleId),infoListener);
            }

            public void handleVinInfo(VinInfoResponse infoResponse) {
                // A response with no VinInfo is also treated as an error. In that case a toast
                // shows only a non-empty message.
                if (!TextUtils.isEmpty(infoResponse.getModel().getErrorMessage()) || infoResponse.getVinInfo() == null) {
                    hideLoading();
                    if (!TextUtils.isEmpty(infoResponse.getModel().getErrorMessage()))
                        Toast.makeText(getActivity(), infoResponse.getModel().getErrorMessage(),Toast.LENGTH_LONG).show();
                } else {
                    // Sections are filled before the progress view is hidden, so the content
                    // appears already populated.
                    showVinInfo(infoResponse.getVinInfo());
                    hideLoading();
                }
            }
        };
    }

    @Override
    public void onResume() {
        // loadVehicleInfo runs on every resume, so returning to this screen always fetches again.
        AnalyticsTracker.trackScreenView(getActivity(), "Vehicle Information Screen");
        loadVehicleInfo();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreate, or the value is lost when the fragment is
        // recreated.
        outState.putLong("_id", vehicleId);
        outState.putFloat("odometer", odometer);
        outState.putString("car_image", carImageUrl);

        super.onSaveInstanceState(outState);
    }
}
