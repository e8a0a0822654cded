/*
 * Dagger binding for TabHomeActivity. It builds the activity and fills its four injected fields,
 * then hands the same object to the BestRingActivity members binding so inherited fields are
 * filled too. attach() must run before get() or injectMembers(), because every Binding field stays
 * null until the linker resolves it.
 */
package com.garbevia.bestring.activities;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.transaction.TransactionManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TabHomeActivity$$InjectAdapter extends Binding<TabHomeActivity>
    implements Provider<TabHomeActivity>, MembersInjector<TabHomeActivity> {
    private Binding<ClientProducts> mClientProducts;
    private Binding<DeclinedCardList> mDeclinedCardList;
    private Binding<TransactionManager> mTransactionManager;
    private Binding<OpenBestRingTabs> openTabs;
    private Binding<BestRingActivity> supertype;

    public TabHomeActivity$$InjectAdapter() {
        // The first key is the provider key used by get() and the "members/" key is the one used
        // by injectMembers(). The false marks the binding as not a singleton, so each get() builds
        // a new activity.
        super("com.garbevia.bestring.activities.TabHomeActivity", "members/com.garbevia.bestring.activities.TabHomeActivity",
                false, TabHomeActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        mTransactionManager = (Binding<TransactionManager>) linker.requestBinding("com.garbevia.bestring.transaction.TransactionManager",
                TabHomeActivity.class, getClass().getClassLoader());
        mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts",
                TabHomeActivity.class, getClass().getClassLoader());
        mDeclinedCardList = (Binding<DeclinedCardList>) linker.requestBinding("com.garbevia.bestring.datamodel.DeclinedCardList",
                TabHomeActivity.class, getClass().getClassLoader());
        openTabs = (Binding<OpenBestRingTabs>) linker.requestBinding("com.garbevia.bestring.datamodel.OpenBestRingTabs",
                TabHomeActivity.class, getClass().getClassLoader());
        // The "members/" key asks for the superclass's field-injection binding rather than a
        // provider, so injectMembers() can chain into it.
        supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity",
                TabHomeActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go in injectMembersBindings and none in getBindings, because the activity is
        // built with its no-argument constructor and gets its values only through fields.
        injectMembersBindings.add(mTransactionManager);
        injectMembersBindings.add(mClientProducts);
        injectMembersBindings.add(mDeclinedCardList);
        injectMembersBindings.add(openTabs);
        injectMembersBindings.add(supertype);
    }

    @Override
    public TabHomeActivity get() {
        TabHomeActivity result = new TabHomeActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TabHomeActivity object) {
        // The subclass fields are assigned first and the superclass members binding runs last, on
        // the same object.
        object.mTransactionManager = mTransactionManager.get();
        object.mClientProducts = mClientProducts.get();
        object.mDeclinedCardList = mDeclinedCardList.get();
        object.openTabs =  openTabs.get();
        supertype.injectMembers(object);
    }
}
