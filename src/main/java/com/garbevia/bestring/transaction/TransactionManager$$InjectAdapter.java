/*
 * Dagger 1 binding that fills the injected ClientProducts field of an existing TransactionManager;
 * the manager asks for this when it calls inject on the application in its constructor.
 */
package com.garbevia.bestring.transaction;

import com.garbevia.bestring.datamodel.ClientProducts;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation, for injecting types whose
 * dependencies are injected via a {@link dagger.MembersInjector}.
 */
public final class TransactionManager$$InjectAdapter extends Binding<TransactionManager> implements MembersInjector<TransactionManager> {
  private Binding<com.garbevia.bestring.datamodel.ClientProducts> mClientProducts;

  public TransactionManager$$InjectAdapter() {
    // The null provide key means this binding can only inject members into an existing object and
    // cannot construct a TransactionManager.
    super(null, "members/com.garbevia.bestring.transaction.TransactionManager", false, TransactionManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Resolves the ClientProducts binding by its key when the graph is linked; injectMembers
    // relies on this having run first.
    mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", TransactionManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reporting the binding here lets the graph link and check ClientProducts before any injection
    // happens.
    injectMembersBindings.add(mClientProducts);
  }

  @Override
  public void injectMembers(TransactionManager object) {
    // Writes the package-private field directly, so the field must not be made private.
    object.mClientProducts = mClientProducts.get();
  }

}
