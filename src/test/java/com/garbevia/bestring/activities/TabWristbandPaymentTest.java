package com.garbevia.bestring.activities;

import static com.garbevia.bestring.activities.EMVActivityTest.await;
import static com.garbevia.bestring.activities.TabPaymentActivityTest.completed;
import static com.garbevia.bestring.activities.TabPaymentActivityTest.payFirstTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.userinterface.SelectCashlessMethodDialog;
import com.garbevia.bestring.userinterface.TipDetailDialog;
import com.garbevia.bestring.userinterface.VerifyRFIDDialog;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.standin.AppServer;
import com.garbevia.standin.StandIns;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Ann's $10 tab closed by a wristband tapped on the NFC reader: its card with the PIN, or its item tokens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class TabWristbandPaymentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started in pay; tearDown stops it after each test.
     */
    private AppServer server;

    @After
    public void tearDown() {
        // menu is a static on the other test class, so resetting it here keeps these settings from
        // reaching later tests.
        TabPaymentActivityTest.menu = "";
        server.stop();
    }

    /** The server's list file for the event, the tab screen for Ann under these settings, the tab. */
    private TabPaymentActivity pay(String list, String row, String settings) throws Exception {
        // The folder name picks the list: tags for card wristbands, storedvalue for token and
        // funds rows. The file is named by the table for event Fest, the event in payFirstTab's
        // menu.
        StandIns.write(new File(tmp.getRoot(), list + "/" + GeneralUtilities.getRFIDTableName("Fest") + ".csv"), row);
        server = StandIns.app(tmp.getRoot());
        TabPaymentActivityTest.menu = settings;
        return payFirstTab("Ann");
    }

    private static Dialog tap(TabPaymentActivity pay, Class<? extends Dialog> expected) throws Exception {
        // onNewIntent is called directly; the five ID bytes read as hex give 04A1B2C3D4, the tag
        // in each row.
        pay.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{4, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4}));
        // The test waits until a dialog of the expected class is the latest one and is showing,
        // then returns it.
        await(() -> expected.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void wristbandCardClosesTheTabWithItsPin() throws Exception {
        TabPaymentActivity pay = pay("tags", "04A1B2C3D4,a@b.c,4321,1,0,0\n", "<RealTime>YES</RealTime>");
        // The tag list service runs, and the test waits until it stops itself before the tap.
        ServiceController<RFIDTagListService> list = Robolectric.buildService(RFIDTagListService.class).create();
        await(() -> shadowOf(list.get()).isStoppedBySelf());
        // The tip dialog is accepted with no tip, which leads to the PIN check.
        tap(pay, TipDetailDialog.class).findViewById(R.id.tipOKBtn).performClick();
        Dialog verify = ShadowDialog.getLatestDialog();
        assertTrue(verify instanceof VerifyRFIDDialog);
        ((EditText) verify.findViewById(R.id.verifyRfidPin)).setText("4321");
        verify.findViewById(R.id.verifyRfidOKButton).performClick();
        assertEquals(Activity.RESULT_OK, completed(pay));
        String sent = server.transactions.get(server.transactions.size() - 1);
        // The upload names the tag and carries the untipped $10, and no open tab is left
        // afterwards.
        assertTrue(sent, sent.contains("<RFIDTAG>04A1B2C3D4</RFIDTAG>") && sent.contains("<Total>10.0</Total>"));
        assertEquals(null, pay.openTabs.getTabs(true, pay));
    }

    @Test
    public void itemTokensCloseTheTabWhateverTheCartHolds() throws Exception {
        TabPaymentActivity pay = pay("storedvalue", "04A1B2C3D4,null,null,1,0,0,2,2,1,null,null,null,VISA\n",
                "<ItemTokenEnabled>YES</ItemTokenEnabled>");
        // the cart, not the tab, holds three beers: two tokens cover the tab's one
        ShoppingCart cart = ShoppingCart.getInstance();
        for (int i = 0; i < 3; i++) {
            cart.addProductItem(TabHomeActivityTest.beer());
        }
        Dialog choice = tap(pay, SelectCashlessMethodDialog.class);
        // The item token option is enabled because the row holds tokens.
        assertTrue(choice.findViewById(R.id.option_sv_token_item).isEnabled());
        ((RadioGroup) choice.findViewById(R.id.cashless_options)).check(R.id.option_sv_token_item);
        choice.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, completed(pay));
        String sent = server.transactions.get(server.transactions.size() - 1);
        // One credit is used, for the tab's single beer and not the cart's three.
        assertTrue(sent, sent.contains("<StoredValueCreditsUsed>1</StoredValueCreditsUsed>"));
        // ShoppingCart is a shared instance, so its beers are removed for later tests.
        cart.clear();
    }

    @Test
    public void cashTokensCloseTheTabWithRealTimeOff() throws Exception {
        TabPaymentActivity pay = pay("storedvalue", "04A1B2C3D4,null,null,1,0,0,2,0,5.0,null,null,null,VISA\n",
                "<CashTokenEnabled>YES</CashTokenEnabled>");
        Dialog d = tap(pay, SelectCashlessMethodDialog.class);
        ((RadioGroup) d.findViewById(R.id.cashless_options)).check(R.id.option_sv_token_cash);
        d.findViewById(R.id.btn_ok).performClick();
        d = ShadowDialog.getLatestDialog();
        // Two token steps give the Count of 2 in the cash upload.
        d.findViewById(R.id.incTokenButton).performClick();
        d.findViewById(R.id.incTokenButton).performClick();
        d.findViewById(R.id.tokensOKButton).performClick();
        assertEquals(Activity.RESULT_OK, completed(pay));
        String sent = server.transactions.get(server.transactions.size() - 1);
        assertTrue(sent, sent.contains("<TransactionType>CASH</TransactionType>") && sent.contains("<Count>2</Count>"));
    }
}
