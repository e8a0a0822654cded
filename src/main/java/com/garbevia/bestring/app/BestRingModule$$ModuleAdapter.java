/*
 * Tells Dagger's ObjectGraph how to use BestRingModule: which classes it may inject members into,
 * and one binding per @Provides method. getBindings registers five bindings, each keyed by the
 * fully qualified name of the type it supplies. Each binding's get calls the matching module
 * method on the single BestRingModule instance. The OpenBestRingTabs binding is the only one with
 * a dependency: attach resolves ClientProducts through the Linker, getDependencies reports it for
 * graph validation, and get passes its value to provideOpenTabs.
 */
package com.garbevia.bestring.app;

import com.garbevia.bestring.api.BestRingApi;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.transaction.TransactionManager;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Provides} methods for BestRingModule.
 */
public final class BestRingModule$$ModuleAdapter extends ModuleAdapter<BestRingModule> {
  /**
   * Members-injection keys ("members/" plus class name) for the 16 classes that ObjectGraph.inject
   * accepts. They match the injects list on BestRingModule entry for entry, so a class added there
   * must also appear here.
   */
  private static final String[] INJECTS = { "members/com.garbevia.bestring.app.BestRingApp", "members/com.garbevia.bestring.activities.PaymentActivity", "members/com.garbevia.bestring.activities.LastTransactionActivity", "members/com.garbevia.bestring.activities.TabHomeActivity", "members/com.garbevia.bestring.activities.TabPaymentActivity", "members/com.garbevia.bestring.activities.ProductMenuActivity", "members/com.garbevia.bestring.services.DeclinedCardListService", "members/com.garbevia.bestring.services.RFIDTagListService", "members/com.garbevia.bestring.services.RFIDStoredValueListService", "members/com.garbevia.bestring.services.CCDataUpdateService", "members/com.garbevia.bestring.activities.PrinterSetupActivity", "members/com.garbevia.bestring.activities.RFIDLookupActivity", "members/com.garbevia.bestring.activities.SettingsActivity", "members/com.garbevia.bestring.userinterface.SelectCashlessMethodDialog", "members/com.garbevia.bestring.activities.EMVActivity", "members/com.garbevia.bestring.transaction.TransactionManager" };
  /**
   * Empty: the module requests no static field injection.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  /**
   * Empty: the module includes no other modules, so every binding the graph needs comes from
   * getBindings.
   */
  private static final Class<?>[] INCLUDES = {  };

  public BestRingModule$$ModuleAdapter() {
    // The flags are overrides=false, complete=true and library=false. A complete module must
    // satisfy all its own dependencies, so a missing binding is reported as an error.
    super(BestRingModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  /**
   * Registering a second binding under an existing key is a conflict, since keys carry no
   * qualifier. All five adapters share the module passed in here.
   */
  @Override public void getBindings(BindingsGroup map, BestRingModule module) {
    map.contributeProvidesBinding("com.garbevia.bestring.api.BestRingApi", new ProvideApiProvidesAdapter(module));
    map.contributeProvidesBinding("com.garbevia.bestring.transaction.TransactionManager", new ProvideTransactionManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.garbevia.bestring.datamodel.DeclinedCardList", new ProvideDeclinedCardListProvidesAdapter(module));
    map.contributeProvidesBinding("com.garbevia.bestring.datamodel.ClientProducts", new ProvideClientProductsProvidesAdapter(module));
    map.contributeProvidesBinding("com.garbevia.bestring.datamodel.OpenBestRingTabs", new ProvideOpenTabsProvidesAdapter(module));
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideApiProvidesAdapter extends ProvidesBinding<BestRingApi>
      implements Provider<BestRingApi> {
    private final BestRingModule module;

    public ProvideApiProvidesAdapter(BestRingModule module) {
      // The true argument marks the binding as a singleton to match @Singleton, so the graph
      // caches the first value. The class and method names identify the provider in Dagger's error
      // messages.
      super("com.garbevia.bestring.api.BestRingApi", true, "com.garbevia.bestring.app.BestRingModule", "provideApi");
      this.module = module;
      // Not a library binding, so if nothing injects BestRingApi the graph can report it as
      // unused.
      setLibrary(false);
    }

    /**
     * provideApi takes no arguments, so this adapter needs no attach or dependency reporting.
     */
    @Override public BestRingApi get() {
      return module.provideApi();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideTransactionManagerProvidesAdapter extends ProvidesBinding<TransactionManager>
      implements Provider<TransactionManager> {
    private final BestRingModule module;

    public ProvideTransactionManagerProvidesAdapter(BestRingModule module) {
      super("com.garbevia.bestring.transaction.TransactionManager", true, "com.garbevia.bestring.app.BestRingModule", "provideTransactionManager");
      this.module = module;
      setLibrary(false);
    }

    @Override public TransactionManager get() {
      // Builds a TransactionManager from the module's context; the singleton flag keeps it to one
      // instance per graph.
      return module.provideTransactionManager();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideDeclinedCardListProvidesAdapter extends ProvidesBinding<DeclinedCardList>
      implements Provider<DeclinedCardList> {
    private final BestRingModule module;

    public ProvideDeclinedCardListProvidesAdapter(BestRingModule module) {
      super("com.garbevia.bestring.datamodel.DeclinedCardList", true, "com.garbevia.bestring.app.BestRingModule", "provideDeclinedCardList");
      this.module = module;
      setLibrary(false);
    }

    @Override public DeclinedCardList get() {
      // provideDeclinedCardList has no dependencies, so get simply delegates.
      return module.provideDeclinedCardList();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideClientProductsProvidesAdapter extends ProvidesBinding<ClientProducts>
      implements Provider<ClientProducts> {
    private final BestRingModule module;

    public ProvideClientProductsProvidesAdapter(BestRingModule module) {
      super("com.garbevia.bestring.datamodel.ClientProducts", true, "com.garbevia.bestring.app.BestRingModule", "provideClientProducts");
      this.module = module;
      setLibrary(false);
    }

    @Override public ClientProducts get() {
      // This same singleton is what ProvideOpenTabsProvidesAdapter obtains through the Linker.
      return module.provideClientProducts();
    }
  }

  /**
   * A {@link ProvidesBinding @Provides} method's binding.
   */
  public static final class ProvideOpenTabsProvidesAdapter extends ProvidesBinding<OpenBestRingTabs>
      implements Provider<OpenBestRingTabs> {
    private final BestRingModule module;
    /**
     * Null until attach runs, so get must not be called before linking.
     */
    private Binding<ClientProducts> clientProducts;

    public ProvideOpenTabsProvidesAdapter(BestRingModule module) {
      super("com.garbevia.bestring.datamodel.OpenBestRingTabs", true, "com.garbevia.bestring.app.BestRingModule", "provideOpenTabs");
      this.module = module;
      setLibrary(false);
    }

    @Override public void attach(Linker linker) {
      // Looks up the ClientProducts binding by its key. BestRingModule.class is named as the
      // requester for error reporting.
      clientProducts = (Binding<ClientProducts>) linker.requestBinding("com.garbevia.bestring.datamodel.ClientProducts", BestRingModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares ClientProducts as a dependency, so validation of the graph checks that it can be
      // provided.
      getBindings.add(clientProducts);
    }

    @Override public OpenBestRingTabs get() {
      // Because ClientProducts is a singleton binding, the tabs object receives the same
      // ClientProducts instance that other injected classes get.
      return module.provideOpenTabs(clientProducts.get());
    }
  }
}
