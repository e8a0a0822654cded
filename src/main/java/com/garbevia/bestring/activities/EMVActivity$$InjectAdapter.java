/*
 * Dagger binding that creates EMVActivity objects and fills their injected fields. attach resolves
 * a binding for each of the three fields and for the members of BestRingActivity. getDependencies
 * reports all four to the graph as members dependencies. get builds a new activity and runs
 * injectMembers, which copies each value into the activity and then delegates to the superclass
 * binding.
 */
package com.garbevia.bestring.activities;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.transaction.TransactionManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EMVActivity$$InjectAdapter extends Binding<EMVActivity> implements Provider<EMVActivity>, MembersInjector<EMVActivity> {
    private Binding<TransactionManager> mTransactionManager;
    private Binding<ClientProducts> mClientProducts;
    private Binding<DeclinedCardList> mDeclinedCardList;
    private Binding<BestRingActivity> supertype;

    public EMVActivity$$InjectAdapter() {
        // Registers both the provide key and the members key with singleton set to false, so each
        // call to get creates a new activity.
        super("com.garbevia.bestring.activities.EMVActivity", "members/com.garbevia.bestring.activities.EMVActivity", false, EMVActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mTransactionManager = (Binding<TransactionManager>) linker.requestBinding("com.garbevia.bestring.transaction.TransactionManager", EMVActivity.class, getClass().getClassLoader());
        mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", EMVActivity.class, getClass().getClassLoader());
        mDeclinedCardList = (Binding<DeclinedCardList>) linker.requestBinding("com.garbevia.bestring.datamodel.DeclinedCardList", EMVActivity.class, getClass().getClassLoader());
        // The members-only key of the superclass is requested, so injectMembers can fill inherited
        // fields through the same graph.
        supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", EMVActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four bindings are members dependencies, because get does nothing beyond the
        // no-argument constructor and injectMembers.
        injectMembersBindings.add(mTransactionManager);
        injectMembersBindings.add(mClientProducts);
        injectMembersBindings.add(mDeclinedCardList);
        injectMembersBindings.add(supertype);
    }

    @Override
    public EMVActivity get() {
        EMVActivity result = new EMVActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(EMVActivity object) {
        // The activity's own fields are set first and the superclass members last. Both happen
        // before get returns the instance.
        object.mTransactionManager = mTransactionManager.get();
        object.mClientProducts = mClientProducts.get();
        object.mDeclinedCardList = mDeclinedCardList.get();
        supertype.injectMembers(object);
    }

}
