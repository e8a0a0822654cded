/*
 * Lets Dagger fill the ClientProducts field of a dialog that already exists. attach resolves the
 * binding, getDependencies reports it, and injectMembers copies its value in, so attach must run
 * first.
 */
package com.garbevia.bestring.userinterface;

import com.garbevia.bestring.datamodel.ClientProducts;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SelectCashlessMethodDialog$$InjectAdapter extends Binding<SelectCashlessMethodDialog>
implements MembersInjector<SelectCashlessMethodDialog> {
  private Binding<ClientProducts> mClientProducts;

  public SelectCashlessMethodDialog$$InjectAdapter() {
    // There is no provide key, only a members key, so this binding injects fields into an existing
    // dialog and never constructs one.
    super(null, "members/com.garbevia.bestring.userinterface.SelectCashlessMethodDialog", false, SelectCashlessMethodDialog.class);
  }

  // At injector creation time
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", SelectCashlessMethodDialog.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mClientProducts);
  }

  @Override
  public void injectMembers(SelectCashlessMethodDialog object) {
    object.mClientProducts = mClientProducts.get();
  }
}
