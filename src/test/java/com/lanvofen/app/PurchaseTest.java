/*
 * Tests the in-app purchase bridge against a scripted billing client whose catalogue is filled
 * with addProduct before each test and which completes a purchase only after payNextPurchase. It
 * covers product info lookups, the guard on init, purchase replies, and the listing of a paid
 * purchase after a restart. It also covers free-trial text localised in SkuDetails and the private
 * price parsing used for revenue. Tests change the default locale, so it is saved at construction
 * and restored after each test.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.lanvofen.app.api.InAppPurchaseAPI;
import com.lanvofen.app.host.AppHost;
import com.lanvofen.app.shop.SkuDetails;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PurchaseTest extends AppTest {

    /**
     * The three products differ in their optional fields: a free trial period, an introductory
     * price, or neither, which decides the extra fields in the info reply.
     */
    private static final String TRIAL = "{\"productId\":\"premium_trial\",\"type\":\"subs\",\"price\":\"€4,99\","
            + "\"price_amount_micros\":4990000,\"price_currency_code\":\"EUR\",\"title\":\"Premium\",\"freeTrialPeriod\":\"P3D\"}";
    private static final String INTRO = "{\"productId\":\"intro_month\",\"type\":\"subs\",\"price\":\"€9,99\","
            + "\"price_amount_micros\":9990000,\"price_currency_code\":\"EUR\",\"title\":\"Month\",\"introductoryPrice\":\"€0,99\"}";
    private static final String COINS = "{\"productId\":\"coins\",\"type\":\"inapp\",\"price\":\"€1,99\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\",\"title\":\"Coins\"}";
    /**
     * Type and product id pairs; unknown is not in the catalogue.
     */
    private static final Object[][] ASKED = {{"subs", "premium_trial"}, {"subs", "intro_month"}, {"inapp", "coins"}, {"inapp", "unknown"}};

    private final Locale deviceLocale = Locale.getDefault();

    @Before
    public void storeCatalogue() throws Exception {
        BillingClient.addProduct(TRIAL);
        BillingClient.addProduct(INTRO);
        BillingClient.addProduct(COINS);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void productsInfoAnswersTheCatalogueInTheOrderAskedEvenBeforeInit() {
        Locale.setDefault(Locale.US);
        AppHost host = AppHost.launch();

        // The reply keeps the order asked and works before init. The trial adds "0" for its
        // missing intro price plus its trial text, the intro product adds its intro price, the
        // plain product gets three fields, and unknown is left out.
        assertEquals("[true,[[\"subs\",\"premium_trial\",\"€4,99\",\"0\",\"3 days\"],[\"subs\",\"intro_month\",\"€9,99\",\"€0,99\"],"
                + "[\"inapp\",\"coins\",\"€1,99\"]]]", answer(host, "JsGetProductsInfo", (Object[]) ASKED));

        // The trial text follows the locale at request time: the same P3D becomes 3 Tage under
        // German.
        Locale.setDefault(Locale.GERMANY);
        host.send(command("JsGetProductsInfo", "cb", (Object) ASKED[0]));
        assertEquals("3 Tage", host.reply("cb").params.optJSONArray(1).optJSONArray(0).optString(4));
    }

    @Test
    public void initAnswersTrueAndASecondCallWhileItRunsIsInProgress() {
        AppHost host = AppHost.launch();
        // Both inits go out together, so the second arrives while the first still runs.
        host.send(command("JsInAppPurchaseInit", "first"), command("JsInAppPurchaseInit", "second"));

        assertEquals("[false,\"ERR_IN_PROGRESS\"]", host.reply("second").params.toString());
        // Discards the first init's reply so the next answer reads a fresh one.
        host.replies();
        assertEquals("[true]", answer(host, "JsInAppPurchaseInit"));
    }

    @Test
    public void purchasesNeedInitAndEndUnpaidInTheStore() {
        AppHost host = AppHost.launch();
        // Listing and buying fail before init; the purchase reply echoes type and product id ahead
        // of the error.
        assertEquals("[false,\"ERR_IN_APP_PURCHASE_NOT_INITIALIZED\"]", answer(host, "JsPurchasedProducts", (Object) ASKED[2]));
        assertEquals("[\"inapp\",\"coins\",false,\"ERR_IN_APP_PURCHASE_NOT_INITIALIZED\"]", answer(host, "JsInAppPurchase", "inapp", "coins"));

        answer(host, "JsInAppPurchaseInit");
        assertEquals("[true,[]]", answer(host, "JsPurchasedProducts", (Object[]) ASKED));
        // Without payNextPurchase the store ends the purchase as USER_CANCELED.
        assertEquals("[\"inapp\",\"coins\",false,\"USER_CANCELED\"]", answer(host, "JsInAppPurchase", "inapp", "coins"));
        // A product missing from the catalogue ends with DATA ERROR.
        assertEquals("[\"inapp\",\"nothing\",false,\"DATA ERROR\"]", answer(host, "JsInAppPurchase", "inapp", "nothing"));
    }

    @Test
    public void paidPurchaseIsListedAfterTheNextStart() throws Exception {
        AppHost host = AppHost.launch();
        answer(host, "JsInAppPurchaseInit");
        BillingClient.payNextPurchase();
        // Seconds, to match the purchase time listed later.
        long before = System.currentTimeMillis() / 1000;

        host.send(command("JsInAppPurchase", "cb", "subs", "premium_trial"));
        JSONArray paid = host.reply("cb").params;
        assertEquals("subs", paid.get(0));
        assertEquals("premium_trial", paid.get(1));
        assertTrue(paid.getString(2).length() > 0);
        assertEquals(true, paid.get(3));
        // A second purchase of the same product is sent and its reply dropped; the info reply
        // below is unchanged by it.
        host.send(command("JsInAppPurchase", "cb", "subs", "premium_trial"));
        host.replies();
        assertEquals("[true,[[\"subs\",\"premium_trial\",\"€4,99\",\"0\",\"3 days\"]]]", answer(host, "JsGetProductsInfo", (Object) ASKED[0]));

        // After a restart, init must run again before listing.
        host = host.restart();
        answer(host, "JsInAppPurchaseInit");
        host.send(command("JsPurchasedProducts", "cb", (Object[]) ASKED));
        JSONArray listed = host.reply("cb").params.getJSONArray(1);
        assertEquals(1, listed.length());
        assertEquals("premium_trial", listed.getJSONArray(0).get(1));
        // The listed purchase carries its time in seconds, at or after the moment taken before
        // buying.
        assertTrue(Long.parseLong(listed.getJSONArray(0).getString(2)) >= before);
    }

    @Test
    public void freeTrialTextForEachPeriodAndLanguage() throws Exception {
        // Each case is language, ISO 8601 period and expected text; weeks are given in days, so
        // P1W is 7 days and P2W is 14 Tage.
        String[][] cases = {{"en", "P3D", "3 days"}, {"en", "P1D", "1 day"}, {"en", "P1W", "7 days"}, {"en", "P2M", "2 months"},
                {"en", "P1Y", "1 year"}, {"de", "P1M", "1 Monat"}, {"de", "P2W", "14 Tage"}, {"de", "P1Y", "1 Jahr"},
                {"es", "P3D", "3 Días"}, {"es", "P6M", "6 Meses"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0]));
            SkuDetails details = new SkuDetails("{\"productId\":\"p\",\"freeTrialPeriod\":\"" + c[1] + "\"}");
            // The language and period lead the failure message, so a failing case can be told
            // apart from the rest.
            assertEquals(c[0] + " " + c[1], c[2], details.getFreeTrialDescriptionLocalized());
        }
    }

    @Test
    public void revenuePriceIsReadFromTheLocalizedPrice() throws Exception {
        // formatPrice is private and is reached by reflection.
        Method formatPrice = InAppPurchaseAPI.class.getDeclaredMethod("formatPrice", String.class);
        formatPrice.setAccessible(true);
        InAppPurchaseAPI api = new InAppPurchaseAPI();
        // The decimal comma becomes a dot and the currency sign is dropped; in the next case the
        // spaces and the currency text are stripped too.
        assertEquals("4.99", formatPrice.invoke(api, "€4,99"));
        assertEquals("9.99", formatPrice.invoke(api, " US$ 9.99 "));
        // A grouped price is not a number, so the revenue event falls back to the micros.
        assertEquals("1.234.56", formatPrice.invoke(api, "1.234,56 €"));
    }
}
