/*
 * Collects a custom product's name and price and enables OK only while both fields hold something
 * a price can be read from. It hands the values to the listener together with the item type and
 * tax given at construction. Key events and text changes both apply the same enablement rule.
 * Cancel and back dismiss the dialog and notify the listener, while OK leaves the dialog open.
 * setListener must be called before any button or back press is handled, because the listener is
 * used directly.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garbevia.bestring.R;
import com.garbevia.bestring.interfaces.CustomProductDetailsDialogListener;

public class CustomProductDetailsDialog extends Dialog implements View.OnClickListener, View.OnKeyListener, TextWatcher {

    private EditText                            productItemNameField        = null;
    private EditText                            productItemPriceField       = null;
    private Button                              okButton                    = null;
    private Button                              cancelButton                = null;
    
    /**
     * Kept to reach the input method service when hiding the keyboard.
     */
    private Context                             context                     = null;
    
    /**
     * itemType and tax are neither shown nor edited; they pass unchanged to the positive callback.
     */
    private String                              itemType                    = null;
    
    private CustomProductDetailsDialogListener  listener                    = null;
    
    private double                              tax                         = 0.00d;
    
    // ********************************************************************************************* //
    public CustomProductDetailsDialog( Context c, String itemType, double catTax ) {
        super(c);
        
        context         = c;
        this.itemType   = itemType;
        this.tax        = catTax;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_product_button_details);
        setCanceledOnTouchOutside(false);
        
        productItemNameField    = (EditText)findViewById(R.id.customProductDescriptValue);
        productItemNameField.setOnKeyListener(this);
        productItemNameField.addTextChangedListener(this);
        
        productItemPriceField   = (EditText)findViewById(R.id.customProductPriceValue);
        productItemPriceField.setOnKeyListener(this);
        productItemPriceField.addTextChangedListener(this);
        
        okButton                = (Button)findViewById(R.id.singleFieldOKButton);
        okButton.setOnClickListener(this);
        okButton.setEnabled(false);
        
        cancelButton            = (Button)findViewById(R.id.singleFieldCancelButton);
        cancelButton.setOnClickListener(this);
    }

    // ********************************************************************************************* //
    @Override
    public void onClick(View v) {
        String      productName;
        double      productPrice;
        
        Button      b   = (Button)v;
        
        if( b == okButton ) {
            //  Gather up the product name and price and pass them back
            productName     = productItemNameField.getText().toString();
            // Double.valueOf throws NumberFormatException on text it cannot parse, and the
            // enablement rule excludes only empty, '-', '.' and '-.'. Example: '12.5' yields 12.5.
            productPrice    = Double.valueOf(productItemPriceField.getText().toString());
            
            // The dialog stays open after OK; dismissing it is left to the listener.
            listener.cpddPositiveButtonClicked(productName, productPrice, itemType, tax);
        } else if( b == cancelButton ) {
            //  Back out of the custom entry form
            hideSoftKeyboard();
            // The keyboard is hidden before dismissing, while the focused view still has a window
            // token to give the input method.
            this.dismiss();
            
            listener.cpddNegativeButtonClicked();
        }
    }
    
    // ********************************************************************************************* //
    @Override
    public void onBackPressed() {
        this.dismiss();
        listener.cpddNegativeButtonClicked();
    }
    
    // ********************************************************************************************* //
    //  Hide the on-screen keyboard if it's being shown
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Needs a focused view for its window token; without one, nothing is hidden.
        if( imm.isActive() && (getCurrentFocus() != null) ) {
           imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    // ********************************************************************************************* //
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Same rule as afterTextChanged, run on key events; the excluded strings are partial
        // numbers a user may be in the middle of typing.
        String  price   = productItemPriceField.getText().toString();
        if( (productItemNameField.getText().toString().length() > 0) &&
            (price.length() > 0) && !price.equals("-") && !price.equals(".") && !price.equals("-.") ) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
        
        // Returning false lets the key still reach the field.
        return false;
    }

    // ********************************************************************************************* //
    @Override
    public void afterTextChanged(Editable s) {
        // Both fields share this watcher, so s is ignored and both fields are read again.
        String  name    = productItemNameField.getText().toString();
        String  price   = productItemPriceField.getText().toString();
        
        if( (name.length() > 0) && (price.length() > 0) && !price.equals("-") && !price.equals(".") && !price.equals("-.") ) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }
        
    }

    // ********************************************************************************************* //
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // ********************************************************************************************* //
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    // ********************************************************************************************* //
    public void setListener(CustomProductDetailsDialogListener listener) {
        this.listener = listener;
    }
}
