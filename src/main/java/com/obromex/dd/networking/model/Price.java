/*
 * Holds the prices of a vehicle as six whole-number amounts, plus an estimate flag and a rating.
 * fromJson fills them from a JSON object, and hasValues tells whether any amount is usable.
 * writeToParcel and the Parcel constructor move the eight values in one fixed order, and CREATOR
 * rebuilds a Price from that.
 */
package com.obromex.dd.networking.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Prices of a decoded vehicle in whole dollars, with the TMV estimate flag and rating.
 */
public class Price implements Parcelable {
    /**
     * hasValues treats zero and negative amounts as no price.
     */
    private long baseMsrp;
    private long baseInvoice;
    private long deliveryCharges;
    private long usedTmvRetail;
    private long usedPrivateParty;
    private long usedTradeIn;
    private boolean estimateTmv;
    private float tmvRecommendedRating;

    public Price() {
    }

    public long getBaseMsrp() {
        return baseMsrp;
    }

    public void setBaseMsrp(long baseMsrp) {
        this.baseMsrp = baseMsrp;
    }

    public long getBaseInvoice() {
        return baseInvoice;
    }

    public void setBaseInvoice(long baseInvoice) {
        this.baseInvoice = baseInvoice;
    }

    public long getDeliveryCharges() {
        return deliveryCharges;
    }

    public void setDeliveryCharges(long deliveryCharges) {
        this.deliveryCharges = deliveryCharges;
    }

    public long getUsedTmvRetail() {
        return usedTmvRetail;
    }

    public void setUsedTmvRetail(long usedTmvRetail) {
        this.usedTmvRetail = usedTmvRetail;
    }

    public long getUsedPrivateParty() {
        return usedPrivateParty;
    }

    public void setUsedPrivateParty(long usedPrivateParty) {
        this.usedPrivateParty = usedPrivateParty;
    }

    public long getUsedTradeIn() {
        return usedTradeIn;
    }

    public void setUsedTradeIn(long usedTradeIn) {
        this.usedTradeIn = usedTradeIn;
    }

    public boolean isEstimateTmv() {
        return estimateTmv;
    }

    public void setEstimateTmv(boolean estimateTmv) {
        this.estimateTmv = estimateTmv;
    }

    public float getTmvRecommendedRating() {
        return tmvRecommendedRating;
    }

    public void setTmvRecommendedRating(float tmvRecommendedRating) {
        this.tmvRecommendedRating = tmvRecommendedRating;
    }

    /** True when at least one price is known (above zero). */
    public boolean hasValues() {
        // The flag and the rating are not checked. Example: every amount is 0 except usedTradeIn =
        // 1500, which gives true; all amounts 0 with estimateTmv true gives false.
        return baseMsrp > 0 || baseInvoice > 0 || deliveryCharges > 0
                || usedTmvRetail > 0 || usedPrivateParty > 0 || usedTradeIn > 0;
    }

    /** Missing amounts become 0 and a missing rating 0. */
    public static Price fromJson(JSONObject jsonObject) {
        // jsonObject must not be null, because it is dereferenced without a check.
        Price price = new Price();
        // optLong keeps only the whole part of a number with a fraction, so 15999.9 becomes 15999.
        price.baseMsrp = jsonObject.optLong("baseMSRP");
        price.baseInvoice = jsonObject.optLong("baseInvoice");
        price.deliveryCharges = jsonObject.optLong("deliveryCharges");
        price.usedTmvRetail = jsonObject.optLong("usedTmvRetail");
        price.usedPrivateParty = jsonObject.optLong("usedPrivateParty");
        price.usedTradeIn = jsonObject.optLong("usedTradeIn");
        price.estimateTmv = jsonObject.optBoolean("estimateTmv");
        // The rating is narrowed from double to float, so digits beyond about seven significant
        // places are lost.
        price.tmvRecommendedRating = (float) jsonObject.optDouble("tmvRecommendedRating", 0);
        return price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor, because the six
        // longs cannot be told apart in the parcel.
        dest.writeLong(baseMsrp);
        dest.writeLong(baseInvoice);
        dest.writeLong(deliveryCharges);
        dest.writeLong(usedTmvRetail);
        dest.writeLong(usedPrivateParty);
        dest.writeLong(usedTradeIn);
        // The boolean is written as a byte of 1 or 0.
        dest.writeByte(estimateTmv ? (byte) 1 : (byte) 0);
        dest.writeFloat(tmvRecommendedRating);
    }

    protected Price(Parcel in) {
        baseMsrp = in.readLong();
        baseInvoice = in.readLong();
        deliveryCharges = in.readLong();
        usedTmvRetail = in.readLong();
        usedPrivateParty = in.readLong();
        usedTradeIn = in.readLong();
        // Any nonzero byte reads back as true.
        estimateTmv = in.readByte() != 0;
        tmvRecommendedRating = in.readFloat();
    }

    public static final Parcelable.Creator<Price> CREATOR = new Parcelable.Creator<Price>() {
        @Override
        public Price createFromParcel(Parcel source) {
            return new Price(source);
        }

        @Override
        public Price[] newArray(int size) {
            return new Price[size];
        }
    };
}
