package com.garbevia.bestring.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.datamodel.responses.CashTokenInfo;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.interfaces.AddCouponListener;
import com.garbevia.bestring.interfaces.SignatureListener;
import com.garbevia.bestring.interfaces.TabMergeDestinationDialogListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Each dialog's job, with the callers' own collaborators. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

    private Activity activity;
    private ClientProducts menu;
    private final ArrayList<Object> heard = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        menu = new ClientProducts();
        ShoppingCart.getInstance().setMenu(menu);
        ShoppingCart.getInstance().clear();
    }

    private void fillCart(int beers) {
        ProductItem beer = new ProductItem();
        beer.setDescription("Beer");
        beer.setPrice(10.0);
        for (int i = 0; i < beers; i++) {
            ShoppingCart.getInstance().addProductItem(beer);
        }
    }

    private void type(android.app.Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void couponNeedsModifyCodeAndAmountWithinTotalThenLowersGrandTotal() {
        fillCart(2);
        final ShoppingCart cart = ShoppingCart.getInstance();
        ApplyCouponDialog dialog = new ApplyCouponDialog(activity, cart.getGrandTotal(), "1234");
        // what PaymentActivity.addCoupon does with the coupon
        dialog.setListener(new AddCouponListener() {
            public void addCoupon(String name, double value) {
                cart.setCoupon(new Coupon(name, value));
            }

            public void cancelAddCoupon() {
                heard.add("cancel");
            }
        });
        dialog.show();
        View ok = dialog.findViewById(R.id.couponOKButton);
        type(dialog, R.id.couponName, "HAPPY HOUR");
        type(dialog, R.id.couponAmount, "5");
        type(dialog, R.id.couponAdminCode, "123");
        assertFalse(ok.isEnabled());
        type(dialog, R.id.couponAdminCode, "1234");
        type(dialog, R.id.couponAmount, "20.01");
        assertFalse(ok.isEnabled());
        type(dialog, R.id.couponAmount, "5");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(15.0, cart.getGrandTotal(), 0.001);
    }

    @Test
    public void tokensStopAtWhatCoversTheTotal() {
        CashTokenInfo tokens = new CashTokenInfo();
        tokens.value = 5;
        tokens.count = 4;
        ApplyTokensDialog dialog = new ApplyTokensDialog(activity, tokens, 0, 12.0, new ApplyTokensDialog.ApplyTokensDialogListener() {
            public void onTokensApproved(int tokensUsed) {
                heard.add(tokensUsed);
            }

            public void onTokensCancelled() {
                heard.add("cancel");
            }
        });
        dialog.show();
        for (int i = 0; i < 4; i++) {
            dialog.findViewById(R.id.incTokenButton).performClick();
        }
        dialog.findViewById(R.id.tokensOKButton).performClick();
        assertEquals(Arrays.asList((Object) 3), heard);
    }

    @Test
    public void mergeDestinationMergesTheSelectedTabs() {
        LoginInfo.setClientName(activity, "Main Bar");
        final OpenBestRingTabs openTabs = new OpenBestRingTabs(activity.getApplication(), menu);
        for (String name : new String[] {"Ann", "Bob", "Cy"}) {
            fillCart(1);
            BestRingTab tab = new BestRingTab(activity, name, true, true, menu);
            tab.addCart(activity);
            ShoppingCart.getInstance().clear();
        }
        openTabs.getTabs(true, activity);
        final ArrayList<Boolean> selected = new ArrayList<>(Arrays.asList(true, false, true));
        TabMergeDestinationDialog dialog = new TabMergeDestinationDialog(activity, selected, openTabs);
        // what TabHomeActivity.tmddPositiveButtonClicked does
        dialog.setListener(new TabMergeDestinationDialogListener() {
            public void tmddPositiveButtonClicked(int destTabIndex) {
                openTabs.mergeTabs(activity, selected, destTabIndex);
            }

            public void tmddNegativeButtonClicked() {
            }
        });
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.tabMergeList);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.tabMergeOKButton).performClick();
        ArrayList<BestRingTab> left = openTabs.getTabs(true, activity);
        assertEquals(2, left.size());
        assertTrue(left.get(1).getTabID().contains("Cy"));
        assertEquals(2, left.get(1).getProductsCounter());
    }

    @Test
    public void cupsSetupSavesOnlyAParsableUrlWithTheChosenModel() {
        CUPSPrinterSetupDetailsDialog dialog = new CUPSPrinterSetupDetailsDialog(activity, "", PrinterModel.STAR,
                new CUPSPrinterSetupDetailsDialog.CUPSPrinterSetupDetailsDialogListener() {
                    public void onPrinterDetailsEntered(String newPrinterURL, PrinterModel model) {
                        heard.add(newPrinterURL + " " + model);
                    }

                    public void onCupsPrinterDisableClick() {
                        heard.add("disable");
                    }
                });
        dialog.show();
        View save = dialog.findViewById(R.id.cupsSaveButton);
        assertFalse(save.isEnabled());
        type(dialog, R.id.cupsPrinterUrl, "http://127.0.0.1:631/printers/kitchen");
        dialog.findViewById(R.id.cupsModelSIID).performClick();
        save.performClick();
        assertEquals(Arrays.asList((Object) "http://127.0.0.1:631/printers/kitchen SIID"), heard);
    }

    @Test
    public void signaturePadHandsWhatTheFingerDrew() {
        ClientProducts festMenu = new ClientProducts() {
            @Override
            public String getEventName() {
                return "Fest";
            }
        };
        CaptureSignatureDialog dialog = new CaptureSignatureDialog(activity, "T-1", festMenu);
        dialog.setSignatureListener(new SignatureListener() {
            public void signatureCaptureComplete(Bitmap image) {
                heard.add(image);
            }

            public void signatureCaptureCancelled() {
                heard.add("cancel");
            }
        });
        dialog.show();
        View ok = dialog.findViewById(R.id.signatureOKButton);
        View pad = ((ViewGroup) dialog.findViewById(R.id.signaturePad)).getChildAt(0);
        pad.layout(0, 0, 200, 100);
        assertFalse(ok.isEnabled());
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 190, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 190, 50, 0));
        assertTrue(ok.isEnabled());
        ok.performClick();
        Bitmap signature = (Bitmap) heard.get(0);
        assertEquals(200, signature.getWidth());
        assertEquals(100, signature.getHeight());
    }
}
