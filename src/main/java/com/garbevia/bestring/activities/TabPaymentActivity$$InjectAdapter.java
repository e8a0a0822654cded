/*
 * Injects TabPaymentActivity's five fields from the object graph: the transaction manager,
 * declined card list, client products, open tabs and API. attach resolves each one by its fully
 * qualified key, plus the superclass members binding. getDependencies lists all six under member
 * injection, because the class is built with a no-argument constructor and so has no constructor
 * dependencies. get and injectMembers depend on attach having run first, since the binding fields
 * start out null.
 */
package com.garbevia.bestring.activities;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.transaction.TransactionManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Generated Dagger binding that injects the members of TabPaymentActivity.
 */
public final class TabPaymentActivity$$InjectAdapter extends Binding<TabPaymentActivity> implements Provider<TabPaymentActivity>, MembersInjector<TabPaymentActivity> {
  private Binding<TransactionManager> mTransactionManager;
  private Binding<DeclinedCardList> mDeclinedCardList;
  private Binding<ClientProducts> mClientProducts;
  private Binding<OpenBestRingTabs> openTabs;
  private Binding<BestRingApi> mApi;
  private Binding<BestRingActivity> supertype;

  public TabPaymentActivity$$InjectAdapter() {
    // Not a singleton: each get call creates and fills a separate TabPaymentActivity.
    super("com.garbevia.bestring.activities.TabPaymentActivity", "members/com.garbevia.bestring.activities.TabPaymentActivity", NOT_SINGLETON, TabPaymentActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mTransactionManager = (Binding<TransactionManager>) linker.requestBinding("com.garbevia.bestring.transaction.TransactionManager", TabPaymentActivity.class, getClass().getClassLoader());
    mDeclinedCardList = (Binding<DeclinedCardList>) linker.requestBinding("com.garbevia.bestring.datamodel.DeclinedCardList", TabPaymentActivity.class, getClass().getClassLoader());
    mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", TabPaymentActivity.class, getClass().getClassLoader());
    openTabs = (Binding<OpenBestRingTabs>) linker.requestBinding("com.garbevia.bestring.datamodel.OpenBestRingTabs", TabPaymentActivity.class, getClass().getClassLoader());
    mApi = (Binding<BestRingApi>) linker.requestBinding("com.garbevia.bestring.api.BestRingApi", TabPaymentActivity.class, getClass().getClassLoader());
    // The superclass binding uses the members key, so it only fills BestRingActivity's own
    // injected fields.
    supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", TabPaymentActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the member-injection set and none into getBindings, because nothing
    // here is passed to a constructor.
    injectMembersBindings.add(mTransactionManager);
    injectMembersBindings.add(mDeclinedCardList);
    injectMembersBindings.add(mClientProducts);
    injectMembersBindings.add(openTabs);
    injectMembersBindings.add(mApi);
    injectMembersBindings.add(supertype);
  }

  @Override
  public TabPaymentActivity get() {
    TabPaymentActivity result = new TabPaymentActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TabPaymentActivity object) {
    object.mTransactionManager = mTransactionManager.get();
    object.mDeclinedCardList = mDeclinedCardList.get();
    object.mClientProducts = mClientProducts.get();
    object.openTabs = openTabs.get();
    object.mApi = mApi.get();
    // The five assignments follow the order used in attach; the superclass's injected fields are
    // filled last, through its own members binding.
    supertype.injectMembers(object);
  }

}
