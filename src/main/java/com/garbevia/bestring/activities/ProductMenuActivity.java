/*
 * Runs the main sales screen: it loads the client's product menu, shows categories and the current
 * page of products, fills the shared shopping cart from taps, and updates the pay button with item
 * count and total. onCreate injects the menu and tab list, calls buildMenu, and only when that
 * succeeds wires both lists and starts the background list services. Each lifecycle step hands the
 * menu to the ShoppingCart singleton again, and onResume/onPause register and unregister the
 * batched-count receiver as a pair. Exiting through either confirm dialog calls voidMenu, which
 * cancels the services' alarms and empties the menu and cart before finish.
 */
package com.garbevia.bestring.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garbevia.bestring.R;
import com.garbevia.bestring.adapters.CategoryAdapter;
import com.garbevia.bestring.adapters.ProductAdapter;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.BatchedTransactionDao;
import com.garbevia.bestring.datamodel.CategoryPage;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DisplayProduct;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.OpenBestRingTabs;
import com.garbevia.bestring.datamodel.ProductCategory;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.holdr.Holdr_ActivityMenu;
import com.garbevia.bestring.holdr.Holdr_ViewCategoryButton;
import com.garbevia.bestring.interfaces.ConnectionListener;
import com.garbevia.bestring.interfaces.CustomProductDetailsDialogListener;
import com.garbevia.bestring.interfaces.OnShoppingCartChangeListener;
import com.garbevia.bestring.services.CCDataUpdateService;
import com.garbevia.bestring.services.DeclinedCardListService;
import com.garbevia.bestring.services.RFIDStoredValueListService;
import com.garbevia.bestring.services.RFIDTagListService;
import com.garbevia.bestring.userinterface.CustomProductDetailsDialog;
import com.garbevia.bestring.utilities.DisplayPriceFormatter;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.tools.devices.FCSDeviceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.inject.Inject;

public class ProductMenuActivity extends BestRingActivity 
		implements ConnectionListener, Holdr_ViewCategoryButton.Listener, Holdr_ActivityMenu.Listener, 
		OnShoppingCartChangeListener {
	
	/**
	 * Set from the ShoppingCart singleton in onCreate; the product adapter and the custom-item
	 * listener add to the same instance.
	 */
	private ShoppingCart shoppingCart = null;
	/**
	 * Private preferences file that holds only the next SKU to give a custom item.
	 */
	private static final String SHARED_PREFERENCES_FILE = "com.garbevia.bestring.bestring_prefs_file";
	private static final String SHARED_PREF_CUSTOM_ITEM_SKU = "com.garbevia.bestring.sku";
	private CategoryAdapter mCategoryAdapter;

	/**
	 * View holder for the activity_menu layout; its listener is this activity, so button clicks
	 * come back to the on...Click methods below.
	 */
	Holdr_ActivityMenu mHoldr;
	private ProductCategory mSelectedCategory;
	private ProductAdapter mProductAdapter;

	
	private ProgressDialog pd;
	/**
	 * Refreshes the batched-transactions label each time the count-changed broadcast arrives; it
	 * is only registered between onResume and onPause.
	 */
	private BroadcastReceiver batchCountListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// Reads the count from the DAO on each broadcast, so the label shows the stored count
			// and not a value carried in the intent.
			BatchedTransactionDao batchedTransactionDao = new BatchedTransactionDao(ProductMenuActivity.this);
			long batchedTransactionsCount = batchedTransactionDao.getBatchedTransactionsCount();
			mHoldr.batchedTextView.setText(getString(R.string.batched_transactions, batchedTransactionsCount));
		}
	};
	


	@Inject ClientProducts mClientProducts;

	public static final String EXTRA_TRACKS = "com.garbevia.bestring.TRACKS";
    @SuppressWarnings("rawtypes")
	@Inject OpenBestRingTabs openBestRingTabs;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Logger.debug("ProductMenuActivity ############################## onCreate ##############################");
        ((BestRingApp)getApplication()).inject(this);
        setContentView(R.layout.activity_menu);
        mHoldr = new Holdr_ActivityMenu(findViewById(android.R.id.content));
        mHoldr.setListener(this);
        
        shoppingCart = ShoppingCart.getInstance();
        shoppingCart.setMenu(mClientProducts);
        Logger.debug(LoginInfo.getClientName(this));
        Logger.debug(LoginInfo.getClerkID(this));
        // Creates the private "transactions" directory; mkdir just returns false if it already
        // exists.
        File transFilesDir = getFileStreamPath("transactions");
        transFilesDir.mkdir();

        // On false buildMenu has already called finish, so no adapters, listeners or services are
        // set up.
        if(buildMenu()) {
        
	        // Takes the first category as selected, so the parsed menu needs at least one
	        // category.
	        mSelectedCategory = mClientProducts.getCategories().get(0);
	        
	        mCategoryAdapter = new CategoryAdapter(this, R.layout.view_category_button, mClientProducts.getCategories(), this);
	        // Shows the selected category's current page and passes a copy of that page's items,
	        // so the adapter does not hold the page's own list.
	        mProductAdapter = new ProductAdapter(this, R.layout.view_product_button, new ArrayList<DisplayProduct>(mSelectedCategory.getPages().get(mSelectedCategory.getCurrentPage()).getItems()), shoppingCart, this);
	        
	        mHoldr.categoryList.setAdapter(mCategoryAdapter);
	        mHoldr.productList.setAdapter(mProductAdapter);
	        
	        
	        mHoldr.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Highlights the tapped category and reloads the product grid from that
					// category's own current page index, so each category reopens at the page it
					// was left on.
					mCategoryAdapter.setSelectedIndex(position);
					
		            mSelectedCategory = mClientProducts.getCategories().get(position);
		            CategoryPage page = mSelectedCategory.getPages().get(mSelectedCategory.getCurrentPage());
		            
					mProductAdapter.clear();
		            mProductAdapter.addAll(page.getItems());					

				}
			});
	        
			mHoldr.productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DisplayProduct product = mProductAdapter.getItem(position);
					// Products with a SKU at or below 99910000 open a dialog where the clerk
					// enters name and price; all others go straight into the cart.
					if (product.getProduct().getSKU() <= 99910000) {
						CustomProductDetailsDialog cpdd = new CustomProductDetailsDialog(ProductMenuActivity.this, product.getProduct().getType(), product.getProduct().getTaxRate());
						cpdd.setListener(getCustomProductDetailsDialogListener(cpdd));
						cpdd.show();
					}
					else {
						shoppingCart.addProductItem(product.getProduct());
						// The counter lives on the DisplayProduct found by key in the menu's
						// product map, and notifyDataSetChanged redraws the tiles so the new count
						// shows.
						DisplayProduct	displayProduct = mClientProducts.getProductMap().get(product.getProduct().getKey());
						displayProduct.setCounter(displayProduct.getCounter() + 1);
						mProductAdapter.notifyDataSetChanged();
						cartModified();
					}
					
				}
			});
			
			// Picks at most one list service: the stored-value list when any of the four features
			// is on and stored value is localized, else the tag list when either RFID mode is on.
			if ((mClientProducts.isStoredValueCurrencyEnabled() || 
					mClientProducts.isCashTokenEnabled() || 
					mClientProducts.isItemTokenEnabled() || 
					mClientProducts.isBogoPromoEnabled()) && 
					mClientProducts.isStoredValueLocalized()) {
				Intent i = new Intent(this, RFIDStoredValueListService.class);
		        startService(i);
	        }   else if(mClientProducts.isRFIDEnabled() || mClientProducts.isFastRFIDEnabled()) {
					Intent i = new Intent(this, RFIDTagListService.class);
			        startService(i);
	        }
			
			// The declined-card list and data-update services start on every successful create,
			// whatever the menu's settings.
			Intent declinedCardListServiceIntent = new Intent(this, DeclinedCardListService.class);
			startService(declinedCardListServiceIntent);

			Intent dataUpdateServiceIntent = new Intent(this, CCDataUpdateService.class);
			startService(dataUpdateServiceIntent);
		}
    }

	@Override
	protected void onStart() {
		super.onStart();
    	Logger.debug("ProductMenuActivity ############################## onStart ##############################");
		// Hands the menu to the cart again on each start, since the cart is a shared singleton.
		shoppingCart.setMenu(mClientProducts);
	}
	
    @SuppressWarnings("unchecked")
	@Override
    public void onResume() {
        super.onResume();
    	Logger.debug("ProductMenuActivity ############################## onResume ##############################");
        shoppingCart.setMenu(mClientProducts);
        // Redraws the pay button and tiles because the cart may have changed in another screen,
        // such as payment.
        cartModified();
        mProductAdapter.notifyDataSetChanged();
		if (mClientProducts.areTabsAllowed()) {
			// Fetches the open tabs before reading the count, so the button label uses the fresh
			// list.
			openBestRingTabs.getTabs(true, this);
			String tabCount = "# TABS :" + openBestRingTabs.getOpenTabCount();
			mHoldr.tabHomeButton.setText(tabCount);
		}
		
		BatchedTransactionDao batchedTransactionDao = new BatchedTransactionDao(this);
		mHoldr.batchedTextView.setText(getString(R.string.batched_transactions, batchedTransactionDao.getBatchedTransactionsCount()));
		// Paired with unregisterReceiver in onPause; the label is filled first so it is right
		// before any broadcast arrives.
		registerReceiver(batchCountListener, new IntentFilter("com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED"));
	}
	
    @Override
    protected void onPause() {
    	Logger.debug("ProductMenuActivity ############################## onPause ##############################");
		unregisterReceiver(batchCountListener);

        super.onPause();
    }

	@Override
	protected void onStop() {
    	Logger.debug("ProductMenuActivity ############################## onStop ##############################");
	    if (pd != null) {
	        pd.dismiss();
	        pd = null;
	    }
		super.onStop();
	}

    
	@Override
	public void onDestroy() {
    	Logger.debug("ProductMenuActivity ############################## onDestroy ##############################");
		super.onDestroy();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 111: request code of the payment screen
		if (requestCode == 111) { 
	    	// Undoes the lights-on set in onPayButtonClick, whatever result the payment screen
	    	// returned.
	    	FCSDeviceManager.setKeepACSLightsOn(false);
		}
    }
    
    @Override
	public void onBackPressed() {
        // Asks for confirmation; only the Yes button clears the menu and cart and closes the
        // screen, and No just closes the dialog.
        new AlertDialog.Builder(this)
        .setTitle("Really Exit ?")
        .setMessage("Are you sure you want to exit ?")
        .setNegativeButton(android.R.string.no, null)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
  				voidMenu();
                finish();
            }
        }).create().show();
    }


    
	@Override
	public void onShoppingCartChange() {
		cartModified();
	}
	
	@Override
	public void onSettingsButtonClick(Button settingsButton) {
		Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
	}

	@Override
	public void onClientListButtonClick(Button clientListButton) {
        // Same confirm-and-exit flow as the back button.
        new AlertDialog.Builder(this)
        .setTitle("Really Exit ?")
        .setMessage("Are you sure you want to exit ?")
        .setNegativeButton(android.R.string.no, null)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
  				voidMenu();
                finish();
            }
        }).create().show();
	}
	
	@Override
	public  void onClearButtonClick(Button clearButton) {
        // Empties the cart, then redraws the product tiles and the pay button to match.
        shoppingCart.clear();
        mProductAdapter.notifyDataSetChanged();
        cartModified();
	}

	@Override
	public void onTabHomeButtonClick(Button tabHomeButton) {
		Intent i = new Intent(this, TabHomeActivity.class);
		startActivity(i);
	}

	@Override
	public void onPayButtonClick(LinearLayout payButton) {
    	// Turns the lights on before opening payment; request code 111 makes onActivityResult turn
    	// them off again.
    	FCSDeviceManager.setKeepACSLightsOn(true);
        Intent i = new Intent(this, PaymentActivity.class);
        startActivityForResult(i, 111);
	}

	@Override
	public void onCategoryPageBackClick(FrameLayout categoryPageBack) {
		// The page arrow's tag holds the category it belongs to, and previousPage moves that
		// category's own page index before the grid is reloaded from it.
		ProductCategory category = (ProductCategory) categoryPageBack.getTag();
		category.previousPage();
        mProductAdapter.clear();
        mProductAdapter.addAll(category.getPages().get(category.getCurrentPage()).getItems());
        int index = mClientProducts.getCategories().indexOf(category);
        // Highlights the category whose page changed, found by its position in the menu's category
        // list.
        mCategoryAdapter.setSelectedIndex(index);
        
	}

	@Override
	public void onCategoryPageNextClick(FrameLayout categoryPageNext) {
		ProductCategory category = (ProductCategory) categoryPageNext.getTag();
		category.nextPage();
        mProductAdapter.clear();
        mProductAdapter.addAll(category.getPages().get(category.getCurrentPage()).getItems());
        int index = mClientProducts.getCategories().indexOf(category);
        mCategoryAdapter.setSelectedIndex(index);
	}
	


	
    
    public void cartModified() {
    	// Recomputes the label from the cart each call, so it can be called after any cart change.
    	int count = shoppingCart.getItemsCounter();
    	mHoldr.payButtonItemsCount.setText(getResources().getQuantityString(R.plurals.label_items, count, count));
    	mHoldr.payButtonTotal.setText(DisplayPriceFormatter.format(shoppingCart.getGrandTotal()));
    	// An empty cart disables the pay button; any other count enables it and moves focus to it.
    	if (count == 0)
    		mHoldr.payButton.setEnabled(false);
    	else {
    		mHoldr.payButton.setEnabled(true);
    		mHoldr.payButton.requestFocus();
    	}
    	
    	
    }

	@Override
	public void connectionStatus(int status) {
		// 3 means every connection is up
		if (status != 3) {
			// With status not 3, bit 0 set gives the internet alert, 0 gives the wifi alert, and
			// any other even value (for example 2) shows nothing.
			if ((status & 1) == 1) {
				GeneralUtilities.showOKAlert(this, "INTERNET CONNECTION DOWN", "NETWORK ERROR");
				
			} else if (status == 0) {
				GeneralUtilities.showOKAlert(this, "WIFI CONNECTION DOWN", "NETWORK ERROR");
			}
		}
	}

	/**
	 * Loads the client's menu and sets up the header views.
	 * @return false if the menu could not be loaded
	 */
	private boolean buildMenu() {
		
		// Menu file name from the saved client name: lower case with spaces as underscores, so
		// "Main Stage" gives "main_stage.xml".
		String ctFileName = LoginInfo.getClientName(this).toLowerCase().replaceAll(" ", "_") + ".xml";
		
		// A null table name means no menu is loaded yet; otherwise the injected menu is reused and
		// parsing is skipped.
		if(mClientProducts.getTableName()==null) {
			try {
				mClientProducts.parseFromXMLFile(this, ctFileName);
			    ShoppingCart.getInstance().setMenu(mClientProducts);
				String logo = mClientProducts.getEventName()+".png";
				String logoPath = getFilesDir().getPath()+File.separator+logo;
				
				Bitmap image = BitmapFactory.decodeFile(logoPath);
				
				if(image!=null) {
	                // Wider logos are scaled to width 576 keeping the ratio: 1152 by 800 gives
	                // height 576*800/1152 = 400.
	                if(image.getWidth()>576) {
	                	int height=576*image.getHeight()/image.getWidth();
	                	image=Bitmap.createScaledBitmap(image, 576, height, true);
	                }
					
					// Writes the logo as a JPEG named after the event at quality 100, beside the
					// PNG it was read from.
					File jpgFile=new File(getFilesDir().getPath()+File.separator+mClientProducts.getEventName()+".jpg");
					FileOutputStream fileOutputStream = new FileOutputStream(jpgFile);
					image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
	
					fileOutputStream.flush();
					fileOutputStream.close();
				}
			} catch (Exception fe) {
				// Any failure in parsing or logo writing cancels the activity with the exception's
				// class name as an extra, clears the menu and cart, and returns false so onCreate
				// stops.
				Logger.errorNotify(fe);
				Intent i = new Intent().putExtra("exception", fe.getClass().toString());
				setResult(RESULT_CANCELED, i);
				voidMenu();
				finish();
				return false;
			}
		}
		
		if (mClientProducts.areTabsAllowed()) {}
		else {
			mHoldr.tabHomeButton.setVisibility(View.GONE);
		}
		
        // Stores the parsed menu's name as the client name, so the header and later file names use
        // it.
        LoginInfo.setClientName(this, mClientProducts.getName());
        
		String name = LoginInfo.getClientName(this);
		GeneralUtilities.RealTimeMode realTimeStatus = mClientProducts.getRealTimeMode();
		String indicatorValue;
		// ON shows "Real Time", OFF shows "Batch", and any other mode shows "Auto".
		switch (realTimeStatus) {
			case ON: indicatorValue = "Real Time"; break;
			case OFF: indicatorValue = "Batch"; break;
			default: indicatorValue = "Auto"; break;
		}
		mHoldr.realTimeIndicator.setText(indicatorValue);
		name += " - " + LoginInfo.getClerkID(this);
        mHoldr.clientText.setText(name);
        TypedValue outValue = new TypedValue();
        // Reads the dimension as a raw float through TypedValue, the starting size for fitting the
        // header text.
        getResources().getValue(R.dimen.screen_text_float, outValue, true);
        float size = outValue.getFloat();   // this will only ever be 'real', not 'complex' or 'fraction'
        // Shrinks the text size from that start so the "client - clerk" text fits the header.
        float tSize = GeneralUtilities.getFittingTextSize(this, name, 690, 10, size);
        mHoldr.clientText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tSize);
        cartModified();
		return true;
	}
	
	
	
	private void voidMenu() {
		
		// Cancels the alarms for all four services; each PendingIntent is built with request code
		// 0 and the same service intent, so it matches the one that was scheduled.
		AlarmManager am = ((AlarmManager)getSystemService(ALARM_SERVICE));
		PendingIntent service = PendingIntent.getService(this, 0, new Intent(this, DeclinedCardListService.class), 0);
		am.cancel(service);
		service = PendingIntent.getService(this, 0, new Intent(this, RFIDTagListService.class), 0);
		am.cancel(service);
		service = PendingIntent.getService(this, 0, new Intent(this, RFIDStoredValueListService.class), 0);
		am.cancel(service);
		service = PendingIntent.getService(this, 0, new Intent(this, CCDataUpdateService.class), 0);
		am.cancel(service);
		
		// Null checks allow the call from buildMenu's failure path as well as from the exit
		// dialogs.
		if (mClientProducts != null) {
			mClientProducts.wipeout();
		}
		
		if (shoppingCart != null) {
			shoppingCart.clear();
		}
	}

	/**
	 * Builds the dialog's listener; the positive click turns the entered values into a cart item,
	 * and the negative click does nothing.
	 */
	private CustomProductDetailsDialogListener getCustomProductDetailsDialogListener(final CustomProductDetailsDialog cpdd) {
		return new CustomProductDetailsDialogListener() {
			
			@Override
			public void cpddPositiveButtonClicked(String productItemName, double productItemPrice, String itemType, double tax) {
				ProductItem customPI = new ProductItem();
				customPI.setDescription(productItemName);
				customPI.setPrice(productItemPrice);
				customPI.setType(itemType);
				customPI.setTaxRate(tax);
				SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
				// SKUs for custom items come from a persisted counter starting at 90000000000: the
				// first item gets 90000000000, the next 90000000001, and so on across restarts.
				long sku = sp.getLong(SHARED_PREF_CUSTOM_ITEM_SKU, 90000000000L);
				customPI.setSKU(sku);
				shoppingCart.addProductItem(customPI);
				// The counter is saved only after the item is in the cart, so a cancelled dialog
				// uses no SKU.
				sp.edit().putLong(SHARED_PREF_CUSTOM_ITEM_SKU, sku+1).apply();
				cpdd.dismiss();
		        cartModified();
			}
			
			@Override
			public void cpddNegativeButtonClicked() {
				
			}
		};
	}
}
