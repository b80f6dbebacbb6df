/*
 * Drives MainActivity and ViewActivity under Robolectric as a user would, clicking views, idling
 * the main looper and reading back started intents, dialogs, toasts and view visibility. The paid
 * state is a boolean under the SKU key in the private preferences file app_settings, which
 * markPaid writes and PaymentsUtil.isPaymentComplete is expected to read. Robolectric gives each
 * test a fresh application, so counts of starts and unbound connections begin at zero in every
 * test.
 */
package com.example.greatbritain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.example.greatbritain.payments.PaymentsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.galsalix.biology_app.R;

// Starts the app as Android does, with Play's billing service (the stand-in) bound for PaymentsUtil.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Product id of the ad-free purchase; a purchase result counts only when its productId equals
     * it.
     */
    private static final String SKU = "buy_noads_example";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindUnpaidBilling() {
        bindBilling(new InAppBillingService(app));
    }

    /**
     * Keyed on this intent's action and package; a later call for the same intent replaces the
     * service, which is how freshStartRestoresAnOwnedPurchase makes the SKU owned.
     */
    private void bindBilling(InAppBillingService service) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), service);
    }

    private MainActivity start() {
        // setup runs create through resume and visible, so onCreate and onResume have both run
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle() {
        // Runs tasks queued on the main looper, so work posted by clicks or filters takes effect
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void markPaid() {
        // commit writes synchronously, so the next start already sees the flag.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean(SKU, true).commit();
    }

    @Test
    public void listShowsTheTopicsAndTheButtons() {
        MainActivity activity = start();
        ListAdapter topics = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        // Items are numbered from 1, so position 74 holds topic 75.
        assertEquals(75, topics.getCount());
        assertEquals("1. Растительная клетка, ее строение", topics.getItem(0));
        assertEquals("75. Учение о биосфере", topics.getItem(74));
        assertTrue(activity.findViewById(R.id.buttonHeart).isShown());
        assertTrue(activity.findViewById(R.id.buttonDollar).isShown());
    }

    @Test
    public void filterKeepsTheTopicsWithAWordStartingSo() throws InterruptedException {
        ListView list = start().findViewById(R.id.listView);
        list.setFilterText("класс");
        // The filter runs on a worker thread and posts its result, so this polls up to 250 × 20 ms
        // = 5 s while the count is still 75.
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 75; i++) {
            Thread.sleep(20);
            idle();
        }
        // ArrayAdapter keeps an item when its text or any space-separated word of it starts with
        // the prefix, ignoring case: topic 17 matches through its later word Класс.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("17. Цветковые растения. Класс однодольные", list.getAdapter().getItem(0));
        assertEquals("33. Класс Млекопитающие (Звери)", list.getAdapter().getItem(6));
    }

    @Test
    public void itemOpensItsTopic() {
        // The topic text omits the list's number, so position 0 opens text starting Растительная
        // клетка, not 1.
        String[][] topics = {{"0", "Растительная клетка"}, {"74", "Учение о биосфере"}};
        for (String[] topic : topics) {
            MainActivity activity = start();
            int position = Integer.parseInt(topic[0]);
            ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, position, position);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(topic[0], intent.getStringExtra("defStrID"));
            ViewActivity view = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
            String text = ((TextView) view.findViewById(R.id.textView)).getText().toString();
            assertTrue(text, text.startsWith(topic[1]));
        }
    }

    /**
     * Clicks the heart, checks the rating dialog cannot be cancelled, presses the given button and
     * returns the activity it started, or null if none.
     */
    private Intent rate(MainActivity activity, int button) {
        activity.findViewById(R.id.buttonHeart).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Оценка приложения", shadowOf(dialog).getTitle());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void heartOpensTheMarketOrOnlyCloses() {
        MainActivity activity = start();
        assertNull(rate(activity, AlertDialog.BUTTON_NEGATIVE));
        Intent market = rate(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=ru.galsalix.biology_app", market.getDataString());
    }

    @Test
    public void heartOpensThePlayPageWithoutAMarketApp() {
        Intent page = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=ru.galsalix.biology_app"));
        // With checkActivities on, an intent no activity resolves throws
        // ActivityNotFoundException; only the https page resolves, so the market intent fails and
        // the page is expected instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, new ResolveInfo());
        shadowOf(app).checkActivities(true);
        assertEquals(page.getData(), rate(start(), AlertDialog.BUTTON_POSITIVE).getData());
    }

    @Test
    public void dollarAsksPlayToBuyTheAdFreeVersion() {
        MainActivity activity = start();
        activity.findViewById(R.id.buttonDollar).performClick();
        idle();
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(555, request.requestCode);
        // Fires the PendingIntent from getBuyIntent; its sku extra shows which product the
        // activity asked for.
        request.send();
        assertEquals(SKU, shadowOf(app).getNextStartedActivity().getStringExtra("sku"));
    }

    private static Intent purchase(String data) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", data);
    }

    @Test
    public void purchaseResultSavesOnlyABoughtProduct() {
        MainActivity activity = start();
        String bought = "{\"productId\":\"" + SKU + "\"}";
        // A cancelled result and an OK one for another product must both leave the flag unset;
        // only an OK result naming SKU sets it.
        shadowOf(activity).callOnActivityResult(555, Activity.RESULT_CANCELED, purchase(bought));
        shadowOf(activity).callOnActivityResult(555, Activity.RESULT_OK, purchase("{\"orderId\":\"1\"}"));
        assertFalse(PaymentsUtil.isPaymentComplete(app));
        shadowOf(activity).callOnActivityResult(555, Activity.RESULT_OK, purchase(bought));
        idle();
        assertTrue(PaymentsUtil.isPaymentComplete(app));
        assertEquals("Спасибо за покупку!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.AdView).getVisibility());
    }

    // getPurchases runs on PaymentsUtil's own thread, which unbinds the service when it is done
    private void awaitPurchaseChecks(int checks) throws InterruptedException {
        // Each start unbinds once after its check, so the count accumulates: the second start
        // waits for 2.
        for (int i = 0; i < 250 && shadowOf(app).getUnboundServiceConnections().size() < checks; i++) {
            Thread.sleep(20);
        }
        assertEquals(checks, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void freshStartRestoresAnOwnedPurchase() throws InterruptedException {
        start();
        awaitPurchaseChecks(1);
        assertFalse(PaymentsUtil.isPaymentComplete(app));
        // Replaces the bound service; the base answer's empty list gains SKU, so it reports the
        // product as owned.
        bindBilling(new InAppBillingService(app) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
                owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(SKU);
                return owned;
            }
        });
        start();
        awaitPurchaseChecks(2);
        assertTrue(PaymentsUtil.isPaymentComplete(app));
    }

    @Test
    public void adsShowOnlyWhileUnpaid() {
        // Kept as a controller so the same activity can be paused and resumed after markPaid,
        // checking that resuming alone hides the banner.
        ActivityController<MainActivity> unpaid = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(unpaid.get().findViewById(R.id.AdView).isShown());
        markPaid();
        unpaid.pause().resume();
        assertEquals(View.GONE, unpaid.get().findViewById(R.id.bannerLayout).getVisibility());
        assertEquals(View.GONE, start().findViewById(R.id.bannerLayout).getVisibility());
    }

    @Test
    public void thirdUnpaidStartRemindsOnceToDisableAds() {
        start();
        start();
        // Two unpaid starts show no dialog; the third shows the Реклама reminder, whose positive
        // button starts the same 555 buy request.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        MainActivity third = start();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Реклама", shadowOf(reminder).getTitle());
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(555, shadowOf(third).getLastIntentSenderRequest().requestCode);
        // Clearing the latest dialog lets null after the fourth start show the reminder came only
        // once.
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void paidStartsAreNeverReminded() {
        // Paid before the first start, so even the third start gets no dialog.
        markPaid();
        start();
        start();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
