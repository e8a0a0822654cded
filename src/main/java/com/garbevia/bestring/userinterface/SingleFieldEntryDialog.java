/*
 * Shows a titled dialog with one text field and OK/Cancel buttons, and enables OK only while the
 * entry passes the check for its current mode. Setters choose the mode after construction: an
 * admin code that must equal the client's modify or remove code, an email address, an RFID lookup
 * code, or any non-empty text. onKey, onTextChanged and afterTextChanged re-run those checks as
 * the user types. Both buttons hide the keyboard before reporting to the listener set with
 * setListener.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;

// General class for entering single fields into a dialog.
public class SingleFieldEntryDialog extends Dialog implements android.view.View.OnClickListener, View.OnKeyListener, TextWatcher {

	private SingleFieldEntryDialogListener listener;
	private String dialogTitle = null;
	private String dialogField = null;
	private Button okButton = null;
	private Button cancelButton = null;
	private TextView titleLabel = null;
	private TextView fieldLabel = null;
	private EditText fieldEntry = null;
	/**
	 * When set, the entry must match a code from clientProducts; removeCode selects the remove
	 * code instead of the modify code.
	 */
	private Boolean adminCode = false;
	private Boolean removeCode = false;
	private Boolean rfidLookupCode = false; 
	
	private boolean isEmailAddress = false;
	
	/**
	 * Source of the codes the entry is compared against; it is read only in the code-matching
	 * modes, so it can be null if none of them is used.
	 */
	private ClientProducts clientProducts = null;
	
    public SingleFieldEntryDialog (Context context, String title, String fieldName, ClientProducts clientProducts) {
        super(context);
        
        this.dialogTitle = title;
        this.dialogField = fieldName;
        
        this.clientProducts = clientProducts;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.single_field_entry);
        setCanceledOnTouchOutside(false);
        
        okButton = (Button) findViewById(R.id.singleFieldOKButton);
        okButton.setOnClickListener(this);
        // Disabled until the text-change or key checks accept the entry.
        okButton.setEnabled(false);
        
        cancelButton = (Button) findViewById(R.id.singleFieldCancelButton);
        cancelButton.setOnClickListener(this);
        
        titleLabel = (TextView) findViewById(R.id.singleFieldDescript);
        fieldLabel = (TextView) findViewById(R.id.singleFieldLabel);
        fieldEntry = (EditText) findViewById(R.id.singleFieldEntry);
        
        fieldEntry.setOnKeyListener(this);
        fieldEntry.addTextChangedListener(this);
        
        titleLabel.setText(dialogTitle);
        fieldLabel.setText(dialogField);
    }

	@Override
	public void onClick(View v) {
		
		// Only OK and Cancel register this listener, so the cast to Button holds.
		Button b = (Button) v;
		
		if (b == okButton) {
			
			hideSoftKeyboard();
			
			// Send the field value back through the listener interface
			String dialogEntry = fieldEntry.getText().toString();
			// setListener must have been called before OK or Cancel is pressed, since the listener
			// is used without a check.
			listener.sfedPositiveButtonClicked(dialogEntry, this);
		} else if (b == cancelButton) {
			
			hideSoftKeyboard();
			
			listener.sfedNegativeButtonClicked(this);
		}
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager inputMgr = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMgr != null && fieldEntry != null) {
			// Flag 0 hides the keyboard unconditionally, whether or not the user opened it
			// explicitly.
			inputMgr.hideSoftInputFromWindow(fieldEntry.getWindowToken(), 0);
		}
	}

	@Override
	// Monitor the field entry and turn on the OK button when its content is acceptable.
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		// Always returns false so the key still reaches the EditText; this method only
		// re-evaluates OK against the text present when the key event arrives.
		boolean consumed = false;
		
		String fieldData = fieldEntry.getText().toString();
		
		if (fieldData.length() > 0) {
			
			if (adminCode) {
				
				if (!removeCode) {
					// This is an exact string match, since compareTo returns 0 only for equal
					// strings; e.g. 1234 against a code of 01234 fails.
					if (fieldData.compareTo(clientProducts.getModifyCode()) == 0) {
						okButton.setEnabled(true);
					} else {
						okButton.setEnabled(false);
					}
				} else { // remove code
					if (fieldData.compareTo(clientProducts.getRemoveCode()) == 0) {
						okButton.setEnabled(true);
					} else {
						okButton.setEnabled(false);
					}
				}
				
			} else if (isEmailAddress) {
				
				if (Patterns.EMAIL_ADDRESS.matcher(fieldData).matches()) {
					okButton.setEnabled(true);
				} else {
					okButton.setEnabled(false);
				}
				
			} else if (rfidLookupCode) {
				
				if (fieldData.compareTo(clientProducts.getRfidLookupCode()) == 0) {
					okButton.setEnabled(true);
				} else {
					okButton.setEnabled(false);
				}
				
			} else {
				okButton.setEnabled(true);
			}
		} else {
			okButton.setEnabled(false);
		}
		
		return (consumed);
	}
	
	public void setListener(SingleFieldEntryDialogListener sfedListener) {
		listener = sfedListener;
	}
	
	// Support for access code entry where we block the content of the field
	public void setAdminCodeField(Boolean admin, Boolean remove) {
		
		// admin must not be null, because it is unboxed in the test below; passing false resets
		// the input to plain text, which also undoes a masked type set by setRFIDLookupCode.
		adminCode = admin;
		removeCode = remove;
		
		if (adminCode) {
			fieldEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		} else {
			fieldEntry.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}
	
	public void setFieldEntryType(int type) {
		// TYPE_CLASS_TEXT is always ORed in, so type should be a text variation or flag; this
		// replaces any masked number type set by the admin or RFID setters.
		fieldEntry.setInputType(InputType.TYPE_CLASS_TEXT | type);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// Checks only the email and RFID modes; afterTextChanged runs after this for the same edit
		// and applies the full rules, so its result is what OK ends up showing.
		String fieldData = fieldEntry.getText().toString();
		
		if (isEmailAddress) {
			
			if (Patterns.EMAIL_ADDRESS.matcher(fieldData).matches()) {
				okButton.setEnabled(true);
			} else {
				okButton.setEnabled(false);
			}
			
		} else if (rfidLookupCode) {
			
			if (fieldData.compareTo(clientProducts.getRfidLookupCode()) == 0) {
				okButton.setEnabled(true);
			} else {
				okButton.setEnabled(false);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		
		String fieldData = fieldEntry.getText().toString();
		
		// Empty text always disables OK whatever the mode. When several flags are set, admin takes
		// precedence over email, and email over RFID.
		if (fieldData.length() > 0) {
			
			if (adminCode) {
				
				if (!removeCode) {
					if (fieldData.compareTo(clientProducts.getModifyCode()) == 0) {
						okButton.setEnabled(true);
					} else {
						okButton.setEnabled(false);
					}
				} else { // remove code
					if (fieldData.compareTo(clientProducts.getRemoveCode()) == 0) {
						okButton.setEnabled(true);
					} else {
						okButton.setEnabled(false);
					}
				}
				
			} else if (isEmailAddress) {
				
				if (Patterns.EMAIL_ADDRESS.matcher(fieldData).matches()) {
					okButton.setEnabled(true);
				} else {
					okButton.setEnabled(false);
				}
				
			} else if (rfidLookupCode) {
				
				if (fieldData.compareTo(clientProducts.getRfidLookupCode()) == 0) {
					okButton.setEnabled(true);
				} else {
					okButton.setEnabled(false);
				}
				
			} else {
				okButton.setEnabled(true);
			}
		} else {
			okButton.setEnabled(false);
		}
	}
	
	public void setWidth(int width) {
		fieldEntry.setWidth(width);
	}

	public boolean isEmailAddress() {
		return isEmailAddress;
	}

	public void setEmailAddress(boolean isEmailAddress) {
		// Changing this does not recheck the current text; OK reflects the new mode only after the
		// next edit or key.
		this.isEmailAddress = isEmailAddress;
	}

	public void setRFIDLookupCode(boolean value) {
		
		// Setting true masks the entry as a numeric password, as the admin mode does; false resets
		// it to plain text.
		rfidLookupCode  = value;
		
		if (rfidLookupCode) {
			fieldEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		} else {
			fieldEntry.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}
}
