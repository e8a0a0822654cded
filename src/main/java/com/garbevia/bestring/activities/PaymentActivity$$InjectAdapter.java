package com.garbevia.bestring.activities;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.transaction.TransactionManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} representation of the injections needed by
 * {@link PaymentActivity} and its superclasses.
 */
public final class PaymentActivity$$InjectAdapter extends Binding<PaymentActivity>
    implements
        Provider<PaymentActivity>,
        MembersInjector<PaymentActivity> {
  private Binding<TransactionManager> mTransactionManager;
  private Binding<DeclinedCardList> mDeclinedCardList;
  private Binding<ClientProducts> mClientProducts;
  private Binding<BestRingApi> mApi;
  private Binding<BestRingActivity> supertype;

  /**
   * Creates a new binding to {@link PaymentActivity} injections of its dependencies,
   * using the full class name as the binding key.
   */
  public PaymentActivity$$InjectAdapter() {
    // The first key serves provision and the "members/" key serves field injection only; false
    // makes this binding non-singleton, so each get() builds a new PaymentActivity.
    super("com.garbevia.bestring.activities.PaymentActivity", "members/com.garbevia.bestring.activities.PaymentActivity", false, PaymentActivity.class);
  }

  /**
   * Initializes the injections of this adapter. This is used to retrieve the dependency adapters.
   */
  @Override
  public void attach(Linker linker) {
    // Each dependency is resolved by the fully qualified name of its type, so renaming or moving
    // one of these classes requires changing its key here.
    mTransactionManager = (Binding<TransactionManager>) linker.requestBinding("com.garbevia.bestring.transaction.TransactionManager", PaymentActivity.class, getClass().getClassLoader());
    mDeclinedCardList = (Binding<DeclinedCardList>) linker.requestBinding("com.garbevia.bestring.datamodel.DeclinedCardList", PaymentActivity.class, getClass().getClassLoader());
    mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", PaymentActivity.class, getClass().getClassLoader());
    mApi = (Binding<BestRingApi>) linker.requestBinding("com.garbevia.bestring.api.BestRingApi", PaymentActivity.class, getClass().getClassLoader());
    // This requests only field injection for the superclass, not a way to construct it.
    supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", PaymentActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this adapter to the set of all dependencies.
   * Include the super class's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes in the members set because all of them are field injections and none
    // is a constructor argument.
    injectMembersBindings.add(mTransactionManager);
    injectMembersBindings.add(mDeclinedCardList);
    injectMembersBindings.add(mClientProducts);
    injectMembersBindings.add(mApi);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-injected instance of {@link PaymentActivity}. This uses a default
   * no-args constructor, so no constructor params need to be injected. The
   * fields will be injected by {@link #injectMembers}, below.
   */
  @Override
  public PaymentActivity get() {
    PaymentActivity result = new PaymentActivity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the members of {@code object}, including injected members in superclasses.
   */
  @Override
  public void injectMembers(PaymentActivity object) {
    object.mTransactionManager = mTransactionManager.get();
    object.mDeclinedCardList = mDeclinedCardList.get();
    object.mClientProducts = mClientProducts.get();
    object.mApi = mApi.get();
    // Runs after this class's own fields are set, so superclass fields are filled last.
    supertype.injectMembers(object);
  }

}
