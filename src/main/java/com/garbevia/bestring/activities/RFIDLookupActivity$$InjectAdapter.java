/*
 * Dagger binding that both creates RFIDLookupActivity and fills its injected fields. attach looks
 * up bindings for ClientProducts, BestRingApi and the members binding of BestRingActivity. get
 * builds a new instance and passes it to injectMembers, which sets the activity's two fields and
 * then hands the object to the parent binding.
 */
package com.garbevia.bestring.activities;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.datamodel.ClientProducts;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RFIDLookupActivity$$InjectAdapter extends Binding<RFIDLookupActivity> implements Provider<RFIDLookupActivity>, MembersInjector<RFIDLookupActivity> {
  private Binding<ClientProducts> mClientProducts;
  private Binding<BestRingApi> mApi;
  private Binding<BestRingActivity> supertype;

  public RFIDLookupActivity$$InjectAdapter() {
    // The two key strings tie this binding to the activity's provide key and members key, and the
    // false flag makes each get() return a new instance.
    super("com.garbevia.bestring.activities.RFIDLookupActivity", "members/com.garbevia.bestring.activities.RFIDLookupActivity", false, RFIDLookupActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", RFIDLookupActivity.class, getClass().getClassLoader());
    mApi = (Binding<BestRingApi>) linker.requestBinding("com.garbevia.bestring.api.BestRingApi", RFIDLookupActivity.class, getClass().getClassLoader());
    // Requests the members binding of the parent class so that fields declared in BestRingActivity
    // are injected too.
    supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", RFIDLookupActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are member dependencies; none go into getBindings because the activity is built
    // with its no-argument constructor.
    injectMembersBindings.add(mClientProducts);
    injectMembersBindings.add(mApi);
    injectMembersBindings.add(supertype);
  }

  @Override
  public RFIDLookupActivity get() {
    RFIDLookupActivity result = new RFIDLookupActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RFIDLookupActivity object) {
    object.mClientProducts = mClientProducts.get();
    object.mApi = mApi.get();
    // The activity's own two fields are set first, then the parent binding fills the fields
    // inherited from BestRingActivity.
    supertype.injectMembers(object);
  }

}
