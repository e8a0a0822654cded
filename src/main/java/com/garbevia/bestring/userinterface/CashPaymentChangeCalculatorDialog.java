/*
 * Collects the cash a customer hands over, one bill or coin at a time, and works out the change
 * due against a grand total. That total is subtotal, tax and service fee, less any coupon and
 * token. The constructor computes the total, fills the summary labels and picks the starting
 * receipt option. Each later button click updates one per-denomination count, recomputes the
 * amount received and the change, and enables OK only once the cash covers the total. On OK or
 * cancel, the counts, change and receipt choice go to the listener registered through
 * setChangeCalculatorDialogListener.
 */
package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.Coupon;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.Token;
import com.garbevia.bestring.interfaces.ChangeCalculatorDialogListener;
import com.garbevia.bestring.utilities.BrandingImagesUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;

/**
 * Registers itself for clicks on all twenty tally buttons plus OK and cancel, and for the receipt
 * radio group, so one instance handles every input in the dialog.
 */
public class CashPaymentChangeCalculatorDialog extends Dialog implements View.OnClickListener, View.OnKeyListener,  RadioGroup.OnCheckedChangeListener {

    /**
     * Receipt choice buttons; printerRB is hidden when no printer is supplied.
     */
    private RadioButton     printerRB       = null;
    private RadioButton     emailRB         = null;
    private RadioButton     noReceiptRB     = null;
    
    private Button          okButton        = null;
    private Button          cancelButton    = null;
    /**
     * Each denomination has an Inc button that adds one and a Dec button that removes one; the Dec
     * button's label also shows that denomination's current count.
     */
    private Button          d$100IncButton  = null;
    private Button          d$50IncButton   = null;
    private Button          d$20IncButton   = null;
    private Button          d$10IncButton   = null;
    private Button          d$5IncButton    = null;
    private Button          d$1IncButton    = null;
    private Button          qtrIncButton    = null;
    private Button          dimeIncButton   = null;
    private Button          nickelIncButton = null;
    private Button          pennyIncButton  = null;
    
    private Button          d$100DecButton  = null;
    private Button          d$50DecButton   = null;
    private Button          d$20DecButton   = null;
    private Button          d$10DecButton   = null;
    private Button          d$5DecButton    = null;
    private Button          d$1DecButton    = null;
    private Button          qtrDecButton    = null;
    private Button          dimeDecButton   = null;
    private Button          nickelDecButton = null;
    private Button          pennyDecButton  = null;
    
    private TextView        amountReceivedTextView  = null;
    private TextView        changeDueTextView       = null;
    
    private ChangeCalculatorDialogListener  ccdListener = null;
    
    /**
     * Receipt choice flags, set by onCheckedChanged so that one is true at a time; the OK handler
     * tests noReceipt first, then printReceipt, then emailReceipt.
     */
    private boolean         noReceipt       = false;
    private boolean         printReceipt    = false;
    private boolean         emailReceipt    = false;
    
    /**
     * grandTotal is fixed in the constructor, while amountReceived and changeDue are recomputed on
     * every click.
     */
    private double          grandTotal      = 0.00;
    private double          amountReceived  = 0.00;
    private double          changeDue       = 0.00;
    
    /**
     * Number of each bill or coin tendered; never negative because Dec clicks stop at zero.
     */
    private int             d$100Count      = 0;
    private int             d$50Count       = 0;
    private int             d$20Count       = 0;
    private int             d$10Count       = 0;
    private int             d$5Count        = 0;
    private int             d$1Count        = 0;
    private int             qtrCount        = 0;
    private int             dimeCount       = 0;
    private int             nickelCount     = 0;
    private int             pennyCount      = 0;
    
    /**
     * Snapshot of the ten counts keyed by their field names, rewritten on each click and handed to
     * the listener; the same map instance is passed every time, so a listener that keeps it will
     * see later updates.
     */
    private HashMap<String, Integer>    denominationCount = null;
    
    private NumberFormat    dollarFormatter = null;
    
    
    // ********************************************************************************************* //
    public CashPaymentChangeCalculatorDialog( Context c, ReceiptPrinter printer, double subtotal, double totaltax, double serviceFee, Coupon coupon, Token token, ClientProducts clientProducts ) {
        super(c);
        
        denominationCount   = new HashMap<String, Integer>();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_cash_payment_change_calculator);
        
        // Positive values print as $12.50 and negative ones as $-3.00, with no grouping separator,
        // so 1234.5 becomes $1234.50.
        dollarFormatter = new DecimalFormat( "$###0.00;$-###0.00" );
        
        double  couponAmt   = 0.00d;
        
        // The coupon row is shown only for a positive amount; a missing or zero coupon leaves
        // couponAmt at 0 and the row hidden.
        if( (coupon != null) && (coupon.getAmount() > 0.00d) ) {
        	couponAmt           = coupon.getAmount();
        	
        	TextView    couponTV    = (TextView)findViewById(R.id.couponTV);
            couponTV.setVisibility(View.VISIBLE);
            TextView    couponValue = (TextView)findViewById(R.id.couponValue);
            couponValue.setVisibility(View.VISIBLE);
            
            couponValue.setText(dollarFormatter.format(couponAmt));
        }
        
        double    tokenAmount  = 0.00d;
        // A token's total is subtracted from the grand total and shown in its own row.
        if( token != null ) {
        	tokenAmount         = token.getTotal();
        	
        	
        	TextView    tokenTV    = (TextView)findViewById(R.id.tokenTV);
            tokenTV.setVisibility(View.VISIBLE);
            TextView    tokenValue = (TextView)findViewById(R.id.tokenValue);
            tokenValue.setVisibility(View.VISIBLE);
            
            tokenValue.setText(dollarFormatter.format(tokenAmount));
            
            // For one fixed event name, matched after lowercasing, and a token amount equal to a
            // branding constant, the token row gets an alternate label; only the label changes,
            // not the amount.
            if( clientProducts.getEventName().toLowerCase().equals("austin city limits 2019") && token.getAmount() == BrandingImagesUtils.ACL_2019_AMEX_TOKEN_AMOUNT ) {
            	tokenTV.setText(R.string.label_amex_token);
            }
        }
        
        // Example: subtotal 20.00, tax 1.65, fee 0.50, coupon 2.00 and token 5.00 give 15.15. The
        // result can be zero or negative when deductions exceed charges.
        grandTotal      = subtotal + totaltax + serviceFee - couponAmt - tokenAmount;
        
        
        // The group listener is attached before any button is checked, so the checks made below
        // also go through onCheckedChanged.
        RadioGroup  receiptGroup    = (RadioGroup)findViewById(R.id.saleConfirmRG);
        receiptGroup.setOnCheckedChangeListener(this);
        noReceiptRB         = (RadioButton)findViewById(R.id.noReceiptRB);
        printerRB           = (RadioButton)findViewById(R.id.printRB);
        emailRB             = (RadioButton)findViewById(R.id.emailRB);
        
        
        // No receipt is the starting choice, and it stays unless the payment type includes cash
        // and the default mode says otherwise.
        noReceipt   = true;
        noReceiptRB.setChecked(true);
        
        ClientProducts.PaymentType      defaultReceiptPaymentType   = clientProducts.getPaymentType();
        ClientProducts.DefaultReceipt   defaultReceipt              = clientProducts.getDefaultReceiptMode();
        
        // Receipt defaults apply only to CASH, CASH_CREDIT and ALL; any other payment type keeps
        // no receipt.
        if( (defaultReceiptPaymentType.equals(ClientProducts.PaymentType.CASH_CREDIT)) ||
            (defaultReceiptPaymentType.equals(ClientProducts.PaymentType.CASH)) ||
            (defaultReceiptPaymentType.equals(ClientProducts.PaymentType.ALL)) ) {
            setupReceiptUI(printer, defaultReceipt);
        }
        
        // Without a printer the print option is hidden but still takes its space, because it is
        // INVISIBLE rather than GONE.
        if( printer == null ) {
            printerRB.setVisibility(View.INVISIBLE);
        }

        d$100IncButton  = (Button)findViewById(R.id.incButton$100);
        d$100IncButton.setOnClickListener(this);
        d$50IncButton   = (Button)findViewById(R.id.incButton$50);
        d$50IncButton.setOnClickListener(this);
        d$20IncButton   = (Button)findViewById(R.id.incButton$20);
        d$20IncButton.setOnClickListener(this);
        d$10IncButton   = (Button)findViewById(R.id.incButton$10);
        d$10IncButton.setOnClickListener(this);
        d$5IncButton    = (Button)findViewById(R.id.incButton$5);
        d$5IncButton.setOnClickListener(this);
        d$1IncButton    = (Button)findViewById(R.id.incButton$1);
        d$1IncButton.setOnClickListener(this);
        qtrIncButton    = (Button)findViewById(R.id.incButtonQuarter);
        qtrIncButton.setOnClickListener(this);
        dimeIncButton   = (Button)findViewById(R.id.incButtonDime);
        dimeIncButton.setOnClickListener(this);
        nickelIncButton = (Button)findViewById(R.id.incButtonNickel);
        nickelIncButton.setOnClickListener(this);
        pennyIncButton  = (Button)findViewById(R.id.incButtonPenny);
        pennyIncButton.setOnClickListener(this);

        d$100DecButton  = (Button)findViewById(R.id.decButton$100);
        d$100DecButton.setOnClickListener(this);
        d$50DecButton   = (Button)findViewById(R.id.decButton$50);
        d$50DecButton.setOnClickListener(this);
        d$20DecButton   = (Button)findViewById(R.id.decButton$20);
        d$20DecButton.setOnClickListener(this);
        d$10DecButton   = (Button)findViewById(R.id.decButton$10);
        d$10DecButton.setOnClickListener(this);
        d$5DecButton    = (Button)findViewById(R.id.decButton$5);
        d$5DecButton.setOnClickListener(this);
        d$1DecButton    = (Button)findViewById(R.id.decButton$1);
        d$1DecButton.setOnClickListener(this);
        qtrDecButton    = (Button)findViewById(R.id.decButtonQuarter);
        qtrDecButton.setOnClickListener(this);
        dimeDecButton   = (Button)findViewById(R.id.decButtonDime);
        dimeDecButton.setOnClickListener(this);
        nickelDecButton = (Button)findViewById(R.id.decButtonNickel);
        nickelDecButton.setOnClickListener(this);
        pennyDecButton  = (Button)findViewById(R.id.decButtonPenny);
        pennyDecButton.setOnClickListener(this);
        
        okButton        = (Button)findViewById(R.id.saleCompletionButton);
        okButton.setOnClickListener(this);
        // OK starts disabled and only recalculateChangeDue enables it, which runs after a click;
        // even a zero total therefore needs one tally click first.
        okButton.setEnabled(false);
        
        cancelButton    = (Button)findViewById(R.id.saleCancelButton);
        cancelButton.setOnClickListener(this);

        //  Setup the totals fields for display
        TextView    subTotalTextView     = (TextView)findViewById(R.id.subTotalValue);
        subTotalTextView.setText( dollarFormatter.format(subtotal) );

        TextView    totalTaxTextView     = (TextView)findViewById(R.id.totalTaxValue);
        totalTaxTextView.setText( dollarFormatter.format(totaltax) );

        // The service fee row appears only for a positive fee; a zero fee still enters grandTotal
        // without effect.
        if( serviceFee > 0 ) {
            TextView    serviceFeeView      = (TextView)findViewById(R.id.serviceFeeValue);
            serviceFeeView.setText( dollarFormatter.format(serviceFee) );
            serviceFeeView.setVisibility(View.VISIBLE);
            TextView    serviceFeeLabel     = (TextView)findViewById(R.id.serviceFee);
            serviceFeeLabel.setVisibility(View.VISIBLE);
        }

        TextView    grandTotalTextView   = (TextView)findViewById(R.id.grandTotalValue);
        grandTotalTextView.setText( dollarFormatter.format(grandTotal) );

        this.amountReceivedTextView = (TextView)findViewById(R.id.amtReceivedValue);
        // Both show $0.00 at first because no cash has been counted yet.
        this.amountReceivedTextView.setText( dollarFormatter.format(amountReceived) );

        this.changeDueTextView      = (TextView)findViewById(R.id.changeDueValue);
        this.changeDueTextView.setText( dollarFormatter.format(changeDue) );
    }

    // **************************************************************************************************************** //
    private void setupReceiptUI(ReceiptPrinter printer, ClientProducts.DefaultReceipt defaultReceipt)
    {
        // PRINT_RECEIPT falls back to no receipt when printer is null, matching the hidden print
        // option; any mode not matched here leaves the constructor's no-receipt default.
        if( defaultReceipt == ClientProducts.DefaultReceipt.PRINT_RECEIPT) {
            //  Default action is receipt print IF a printer has been selected
            if( printer != null ) {
                printReceipt = true;
                printerRB.setChecked(true);
            } else {
                noReceipt = true;
                noReceiptRB.setChecked(true);
            }
        } else if( defaultReceipt == ClientProducts.DefaultReceipt.NO_RECEIPT ) {
            //  Default action is no receipt
            noReceipt = true;
            noReceiptRB.setChecked(true);
        } else if( defaultReceipt == ClientProducts.DefaultReceipt.EMAIL_RECEIPT ) {
            //  Default action is email receipt
            emailReceipt = true;
            emailRB.setChecked(true);
        }
    }
    
    // **************************************************************************************************************** //
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Sets the three flags so that one is true; any checked id other than email or no receipt
        // counts as print, including -1 when the group is cleared.
        if(checkedId == R.id.emailRB) {
            //  Email receipt
            emailReceipt = true;
            printReceipt = false;
            noReceipt = false;
            
        } else if(checkedId == R.id.noReceiptRB) {
            //  No receipt
            emailReceipt = false;
            printReceipt = false;
            noReceipt = true;
            
        } else {
            //  Print receipt
            emailReceipt = false;
            printReceipt = true;
            noReceipt = false;
        }
    }

    // **************************************************************************************************************** //
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns false so a key event is never consumed here.
        return false;
    }

    // **************************************************************************************************************** //
    @Override
    public void onClick(View v) {
        // Every view registered to this listener is a Button, so the cast holds, and identity
        // comparison picks which button fired.
        Button  b   = (Button)v;
        
        // Inc buttons add one to their count and show the new count on the matching Dec button.
        if( b == this.d$100IncButton ) {
            d$100Count++;
            setCountText(d$100DecButton, d$100Count);
        } else if( b == this.d$50IncButton  ) {
            d$50Count++;
            setCountText(d$50DecButton, d$50Count);
        } else if( b == this.d$20IncButton  ) {
            d$20Count++;
            setCountText(d$20DecButton, d$20Count);
        } else if( b == this.d$10IncButton ) {
            d$10Count++;
            setCountText(d$10DecButton, d$10Count);
        } else if( b == this.d$5IncButton   ) {
            d$5Count++;
            setCountText(d$5DecButton, d$5Count);
        } else if( b == this.d$1IncButton   ) {
            d$1Count++;
            setCountText(d$1DecButton, d$1Count);
        } else if( b == this.qtrIncButton   ) {
            qtrCount++;
            setCountText(qtrDecButton, qtrCount);
        } else if( b == this.dimeIncButton  ) {
            dimeCount++;
            setCountText(dimeDecButton, dimeCount);
        } else if( b == this.nickelIncButton    ) {
            nickelCount++;
            setCountText(nickelDecButton, nickelCount);
        } else if( b == this.pennyIncButton ) {
            pennyCount++;
            setCountText(pennyDecButton, pennyCount);
            
        } else if( b == this.d$100DecButton ) {
            //  Reduce the $100 bill count
            if( d$100Count > 0 ) {
                // Guarded by the check above, so the count never drops below zero; at zero,
                // setCountText blanks the label.
                d$100Count--;
                setCountText(d$100DecButton, d$100Count);
            }
        } else if( b == this.d$50DecButton  ) {
            //  Reduce the $50 bill count
            if( d$50Count > 0 ) {
                d$50Count--;
                setCountText(d$50DecButton, d$50Count);
            }
        } else if( b == this.d$20DecButton  ) {
            //  Reduce the $20 bill count
            if( d$20Count > 0 ) {
                d$20Count--;
                setCountText(d$20DecButton, d$20Count);
            }
        } else if( b == this.d$10DecButton ) {
            //  Reduce the $10 bill count
            if( d$10Count > 0 ) {
                d$10Count--;
                setCountText(d$10DecButton, d$10Count);
            }
        } else if( b == this.d$5DecButton   ) {
            //  Reduce the $5 bill count
            if( d$5Count > 0 ) {
                d$5Count--;
                setCountText(d$5DecButton, d$5Count);
            }
        } else if( b == this.d$1DecButton   ) {
            //  Reduce the $1 bill count
            if( d$1Count > 0 ) {
                d$1Count--;
                setCountText(d$1DecButton, d$1Count);
            }
        } else if( b == this.qtrDecButton   ) {
            //  Reduce the Quarter count
            if( qtrCount > 0 ) {
                qtrCount--;
                setCountText(qtrDecButton, qtrCount);
            }
        } else if( b == this.dimeDecButton  ) {
            //  Reduce the Dime count
            if( dimeCount > 0 ) {
                dimeCount--;
                setCountText(dimeDecButton, dimeCount);
            }
        } else if( b == this.nickelDecButton    ) {
            //  Reduce the Nickel count
            if( nickelCount > 0 ) {
                nickelCount--;
                setCountText(nickelDecButton, nickelCount);
            }
        } else if( b == this.pennyDecButton ) {
            //  Reduce the Penny count
            if( pennyCount > 0 ) {
                pennyCount--;
                setCountText(pennyDecButton, pennyCount);
            }
        }
        
        // Runs after every click, including OK and cancel, so the values and map passed below
        // reflect the latest counts; the amount received must be updated before the change is
        // derived from it.
        this.recalculateAmountReceived();
        this.recalculateChangeDue();
        
        // Each click overwrites all ten entries under fixed keys matching the count field names.
        denominationCount.put("d$100Count", d$100Count);
        denominationCount.put("d$50Count", d$50Count);
        denominationCount.put("d$20Count", d$20Count);
        denominationCount.put("d$10Count", d$10Count);
        denominationCount.put("d$5Count", d$5Count);
        denominationCount.put("d$1Count", d$1Count);
        denominationCount.put("qtrCount", qtrCount);
        denominationCount.put("dimeCount", dimeCount);
        denominationCount.put("nickelCount", nickelCount);
        denominationCount.put("pennyCount", pennyCount);
        
        //  Complete or cancel the sale
        if( b == okButton ) {
        	// The first true flag decides the callback. The boolean argument is false only for no
        	// receipt, and email uses the overload without the second argument.
        	if( noReceipt == true ) {
        		if( ccdListener != null ) {
        			ccdListener.cpcdPositiveButtonClicked(false, null, denominationCount, changeDue);
        		}
        	} else if( printReceipt == true ) {
        		if( ccdListener != null ) {
        			ccdListener.cpcdPositiveButtonClicked(true, null, denominationCount, changeDue);
        		}
        	} else if( emailReceipt == true ){
        		ccdListener.cpcdPositiveButtonClicked(true, denominationCount, changeDue);
        	}
        } else if( b == cancelButton ) {
            if( ccdListener != null ) {
                ccdListener.cpcdNegativeButtonClicked();
            }
        }
    }
    
    // **************************************************************************************************************** //
    @Override
    public void onBackPressed() {
        // Back acts like cancel: the listener is told, and this method does not dismiss the dialog
        // itself.
        if( ccdListener != null ) {
            ccdListener.cpcdNegativeButtonClicked();
        }
    }
    
    // **************************************************************************************************************** //
    private void setCountText(Button decButton, int count) {
        // Zero shows an empty label rather than 0, so untouched denominations look blank.
        if( count == 0 ) {
            decButton.setText("");
        } else {
            decButton.setText(String.valueOf(count));
        }
    }
    
    // **************************************************************************************************************** //
    private void recalculateChangeDue() {
        // Compares whole cents so that floating-point error cannot block a sale: three dimes sum
        // to 0.30000000000000004, which rounds to 30, the same as a 0.30 total.
        if( Math.round(amountReceived * 100) >= Math.round(grandTotal * 100) ) {
            // Math.max clamps a tiny negative difference caused by floating-point error to 0.
            // Example: with a total of 15.15, one $20 bill gives change of 4.85.
            changeDue   = Math.max(0.00, amountReceived - grandTotal);
            okButton.setEnabled(true);
        } else {
            // Short of the total, change shows $0.00 and OK is disabled, so an underpaid sale
            // cannot be completed.
            changeDue   = 0.00;
            okButton.setEnabled(false);
        }
        
        changeDueTextView.setText( dollarFormatter.format(changeDue) );
    }
    
    // **************************************************************************************************************** //
    private void recalculateAmountReceived() {
        // Bills are summed as ints first; the $5 and $1 counts and the coin values are then added
        // as doubles. Example: one $20, two quarters and three pennies give 20 + 0.50 + 0.03 =
        // 20.53.
        amountReceived  = (d$100Count * 100) + (d$50Count * 50) + (d$20Count * 20) + (d$10Count * 10);
        amountReceived  = amountReceived + (d$5Count * 5) + d$1Count + (0.25 * qtrCount) + (0.10 * dimeCount) + (0.05 * nickelCount) + (0.01 * pennyCount);
        
        amountReceivedTextView.setText( dollarFormatter.format(amountReceived) );
    }
    
    // **************************************************************************************************************** //
    public void setChangeCalculatorDialogListener(ChangeCalculatorDialogListener listener) {
        // Replaces any earlier listener; with none set, cancel and OK in the no-receipt and print
        // cases do nothing.
        ccdListener = listener;
    }
}
