package com.garbevia.bestring.activities;

import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link ProductMenuActivity}s {@code members} injections.
 *
 * @generated
 */
public final class ProductMenuActivity$$InjectAdapter extends Binding<ProductMenuActivity> implements Provider<ProductMenuActivity>, MembersInjector<ProductMenuActivity> {
    private Binding<ClientProducts> mClientProducts;
    private Binding<OpenBestRingTabs> openBestRingTabs;
    private Binding<BestRingActivity> supertype;

    public ProductMenuActivity$$InjectAdapter() {
        super("com.garbevia.bestring.activities.ProductMenuActivity", "members/com.garbevia.bestring.activities.ProductMenuActivity", NOT_SINGLETON, ProductMenuActivity.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        mClientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", ProductMenuActivity.class, getClass().getClassLoader());
        openBestRingTabs = (Binding<OpenBestRingTabs>) linker.requestBinding("com.garbevia.bestring.datamodel.OpenBestRingTabs", ProductMenuActivity.class, getClass().getClassLoader());
        supertype = (Binding<BestRingActivity>) linker.requestBinding("members/com.garbevia.bestring.activities.BestRingActivity", ProductMenuActivity.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Adds the bindings needed for members injection.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mClientProducts);
        injectMembersBindings.add(openBestRingTabs);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the fields of the given instance, then those of its supertype.
     */
    @Override public void injectMembers(ProductMenuActivity object) {
        object.mClientProducts = mClientProducts.get();
        object.openBestRingTabs = openBestRingTabs.get();
        supertype.injectMembers(object);
    }

    @Override public ProductMenuActivity get() {
        ProductMenuActivity result = new ProductMenuActivity();
        injectMembers(result);
        return result;
    }
}
