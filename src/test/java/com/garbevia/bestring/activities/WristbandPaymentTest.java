package com.garbevia.bestring.activities;

import static com.garbevia.bestring.activities.EMVActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;

import com.acs.smartcard.Reader;
import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.userinterface.ApplyTokensDialog;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;
import com.garbevia.bestring.userinterface.VerifyRFIDDialog;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.standin.AppServer;
import com.garbevia.standin.StandIns;
import com.garbevia.tools.devices.minime.UsbCommunication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Wristband payments on the payment screen, tags read by the ACS, UHF and NFC readers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class WristbandPaymentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private AppServer server;
    private ActivityController<PaymentActivity> controller;
    /**
     * This is the table for event Fest, the event named in every menu pay writes, so list files
     * under this name are the ones the screen reads.
     */
    private final String table = GeneralUtilities.getRFIDTableName("Fest");

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.app(tmp.getRoot());
        // The client code and clerk id are stored before any screen opens.
        LoginInfo.setClientCode(app, "1234");
        LoginInfo.setClerkID(app, "7");
        // Two reader id pairs are attached; the first matches the device that
        // TabPaymentActivityTest.wristband registers before calling Reader.presentTag.
        StandIns.attachReaders(app, new int[]{0x072F, 0x2200}, new int[]{4901, 49193});
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The payment screen for two $10 beers under a menu with these settings. */
    private PaymentActivity pay(String settings) throws Exception {
        // RealTime and EnableRFID are always on, and settings adds the options under test.
        StandIns.write(new File(app.getFilesDir(), "main_bar.xml"), "<ClientProductList><Client>Main Bar</Client>"
                + "<Event>Fest</Event><RealTime>YES</RealTime><EnableRFID>YES</EnableRFID>" + settings
                + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage><ItemList><Item><ItemDescription>Beer"
                + "</ItemDescription><ItemPrice>10</ItemPrice><ItemSKU>1</ItemSKU></Item></ItemList><Category>"
                + "<CategoryName>Drinks</CategoryName><CategoryPage><PageName>1</PageName><CategoryItem>Beer"
                + "</CategoryItem></CategoryPage></Category></ClientProductList>");
        // The screen is built but not yet created, so it can be injected and get its menu and cart
        // before setup runs onCreate.
        controller = Robolectric.buildActivity(PaymentActivity.class);
        PaymentActivity pay = controller.get();
        ((BestRingApp) app).inject(pay);
        pay.mClientProducts.parseFromXMLFile(app, "main_bar.xml");
        ShoppingCart cart = ShoppingCart.getInstance();
        cart.setMenu(pay.mClientProducts);
        // The shared cart is cleared of any earlier sale, then the same $10 beer is added twice,
        // making a $20 sale.
        cart.clear();
        ProductItem beer = new ProductItem();
        beer.setDescription("Beer");
        beer.setPrice(10.0);
        cart.addProductItem(beer);
        cart.addProductItem(beer);
        return controller.setup().get();
    }

    private static Dialog shown(Class<?> type) throws Exception {
        // await polls until a dialog of this type is the latest one and is showing.
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void pin(String pin) throws Exception {
        Dialog verify = shown(VerifyRFIDDialog.class);
        ((EditText) verify.findViewById(R.id.verifyRfidPin)).setText(pin);
        verify.findViewById(R.id.verifyRfidOKButton).performClick();
    }

    /** Answers the alert with this title once it shows. */
    private static void answer(String title, int button) throws Exception {
        // The alert is found by title; getTitle gives a CharSequence, so it is compared through
        // toString.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the work the click posted before the next step looks for a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sale was approved: the payment screen closes with the cart cleared; what the server got. */
    private String paid(PaymentActivity pay) throws Exception {
        // Dismissing the summary should finish the screen, and a zero item count shows the sale
        // emptied the shared cart.
        shown(PaymentCompleteDialog.class).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
        assertEquals(0, ShoppingCart.getInstance().getItemsCounter());
        // The finished screen is paused before the test opens the next one.
        controller.pause();
        return server.transactions.get(server.transactions.size() - 1);
    }

    @Test
    public void registeredWristbandsPayWithThePinOrFastAndAnUnknownOneIsRefused() throws Exception {
        StandIns.write(new File(tmp.getRoot(), "tags/" + table + ".csv"),
                "04A1B2C3,fan@example.com,1234,1,0,0\nABCDEF,band@example.com,5678,1,0,0\n");
        PaymentActivity pay = pay("");
        ServiceController<RFIDTagListService> list = Robolectric.buildService(RFIDTagListService.class).create();
        // The tag list service runs, and the test waits until it stops itself before any tag is
        // presented.
        await(() -> shadowOf(list.get()).isStoppedBySelf());

        // the ACS reader's tag: its PIN, then the sale
        await(() -> Reader.presentTag("04A1B2C3"));
        pin("1234");
        // The first tag's PIN leads to an upload naming that tag.
        assertTrue(paid(pay).contains("<RFIDTAG>04A1B2C3</RFIDTAG>"));

        // an NFC tap of a tag in no list
        pay = pay("");
        // The number of uploads so far, used to show the refused tap sends none.
        int sent = server.transactions.size();
        // Bytes 4, 0x11, 0x22, 0x33 read as hex make UID 04112233, which is in no list.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{4, 0x11, 0x22, 0x33}));
        AlertDialog refused = (AlertDialog) shown(AlertDialog.class);
        assertEquals("No payment types available for UID 04112233", shadowOf(refused).getMessage().toString());
        assertEquals(sent, server.transactions.size());
        controller.pause();

        // fast RFID: the UHF reader's tag (its EPC's last 6 digits) pays at once
        pay = pay("<EnableFastRFID>YES</EnableFastRFID>");
        // The last six characters, ABCDEF, match the second row, and with EnableFastRFID it pays
        // without a PIN step.
        UsbCommunication.presentTag("E2801170000002000BABCDEF");
        assertTrue(paid(pay).contains("<RFIDTAG>ABCDEF</RFIDTAG>"));
    }

    @Test
    public void storedValuePaysWithItemTokensOrCashTokensAndLoadedFunds() throws Exception {
        StandIns.write(new File(tmp.getRoot(), "storedvalue/" + table + ".csv"),
                "04A1B2C3,null,null,1,0,0,3,2,1,null,null,null,VISA\n04D4E5F6,null,null,1,0,0,2,0,5.0,50.0,4321,fan@example.com,VISA\n");
        String settings = "<ItemTokenEnabled>YES</ItemTokenEnabled><CashTokenEnabled>YES</CashTokenEnabled>"
                + "<StoredValueCurrencyEnabled>YES</StoredValueCurrencyEnabled><StoredValueCurrencyTipsEnabled>NO</StoredValueCurrencyTipsEnabled>";

        // 3 item tokens cover the 2 beers
        PaymentActivity pay = pay(settings);
        await(() -> Reader.presentTag("04A1B2C3"));
        // Two credits are used for the two beers, out of the three the row holds.
        assertTrue(paid(pay).contains("<StoredValueCreditsUsed>2</StoredValueCreditsUsed>"));

        // two $5 cash tokens, then the $10 left from the loaded funds with the wristband's PIN
        pay = pay(settings);
        await(() -> Reader.presentTag("04D4E5F6"));
        Dialog tokens = shown(ApplyTokensDialog.class);
        // Three steps are clicked, but the upload counts two tokens, so the two $5 tokens cover
        // $10 of the $20.
        tokens.findViewById(R.id.incTokenButton).performClick();
        tokens.findViewById(R.id.incTokenButton).performClick();
        tokens.findViewById(R.id.incTokenButton).performClick();
        tokens.findViewById(R.id.tokensOKButton).performClick();
        AlertDialog funds = (AlertDialog) shown(AlertDialog.class);
        // Loaded funds are offered for the $10 left after the tokens.
        assertEquals("LOADED FUNDS AVAILABLE", shadowOf(funds).getTitle().toString());
        funds.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pin("4321");
        String sent = paid(pay);
        assertTrue(sent, sent.contains("<Count>2</Count>") && sent.contains("<Total>10.0</Total>")
                && sent.contains("<RFIDLOADEDFUNDS>"));
    }

    @Test
    public void singleCashTokenFlowGoesOnToLoadedFundsWhenTheCartHoldsTheToken() throws Exception {
        StandIns.write(new File(tmp.getRoot(), "storedvalue/" + table + ".csv"),
                "04D4E5F6,null,null,1,0,0,2,0,5.0,50.0,4321,fan@example.com,VISA\n");
        // SINGLE puts one cash token up at a time.
        PaymentActivity pay = pay("<CashTokenEnabled>YES</CashTokenEnabled><CashTokenFlowType>SINGLE</CashTokenFlowType>"
                + "<StoredValueCurrencyEnabled>YES</StoredValueCurrencyEnabled><StoredValueCurrencyTipsEnabled>NO</StoredValueCurrencyTipsEnabled>");

        // one $5 token taken, the rest put off: the readers start again with the token on the cart
        await(() -> Reader.presentTag("04D4E5F6"));
        // Accepting takes one $5 token onto the cart.
        answer("TOKEN AVAILABLE", DialogInterface.BUTTON_POSITIVE);
        // Declining the loaded funds ends this pass with $15 still owed.
        answer("LOADED FUNDS AVAILABLE", DialogInterface.BUTTON_NEGATIVE);

        // the next tap goes on to the loaded funds for the $15 left
        await(() -> Reader.presentTag("04D4E5F6"));
        // On the second tap the loaded funds are offered again; accepting them pays the rest with
        // the PIN.
        answer("LOADED FUNDS AVAILABLE", DialogInterface.BUTTON_POSITIVE);
        pin("4321");
        String sent = paid(pay);
        // Count 1 is the single token, and the 15.0 total is the $20 sale less that $5 token.
        assertTrue(sent, sent.contains("<Count>1</Count>") && sent.contains("<Total>15.0</Total>")
                && sent.contains("<RFIDLOADEDFUNDS>"));
    }
}
