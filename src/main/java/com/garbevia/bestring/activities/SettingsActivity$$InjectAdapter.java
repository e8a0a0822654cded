/*
 * Supplies SettingsActivity's two injected fields from the object graph. attach looks up bindings
 * by key string for ClientProducts, TransactionManager and the superclass's members, and
 * getDependencies reports all three as member-injection dependencies. injectMembers copies each
 * binding's value into the activity, then hands the object to the superclass binding. attach must
 * run before injectMembers or get, since the binding fields stay null until then.
 */
package com.garbevia.bestring.activities;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.transaction.TransactionManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Generated Dagger binding that injects the members of SettingsActivity.
 */
public final class SettingsActivity$$InjectAdapter extends Binding<SettingsActivity> implements Provider<SettingsActivity>, MembersInjector<SettingsActivity> {
  private Binding<ClientProducts> mClientProducts;
  private Binding<TransactionManager> mTransactionManager;
  private Binding<BestRingActivity> supertype;

  public SettingsActivity$$InjectAdapter() {
    // NOT_SINGLETON means get builds a fresh activity on each call; the two strings are the
    // provider key and the members key.
    super("com.garbevia.bestring.activities.SettingsActivity", "members/com.garbevia.bestring.activities.SettingsActivity", NOT_SINGLETON, SettingsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", SettingsActivity.class, getClass().getClassLoader());
    mTransactionManager = (Binding<TransactionManager>) linker.requestBinding("com.garbevia.bestring.transaction.TransactionManager", SettingsActivity.class, getClass().getClassLoader());
    // Requested with the members key, so only BestRingActivity's own field injection is reused,
    // not a way to construct one.
    supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", SettingsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mClientProducts);
    injectMembersBindings.add(mTransactionManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SettingsActivity get() {
    SettingsActivity result = new SettingsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsActivity object) {
    object.mClientProducts = mClientProducts.get();
    object.mTransactionManager = mTransactionManager.get();
    supertype.injectMembers(object);
  }

}
