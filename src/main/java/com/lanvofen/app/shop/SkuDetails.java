/*
 * Holds one product's store listing, parsed from the JSON string that BillingHelper takes from
 * each library SkuDetails. Every value is read with optString or optLong, so a missing key yields
 * an empty string or 0. Only text that is not a JSON object throws. Besides the getters, it builds
 * a free-trial label from a period string such as "P3D", in English, German or Spanish. Other
 * languages fall back to English singular words.
 */
package com.lanvofen.app.shop;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    /**
     * Original JSON, kept only for toString.
     */
    private final String mJson;
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final String mIntroductoryPrice;
    /**
     * Price in millionths of the currency unit, for example 1990000 for 1.99; 0 when the key is
     * absent.
     */
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mFreeTrialPeriod;
    private final String mTitle;
    private final String mDescription;
    private final String mSubscriptionPeriod;

    /**
     * Throws JSONException only when the text does not parse as a JSON object; a missing key never
     * throws.
     */
    public SkuDetails(String json) throws JSONException {
        mJson = json;
        JSONObject jsonObject = new JSONObject(mJson);

        mSku = jsonObject.optString("productId");
        mType = jsonObject.optString("type");
        mPrice = jsonObject.optString("price");
        mIntroductoryPrice = jsonObject.optString("introductoryPrice");
        mPriceAmountMicros = jsonObject.optLong("price_amount_micros");
        mPriceCurrencyCode = jsonObject.optString("price_currency_code");
        mFreeTrialPeriod = jsonObject.optString("freeTrialPeriod");
        mTitle = jsonObject.optString("title");
        mDescription = jsonObject.optString("description");
        mSubscriptionPeriod = jsonObject.optString("subscriptionPeriod");
    }

    /**
     * Picks the singular or plural word for a language code. For any other language it returns the
     * English singular, even when the plural is asked for.
     */
    private String getDayLocalized(String language, boolean multiDay) {
        switch (language) {
            case "en":
                return multiDay ? "days" : "day";
            case "de":
                return multiDay ? "Tage" : "Tag";
            case "es":
                return multiDay ? "Días" : "Día";
            default:
                return "day";
        }
    }

    private String getWeekLocalized(String language, boolean multiWeek) {
        switch (language) {
            case "en":
                return multiWeek ? "weeks" : "week";
            case "de":
                return multiWeek ? "Wochen" : "Woche";
            case "es":
                return multiWeek ? "Semanas" : "Semana";
            default:
                return "week";
        }
    }

    private String getMonthLocalized(String language, boolean multiMonth) {
        switch (language) {
            case "en":
                return multiMonth ? "months" : "month";
            case "de":
                return multiMonth ? "Monate" : "Monat";
            case "es":
                return multiMonth ? "Meses" : "Mes";
            default:
                return "month";
        }
    }

    private String getYearLocalized(String language, boolean multiYear) {
        switch (language) {
            case "en":
                return multiYear ? "years" : "year";
            case "de":
                return multiYear ? "Jahre" : "Jahr";
            case "es":
                return multiYear ? "Años" : "Año";
            default:
                return "year";
        }
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getIntroductoryPrice() {
        return mIntroductoryPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getSubscriptionPeriod() {
        return mSubscriptionPeriod;
    }

    /**
     * Returns null when there is no trial. It reads the count from index 1 and the unit letter
     * from index 2. In English, "P3D" gives "3 days", and weeks become days, so "P1W" gives "7
     * days". An unknown unit returns the raw period string.
     */
    public String getFreeTrialDescriptionLocalized() {
        String localized = null;

        if (hasFreeTrialPeriod()) {
            String language = Locale.getDefault().getLanguage();
            String shortLanguage = language;
            boolean shortAvailable = language.contains("-");
            if (shortAvailable) {
                shortLanguage = language.split("-")[0];
            }
            String amount = String.valueOf(mFreeTrialPeriod.charAt(1));
            String intervalSign = String.valueOf(mFreeTrialPeriod.charAt(2));
            int amountInteger = Integer.parseInt(amount);
            // Only a count above 1 selects the plural; the week case always uses the plural day
            // word.
            boolean multiPeriod = amountInteger > 1;
            switch (intervalSign) {
                case "D":
                    localized = amount + " " + getDayLocalized(shortLanguage, multiPeriod);
                    break;
                case "W":
                    int daysAmount = amountInteger * 7;
                    String daysAmountString = String.valueOf(daysAmount);
                    localized = daysAmountString + " " + getDayLocalized(shortLanguage, true);
                    break;
                case "M":
                    localized = amount + " " + getMonthLocalized(shortLanguage, multiPeriod);
                    break;
                case "Y":
                    localized = amount + " " + getYearLocalized(shortLanguage, multiPeriod);
                    break;
                default:
                    localized = mFreeTrialPeriod;
                    break;
            }
        }

        return localized;
    }

    /**
     * True for any non-empty value; an absent key parses as empty, which gives false.
     */
    public Boolean hasIntroductoryPrice() {
        return getIntroductoryPrice().length() > 0;
    }

    /**
     * Same rule for the trial period; getFreeTrialDescriptionLocalized checks this before reading
     * characters.
     */
    public Boolean hasFreeTrialPeriod() {
        return mFreeTrialPeriod.length() > 0;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
