/*
 * Asks for two text entries under labels the caller supplies. OK is enabled only when the first
 * entry is non-empty and the second is an integer from 1 to 100. Optionally, setAdminCodeField
 * marks one field as a numeric password that must also equal the product's modify or remove code.
 * Validation runs on key events in either field. OK passes both raw strings to the listener;
 * cancel and back call its negative callback without dismissing the dialog here. setListener must
 * be called first, because the listener is used directly.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.interfaces.DuelFieldEntryDialogListener;

public class DuelFieldEntryDialog extends Dialog implements View.OnClickListener, View.OnKeyListener {
    
    private String                      dialogTitle         = null;
    private String                      dialogField1Label   = null;
    private String                      dialogField2Label   = null;
    
    private Button                      okButton            = null;
    private Button                      cancelButton        = null;
    
    private TextView                    titleLabel          = null;
    private TextView                    fieldLabel1         = null;
    private TextView                    fieldLabel2         = null;
    private EditText                    fieldEntry1         = null;
    private EditText                    fieldEntry2         = null;
    
    /**
     * Which field holds the admin code: 0 for none, 1 or 2 for that field; set only through
     * setAdminCodeField.
     */
    private int                         adminEntry          = 0;
    /**
     * When true, the code must equal the remove code; otherwise it must equal the modify code.
     */
    private Boolean                     removeCode          = false;
    
    /**
     * Source of the modify and remove codes compared in onKey.
     */
    private ClientProducts              clientProducts      = null;
    private Context                     context             = null;
    
    private DuelFieldEntryDialogListener                        listener            = null;
    
    // ********************************************************************************************* //
    public DuelFieldEntryDialog(Context c, String title, String fieldName1, String fieldName2, ClientProducts clientProducts) {
        super(c);
        
        dialogTitle         = title;
        dialogField1Label   = fieldName1;
        dialogField2Label   = fieldName2;
        this.clientProducts = clientProducts;
        context             = c;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.duel_field_entry);
        setCanceledOnTouchOutside(false);
        
        okButton        = (Button)findViewById(R.id.duelFieldOKButton);
        okButton.setOnClickListener(this);
        // Disabled until onKey sees valid input.
        okButton.setEnabled(false);
        
        cancelButton    = (Button)findViewById(R.id.duelFieldCancelButton);
        cancelButton.setOnClickListener(this);

        titleLabel  = (TextView)findViewById(R.id.duelFieldDescript);
        fieldLabel1 = (TextView)findViewById(R.id.duelFieldLabel1);
        fieldLabel2 = (TextView)findViewById(R.id.duelFieldLabel2);
        
        fieldEntry1 = (EditText)findViewById(R.id.duelFieldEntry1);
        fieldEntry2 = (EditText)findViewById(R.id.duelFieldEntry2);
        
        fieldEntry1.setOnKeyListener(this);
        fieldEntry2.setOnKeyListener(this);
        
        titleLabel.setText(dialogTitle);
        fieldLabel1.setText(dialogField1Label);
        fieldLabel2.setText(dialogField2Label);
    }
    
    
    // ********************************************************************************************* //
    @Override
    public void onClick(View v) {
        Button      b   = (Button)v;
        
        if( b == okButton ) {
            //  Gather up the discount name and percent and pass them back
            String dialogEntry1 = fieldEntry1.getText().toString();
            String dialogEntry2 = fieldEntry2.getText().toString();
            
            // Both strings go out unparsed, exactly as typed; the range check in onKey does not
            // change them.
            listener.dfedPositiveButtonClicked(dialogEntry1, dialogEntry2);
        } else if( b == cancelButton ) {
            //  Back out of the custom discount entry form
            hideSoftKeyboard();
            
            // The keyboard is hidden first, and the dialog itself is not dismissed here.
            listener.dfedNegativeButtonClicked();
            
        }
    }
    
    // ********************************************************************************************* //
    @Override
    public void onBackPressed() {
        // Back goes straight to the negative callback without hiding the keyboard.
        listener.dfedNegativeButtonClicked();
    }
    
    // ********************************************************************************************* //
    //  Hide the on-screen keyboard if it's being shown
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if( imm.isActive() && (getCurrentFocus() != null) ) {
           imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    
    // ********************************************************************************************* //
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // consume stays false, so key events always reach the field.
        boolean consume     = false;
        boolean validDisc   = false;

        //  Check for valid range
        if( fieldEntry2.getText().toString().length() > 0 ) {
            try {
                int discValue   = Integer.parseInt(fieldEntry2.getText().toString());
            
                if( (discValue > 0) && (discValue <= 100) ) {
                    validDisc   = true;
                }
            } catch( NumberFormatException e ) {
                validDisc   = false;
            }
        }
        
        if( (fieldEntry1.getText().toString().length() > 0) && (validDisc == true) ) {
            
            // With an admin field set, the matching code is required on top of the checks above;
            // when adminEntry is 2, the code is typed into the same field, so it must also be an
            // integer from 1 to 100.
            if( adminEntry > 0 ) {
                //  The admin code field must match the modify or remove code
                EditText codeEntry  = null;
                
                if( adminEntry == 1 ) {
                    codeEntry   = fieldEntry1;
                }
                
                if( adminEntry == 2 ) {
                    codeEntry   = fieldEntry2;
                }
                
                if( removeCode == false ) {
                    // compareTo returning 0 means the two strings are equal character for
                    // character.
                    if( codeEntry.getText().toString().compareTo( clientProducts.getModifyCode() ) == 0 ) {
                        okButton.setEnabled(true);
                    } else {
                        okButton.setEnabled(false);
                    }    
                } else {
                    if( codeEntry.getText().toString().compareTo( clientProducts.getRemoveCode() ) == 0 ) {
                        okButton.setEnabled(true);
                    } else {
                        okButton.setEnabled(false);
                    }    
                }
            } else {
                okButton.setEnabled(true);
            }
        } else {
            okButton.setEnabled(false);
        }
        
        return consume;
    }
    
    // ********************************************************************************************* //
    public void setListener(DuelFieldEntryDialogListener dfedListener) {
        listener    = dfedListener;
    }
    
    // ********************************************************************************************* //
    public void setAdminCodeField(int entryNum, Boolean remove) {
        // Call after construction, because it changes the input type of fields looked up in the
        // constructor; passing 0 turns the code check off.
        adminEntry = entryNum;
        removeCode = remove;
        // Only 1 and 2 change an input type; the numeric password type gives a number keyboard and
        // hides the typed digits.
        if( adminEntry > 0 ) {
            if( adminEntry == 1 ) {
                fieldEntry1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }
            if( adminEntry == 2 ) {
                fieldEntry2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }
        }
    }
}
