package com.garbevia.bestring.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BestRingTabTest {

    private Application ctx;
    private ClientProducts menu;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        LoginInfo.setClientName(ctx, "Main Bar");
        menu = new ClientProducts();
        ShoppingCart.getInstance().setMenu(menu);
    }

    /** A named tab holding two 10.00 items taxed at 8%. */
    private BestRingTab tab(String name) {
        ProductItem beer = new ProductItem();
        beer.setDescription("Beer");
        beer.setPrice(10.0);
        beer.setTaxRate(8);
        ShoppingCart cart = ShoppingCart.getInstance();
        cart.clear();
        cart.addProductItem(beer);
        cart.addProductItem(beer);
        BestRingTab tab = new BestRingTab(ctx, name, true, true, menu);
        tab.addCart(ctx);
        cart.clear();
        return tab;
    }

    @Test
    public void totalsWithCouponTokenTipsAndServiceFee() {
        BestRingTab tab = tab("Bob");
        assertEquals(20.0, tab.getItemsTotal(), 0);
        assertEquals(21.6, tab.getGrandTotal(), 0);
        tab.addCoupon(new Coupon("Happy", 5.0));
        tab.addCoupon(new Coupon("Second", 9.0));
        Token token = new Token();
        token.setAmount(1.0);
        token.setCount(2);
        tab.setToken(token);
        tab.setTips(3.0);
        tab.setServiceFeePercentage(18);
        tab.setServiceFeeTaxPercentage(8);
        // tax 1.60 scaled by 1 - 5/20 = 1.20, fee 3.60 with tax 0.29
        assertEquals(3.6, tab.getServiceFee(), 0);
        assertEquals(1.49, tab.getTaxesTotal(), 0);
        assertEquals(18.09, tab.getTotalWithoutTip(), 0);
        assertEquals(23.09, tab.getTotalWithoutTokens(), 0);
        assertEquals(21.09, tab.getGrandTotal(), 0);
        token.setCount(30);
        assertEquals(0.0, tab.getGrandTotal(), 0);
    }

    @Test
    public void compVoidAndDiscount() {
        BestRingTab tab = tab("Ann");
        tab.discountTab(20f, ctx);
        assertEquals(16.0, tab.getItemsTotal(), 0);
        assertEquals("DISCOUNTED", tab.getStatusString());
        assertEquals(ProductStatus.TAB_DISCOUNT, tab.getItems().get(0).getStatus());
        tab.compTab(ctx);
        assertEquals(0.0, tab.getGrandTotal(), 0);
        assertEquals("COMPED", tab.getStatusString());
        BestRingTab other = tab("Cy");
        other.voidTab(ctx);
        assertEquals(ProductStatus.VOID, other.getItems().get(1).getStatus());
        assertEquals("VOIDED", other.getStatusString());
        assertEquals(0.0, other.getItemsTotal(), 0);
    }

    @Test
    public void tabLoadedIntoCartBringsItsItems() {
        BestRingTab tab = tab("Bob");
        tab.setTips(3.0);
        ShoppingCart cart = ShoppingCart.getInstance();
        cart.addTab(tab);
        assertEquals(2, cart.getItemsCounter());
        assertEquals(24.6, cart.getGrandTotal(), 0);
    }

    @Test
    public void tabsWrittenAndReadBack() throws Exception {
        BestRingTab named = tab("Bob");
        named.addCoupon(new Coupon("Happy", 5.0));
        named.writeTabToDisk(ctx);
        EncryptedPaymentData card = new EncryptedPaymentData("4111111111111111", "JOHN SMITH", "12", "30");
        BestRingTab cardTab = new BestRingTab(card, true, menu);
        BestRingTab tmp = tab("Tmp");
        cardTab.addTab(tmp, ctx);
        tmp.wipeOut(ctx);
        // an older XML tab file is read and rewritten as JSON
        String xml = "<Tab><TabID>Old</TabID><TabName>Old</TabName><Tips>1.5</Tips><ItemSummary><ItemCount>3</ItemCount>"
                + "<ProductItem><ItemDescription>Wine</ItemDescription><ItemPrice>4.0</ItemPrice><ItemSKU>7</ItemSKU>"
                + "</ProductItem></ItemSummary></Tab>";
        File oldFile = new File(ctx.getFileStreamPath("main_bar"), GeneralUtilities.byteArrayToString("Old".getBytes("UTF8")) + "_tab");
        FileWriter w = new FileWriter(oldFile);
        w.write(GeneralUtilities.byteArrayToString(new EncryptionUtilities().encrypt(xml.getBytes("UTF8"), 3)));
        w.close();

        OpenBestRingTabs open = new OpenBestRingTabs(ctx, menu);
        ArrayList<BestRingTab> tabs = open.getTabs(true, ctx);
        assertEquals(Arrays.asList("Bob", "Old", "SMITH, JOHN 1111"),
                Arrays.asList(tabs.get(0).getTabID(), tabs.get(1).getTabID(), tabs.get(2).getTabID()));
        assertEquals("Happy", open.getTab("Bob").getCoupon().getName());
        assertEquals(named.getGrandTotal(), tabs.get(0).getGrandTotal(), 0);
        assertEquals(13.5, open.getTab("Old").getGrandTotal(), 0);
        assertSame(tabs.get(2), open.getTab(new EncryptedPaymentData("4111111111111111", "X Y", "12", "30")));
        assertFalse(tabs.get(2).isManuallyCreated());
        assertNull(tabs.get(2).getTabName());
        assertEquals(2, tabs.get(2).getProductsCounter());

        tabs.get(0).deleteTab(ctx);
        assertEquals(2, open.getTabs(true, ctx).size());
        assertEquals("Old", open.getTabs(true, ctx).get(0).getTabName());
    }

    @Test
    public void mergeOfTwoTabs() {
        tab("A");
        BestRingTab b = tab("B");
        b.setTips(2.0);
        b.writeTabToDisk(ctx);
        tab("C");
        OpenBestRingTabs open = new OpenBestRingTabs(ctx, menu);
        open.getTabs(true, ctx);
        open.mergeTabs(ctx, new ArrayList<Boolean>(Arrays.asList(true, true, false)), 0);
        ArrayList<BestRingTab> tabs = open.getTabs(true, ctx);
        assertEquals(2, tabs.size());
        assertEquals(4, tabs.get(0).getProductsCounter());
        assertEquals(2.0, tabs.get(0).getTips(), 0);
        assertEquals("C", tabs.get(1).getTabID());
    }
}
