package com.garbevia.bestring.printing;

import android.content.Context;
import android.os.Looper;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.datamodel.ShoppingCartItem;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A menu and a sale of a kitchen item and a bar item, for the printing tests. */
class Sales {

    static ClientProducts menu() {
        ClientProducts menu = new Gson().fromJson("{clientName:'Garbevia Bar',receiptAddress1:'1 Main St',"
                + "receiptAddress2:'Springfield',receiptPhone:'555-0100',receiptFooter:'Thank you'}", ClientProducts.class);
        ShoppingCart.getInstance().setMenu(menu);
        return menu;
    }

    static ShoppingCartItem item(int count, String description, double price, String type) {
        return new ShoppingCartItem("<ItemCount>" + count + "</ItemCount><ProductItem><ItemDescription>" + description
                + "</ItemDescription><ItemPrice>" + price + "</ItemPrice><ItemSKU>1</ItemSKU><ItemType>" + type
                + "</ItemType><ItemState>REGULAR</ItemState></ProductItem>");
    }

    static ArrayList<ShoppingCartItem> items() {
        ArrayList<ShoppingCartItem> items = new ArrayList<>();
        items.add(item(2, "Burger", 8.5, "Kitchen"));
        items.add(item(1, "Lager", 5, "Bar"));
        items.add(item(1, "Fries", 3, "Kitchen"));
        return items;
    }

    /** A cash sale of items() by clerk 42, one merchant and one customer copy. */
    static BestRingTransaction sale(Context context) {
        menu();
        BestRingTransaction brt = new BestRingTransaction();
        brt.setClerkID("42");
        brt.setOrderID("42-7");
        brt.setDeviceInfo(new DeviceInfo(context));
        brt.addSummarizedItems(items());
        brt.setSubTotal(25);
        brt.setTax(2);
        brt.setTotal(27);
        brt.setMerchantReceiptCopies(1);
        brt.setCustomerReceiptCopies(1);
        return brt;
    }

    static String text(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    /** Runs the main looper until the condition gives a value (at most 30 s). */
    static <T> T await(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        fail("timed out");
        return null;
    }
}
