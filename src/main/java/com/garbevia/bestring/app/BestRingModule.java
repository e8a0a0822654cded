/*
 * Supplies the app-wide objects that the Dagger graph injects: the REST client for BestRingApi,
 * the transaction manager, the declined card list, the client products and the open tabs.
 * BestRingApp.getModules builds it with the application as its context. Every provider is
 * @Singleton, so each one runs at most once per object graph and its result is then shared.
 */
package com.garbevia.bestring.app;

import android.app.Application;
import android.content.Context;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.EMVActivity;
import com.garbevia.bestring.activities.LastTransactionActivity;
import com.garbevia.bestring.activities.PaymentActivity;
import com.garbevia.bestring.activities.PrinterSetupActivity;
import com.garbevia.bestring.activities.ProductMenuActivity;
import com.garbevia.bestring.activities.RFIDLookupActivity;
import com.garbevia.bestring.activities.SettingsActivity;
import com.garbevia.bestring.activities.TabHomeActivity;
import com.garbevia.bestring.activities.TabPaymentActivity;
import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.services.CCDataUpdateService;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.RFIDStoredValueListService;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.userinterface.SelectCashlessMethodDialog;
import com.squareup.okhttp.OkHttpClient;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Only these classes can be passed to BestRingApp.inject. A new class that needs injection must be
 * added both here and in the module adapter's INJECTS list.
 */
@Module(injects = {
        BestRingApp.class,
        PaymentActivity.class,
        LastTransactionActivity.class,
        TabHomeActivity.class,
        TabPaymentActivity.class,
        ProductMenuActivity.class,
        DeclinedCardListService.class,
        RFIDTagListService.class,
        RFIDStoredValueListService.class,
        CCDataUpdateService.class,
        PrinterSetupActivity.class,
        RFIDLookupActivity.class,
        SettingsActivity.class,
        SelectCashlessMethodDialog.class,
        EMVActivity.class,
        TransactionManager.class
})
public class BestRingModule {

    // Held for the life of the graph; provideOpenTabs casts it to Application.
    private Context appContext;

    // Must be an Application instance, such as the BestRingApp that getModules passes, or
    // provideOpenTabs fails with a ClassCastException.
    public BestRingModule(Context appContext) {
        this.appContext = appContext;
    }

    @Provides @Singleton
    public BestRingApi provideApi() {
        OkHttpClient client = new OkHttpClient();
        // The base URL comes from the server_url string resource, and each path in BestRingApi,
        // such as /TransactionHandler, is appended to it. OkHttp runs with its default settings.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(appContext.getString(R.string.server_url))
                .setClient(new OkClient(client))
                .build();
        // Returns a proxy implementing BestRingApi; as a singleton it is built only once, so the
        // resource URL is read just once.
        return restAdapter.create(BestRingApi.class);
    }

    @Provides @Singleton
    public TransactionManager provideTransactionManager() {
        return new TransactionManager(appContext);
    }

    @Provides @Singleton
    public DeclinedCardList provideDeclinedCardList() {
        return new DeclinedCardList();
    }

    @Provides @Singleton
    public ClientProducts provideClientProducts() {
        return new ClientProducts();
    }

    @Provides @Singleton
    public OpenBestRingTabs provideOpenTabs(ClientProducts clientProducts) {
        // Takes ClientProducts from the graph rather than creating it, so the tabs share the same
        // singleton as the rest of the app.
        return new OpenBestRingTabs((Application) appContext, clientProducts);
    }
}
