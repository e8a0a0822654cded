/*
 * Runs one card payment screen for a transaction that arrives as JSON in the launching intent. It
 * probes the server with a short POST and starts the chip-capable reader on success or the
 * swipe-only reader otherwise. Reader events arrive through the listener callbacks: swiped cards
 * pass a chain of checks, and chip or tap data is decoded from a TLV string. Both paths end in
 * processTransaction, which sends the transaction and branches on the reply. The fields
 * processing, onlineProcessing, type and internetAvailable are shared by these callbacks.
 * Dismissing the completion dialog finishes the activity with RESULT_OK.
 */
package com.garbevia.bestring.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.util.Base16;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.BatchedTransaction;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeclinedCardList;
import com.garbevia.bestring.datamodel.EmvSwipeData;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.enums.DateValidation;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.interfaces.SignatureListener;
import com.garbevia.bestring.interfaces.SingleFieldEntryDialogListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.userinterface.CaptureSignatureDialog;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.utilities.CupsPrinterUtilities;
import com.garbevia.bestring.utilities.DisplayPriceFormatter;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.Logger;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Hashtable;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Listens for reader events, signature results and receipt printing. It also receives dismissal of
 * the payment-complete dialog, which is the only dialog here that registers it.
 */
public class EMVActivity extends BestRingActivity
    implements EmvSwipeReader.BestRingEMVListener, DialogInterface.OnDismissListener,
            PrintStarPrinterReceiptTaskListener, SignatureListener {

    private static final String TAG = EMVActivity.class.getName();

    /**
     * Filled when onCreate calls inject on the application and are null before that, so no
     * injected field may be used earlier in onCreate.
     */
    @Inject TransactionManager mTransactionManager;
    @Inject ClientProducts mClientProducts;
    @Inject DeclinedCardList mDeclinedCardList;

    /**
     * Intent extra keys. The transaction comes as a Gson JSON string of BestRingTransaction, and
     * the print flag defaults to false when the extra is absent.
     */
    public static final String EXTRA_PRINT_RECEIPT = "print_receipt";
    public static final String EXTRA_TRANSACTION = "transaction";

    /**
     * The probe makes one attempt of 5000 ms with zero retries, so the reader starts within
     * roughly five seconds whether or not the server answers.
     */
    private static final int CHECK_INTERNET_TIMEOUT_MS = 5000;
    private static final int CHECK_INTERNET_RETRIES = 0;
    /**
     * Reply sent to the reader after an approval whose entry type is neither SWIPE nor DIP.
     */
    private static final String APPROVED_RESULT = "8A023030";

    private TextView mDisplayText;
    private TextView infoText;
    private ImageView image;

    /**
     * Decoded from the intent and filled in place with card data, signature, receipt settings and
     * reader results before it is sent. The caller gets back only a result code.
     */
    private BestRingTransaction brt;
    /**
     * Set by processTransaction and cleared by the dialog buttons that restart reading. While it
     * is true, swipes and online-process requests are ignored.
     */
    private boolean processing;
    /**
     * True only while the server call from processTransaction is outstanding. onError ignores
     * reader errors during that time.
     */
    private boolean onlineProcessing;
    /**
     * DIP is set when the reader asks for final confirmation, SWIPE when a swipe passes
     * validation, and UNKNOWN after a failure. No check tests for UNKNOWN, so the initial null
     * behaves the same way.
     */
    private Type type;
    private boolean printReceipt;
    /**
     * Kept in a field so the asynchronous response callbacks can dismiss the dialog opened by the
     * latest processTransaction.
     */
    private ProgressDialog progressDialog;
    /**
     * Decides which reader startWalker starts and which prompt is shown. The fallback dialogs
     * force it to false, so the next attempt reads swipes only.
     */
    private boolean internetAvailable;

    private enum Type {
        SWIPE, DIP, UNKNOWN
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById. Injection follows right after it, so the
        // injected fields are ready before any listener below can fire.
        setContentView(R.layout.activity_emv);
        ((BestRingApp) getApplication()).inject(this);

        this.mDisplayText = (TextView) this.findViewById(R.id.display_text);
        image=(ImageView) findViewById(R.id.image);
        infoText=(TextView) findViewById(R.id.info_text);

        Intent intent = getIntent();
        printReceipt = intent.getBooleanExtra(EXTRA_PRINT_RECEIPT, false);
        String json = intent.getStringExtra(EXTRA_TRANSACTION);
        Gson gson = new Gson();
        // Gson builds a new object from the extra. Changes made to brt here do not reach the
        // caller's copy.
        brt = gson.fromJson(json, BestRingTransaction.class);

        Button cancel = (Button) findViewById(R.id.cancelBtn);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cancel button only opens an admin-code prompt. The activity is cancelled
                // from that prompt's positive button, and its negative button just closes it.
                SingleFieldEntryDialog dialog = new SingleFieldEntryDialog(EMVActivity.this, "", getString(R.string.dlg_enter_admin_code_msg), mClientProducts);
                dialog.setAdminCodeField(true, true);
                dialog.setListener(new SingleFieldEntryDialogListener() {

                    @Override
                    public void sfedPositiveButtonClicked(String contents, SingleFieldEntryDialog d) {
                        d.dismiss();
                        // The reader is stopped and detached before finish, so it stops calling
                        // back into a finishing activity.
                        cleanActivity();
                        setResult(RESULT_CANCELED);
                        finish();
                    }

                    @Override
                    public void sfedNegativeButtonClicked(SingleFieldEntryDialog dlg) {
                        dlg.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.debug("PaymentActivity ############################## onResume ##############################");


        // Several paths set the reader's listener to null, so it is attached again on every
        // resume.
        FCSDeviceManager.getEmvSwipeReader().setEMVListener(this);

        mDisplayText.setText(R.string.msg_checking_internet);
        // A new queue is built on each resume, and both callbacks stop it after the single request
        // completes.
        final RequestQueue queue = Volley.newRequestQueue(this);
        String url = getString(R.string.server_url) + "/Poke?" + System.currentTimeMillis();
        Response.Listener<String> success = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();
                // Any body other than the exact expected string counts as offline, the same as a
                // network error. The image is shown for online mode and the info text for offline
                // mode.
                internetAvailable = "TUANIS".equals(response);
                if (internetAvailable) {
                    image.setVisibility(View.VISIBLE);
                    infoText.setVisibility(View.INVISIBLE);
                } else {
                    image.setVisibility(View.INVISIBLE);
                    infoText.setVisibility(View.VISIBLE);
                }
                // The reader starts only after the probe resolves, so its mode always matches the
                // result just received.
                startWalker();
            }
        };
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                internetAvailable = false;
                image.setVisibility(View.INVISIBLE);
                infoText.setVisibility(View.VISIBLE);
                startWalker();
            }
        };
        StringRequest checkServerRequest = new StringRequest(Request.Method.POST, url, success, error);
        checkServerRequest.setRetryPolicy(new DefaultRetryPolicy(CHECK_INTERNET_TIMEOUT_MS, CHECK_INTERNET_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(checkServerRequest);
    }

    /**
     * With back disabled, the activity ends only through the admin-code cancel, signature cancel,
     * reader-error cancel, terminated-transaction cancel or the completion dialog's dismissal.
     */
    @Override
    public void onBackPressed() {
        // disabled back button.
    }

    @Override
    public void printReceiptComplete(StarPrinterUtilities.PrintOption option, String result) {

        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(this);

        // Only failures produce a dialog. PRINT_TASK and PRINT_TAB results are reported as print
        // errors, and every other option is reported as a cash drawer error.
        if (option == StarPrinterUtilities.PrintOption.PRINT_TASK || option == StarPrinterUtilities.PrintOption.PRINT_TAB) {
            if (!"SUCCESS".equals(result)) {
                alertDialog.setTitle("PRINT FAILED");
                alertDialog.setMessage(result);
                alertDialog.setCancelable(false);
                alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        } else {
            if (!result.equals("SUCCESS")) {
                alertDialog.setTitle("CANNOT OPEN CASH DRAWER");
                alertDialog.setMessage(result);
                alertDialog.setCancelable(false);
                alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Only the payment-complete dialog registers this listener, so this is the single place that
     * returns RESULT_OK.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        cleanActivity();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void signatureCaptureComplete(Bitmap image) {
        // The signature is stored in brt as Base64 before any send, so it travels with the
        // transaction.
        String base64 = Signature.encodeTobase64(image);
        brt.setSignature(new Signature(base64));

        // A swipe with signed receipts waits here before sending, so the transaction is sent now.
        // Any other type answers the reader's pending final confirmation with true.
        if (type == Type.SWIPE) {
            processTransaction();
        } else {
            EmvSwipeReader.getEmvSwipeController().sendFinalConfirmResult(true);
        }
    }

    @Override
    public void signatureCaptureCancelled() {
        // The reader is stopped and detached before the final-confirm reply and before the
        // card-removal prompt.
        FCSDeviceManager.stopEMVReader();
        FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);

        // For a dipped card, the reader is told the confirmation failed. The user must acknowledge
        // removing the card before RESULT_CANCELED is returned.
        if (type == Type.DIP) {
            EmvSwipeReader.getEmvSwipeController().sendFinalConfirmResult(false);

            AlertDialog.Builder alertDialog;
            alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("PLEASE REMOVE CARD");
            alertDialog.setMessage("Please remove the credit card and then press OK");
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

            alertDialog.show();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Shared OK handler for card-error and decline dialogs. It clears the busy flag and the entry
     * type, then restarts whichever reader the last probe chose.
     */
    private DialogInterface.OnClickListener startReadersListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            processing = false;
            type = Type.UNKNOWN;
            startWalker();
        }
    };

    /**
     * Most restart paths go through here. The Retry and Try Again buttons in onError and
     * onRequestDisplayText start the chip reader directly instead, whatever the probe found.
     */
    private void startWalker() {
        if (internetAvailable) {
            FCSDeviceManager.startEmvReader();
        } else {
            FCSDeviceManager.startEmvSwipeReader();
        }

    }

    private void processCardRead(EmvSwipeData result) {
        Logger.debug("CC info came and flag is : " + processing);

        // Swipe data that arrives while a transaction is being processed is dropped, not queued.
        if (!processing) {
            EncryptedPaymentData epd = new EncryptedPaymentData(result);
            validateCreditCard(epd);
        }
    }

    private void validateCreditCard(EncryptedPaymentData epd) {
        System.gc();

        Logger.debug("\n********************************\n   PROCESS CARD ENTRY   \n*****************************");

        DateValidation date = epd.validateExpiryDate();

        // The checks run in order, and the first failing one shows an error whose OK restarts the
        // reader through startReadersListener. A card reaches the final else only after passing
        // every check.
        if (!epd.goodCardRead()) {
            GeneralUtilities.showOKAlert(this, "BAD SWIPE or BAD MAGNETIC STRIP", "CARD ERROR", startReadersListener);
        } else if (date == DateValidation.EXPIRED) {
            GeneralUtilities.showOKAlert(this, "CARD HAS EXPIRED : " + epd.getExpirationMonth() + "/" + epd.getExpirationYear(), "CARD ERROR", startReadersListener);
        } else if (date == DateValidation.INVALID) {
            GeneralUtilities.showOKAlert(this, "CARD HAS INVALID EXPIRY DATE : " + epd.getExpirationMonth() + "/" + epd.getExpirationYear(), "CARD ERROR", startReadersListener);
        } else if (mDeclinedCardList.hasCardBeenDeclined(epd)) {
            GeneralUtilities.showOKAlert(this, "CARD IS DECLINED \n" + epd.getDisplayNumber() + "\n" + epd.getExpirationMonth() + "/" + epd.getExpirationYear(), "CARD DECLINED", startReadersListener);
        } else if (epd.isUsingTrackOne() &&
                ((epd.getKsn() == null && !epd.canUsePaymentData()) || !epd.isBankCard())) {
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD", "CARD ERROR", startReadersListener);
        } else if (epd.unusableCard()) {
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR", startReadersListener);
        } else if (!mClientProducts.isChipCardAccepted() && epd.isChipCard()) {
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nDO NOT MANUALLY ENTER", "CARD ERROR", startReadersListener);
        } else if (epd.isUsingTrackOne() && epd.getKsn() == null && !epd.canUsePaymentData()) {
            Logger.debug("Unable to use card");
            GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD", "CARD ERROR", startReadersListener);

        } else {
            Logger.debug("Can use this card");

            // Cards flagged by isTempCard are refused even after passing the checks above. OK
            // restarts the reader.
            if (epd.isTempCard()) {
                Logger.debug("Card is temporal");

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("INVALID CREDIT CARD");
                builder.setMessage("TEMPORARY/PREPAID/GIFT CARDS NOT ACCEPTED. PLEASE USE ANOTHER FORM OF PAYMENT");
                builder.setPositiveButton("OK", startReadersListener);
                builder.show();

            } else if (epd.toXMLString() == null) {
                Logger.debug("Credit card to xml string is null");
                GeneralUtilities.showOKAlert(this, "UNABLE TO USE THIS CARD\nPLEASE TRY AGAIN", "CARD ERROR", startReadersListener);
            } else {
                Logger.debug("Card is going to be processed");
                // The data is marked as a swipe and type becomes SWIPE. Because of this,
                // processTransaction does not send the result to the reader, and
                // signatureCaptureComplete sends the transaction directly.
                epd.setEmvType("swipe");

                brt.setEpd(epd);
                // Real-time mode comes from the client settings on this path, while
                // onRequestOnlineProcess forces it ON.
                brt.setRealTimeMode(mClientProducts.getRealTimeMode());
                brt.setCash(false);
                this.type = Type.SWIPE;

                // With signed receipts, sending waits for signatureCaptureComplete, or for
                // signatureCaptureCancelled, which abandons the payment. Otherwise the transaction
                // is sent at once.
                if (mClientProducts.isSignedReceipts()) {
                    CaptureSignatureDialog cap = new CaptureSignatureDialog(EMVActivity.this, brt.getTransactionID(), mClientProducts);
                    cap.setSignatureListener(EMVActivity.this);
                    cap.show();
                } else {
                    processTransaction();
                }
            }
        }
    }

    /**
     * Stops the reader, detaches this listener and cancels any pending amount and card-check
     * requests. It runs on each cancel path and when the completion dialog is dismissed.
     */
    private void cleanActivity() {
        FCSDeviceManager.stopEMVReader();
        FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
        EmvSwipeReader.getEmvSwipeController().cancelSetAmount();
        EmvSwipeReader.getEmvSwipeController().cancelCheckCard();
    }

    /**
     * Sets both busy flags, shows a progress dialog and sends brt as an ADD. The single response
     * is handled on the main thread. Processed and tablet-logged replies count as approval, while
     * declines, no internet, server down and any other reply each show their own dialog.
     */
    private void processTransaction() {

        processing = true;
        onlineProcessing = true;
        progressDialog = new ProgressDialog(this);
        // A dipped card must stay in the reader until the result is written back, hence the
        // different message.
        if(type==Type.DIP) {
            progressDialog.setMessage("PROCESSING... DO NOT REMOVE CARD!");
        }else {
            progressDialog.setMessage(getString(R.string.please_wait));
        }
        progressDialog.show();
        mTransactionManager.processTransaction(EMVActivity.this, brt, BatchedTransaction.Type.ADD)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TransactionManager.Response>() {
                               @Override
                               public void call(TransactionManager.Response response) {
                                   onlineProcessing = false;
                                   if (TransactionManager.TransactionResponse.RESPONSE_TRANS_PROCESSED.equals(response.transactionResponse)
                                           || TransactionManager.TransactionResponse.RESPONSE_TRANS_LOGGED_TABLET.equals(response.transactionResponse)) {
                                       Log.i(TAG, "ONLINE APPROVED");
                                       if (type == Type.DIP) {
                                           String data = null;
                                           // The response message is Base64. It is decoded and
                                           // turned into a hex string for the chip. If it is null
                                           // or fails to decode, data stays null and null is sent
                                           // to the reader.
                                           if (response.message != null) {
                                               try {
                                                   byte[] decrypted = android.util.Base64.decode(response.message, android.util.Base64.DEFAULT);
                                                   data = GeneralUtilities.byteArrayToHexString(decrypted, decrypted.length);
                                               } catch (Exception e) {
                                                   Log.e(TAG, "Failed to decode the emv data from the response", e);
                                               }
                                           }

                                           progressDialog.dismiss();
                                           // The completion dialog is shown before the reader is
                                           // detached, stopped and given the result. Dismissing it
                                           // later finishes the activity.
                                           showPaymentCompleteDialog();
                                           FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
                                           FCSDeviceManager.stopEMVReader();
                                           EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(data);

                                       } else if (type == Type.SWIPE) {

                                           // For a swipe, the listener is detached but the reader
                                           // is neither stopped nor sent a result.
                                           progressDialog.dismiss();
                                           FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
                                           showPaymentCompleteDialog();
                                       } else {

                                           // Any other entry, which onRequestOnlineProcess labels
                                           // as tap, is sent the fixed APPROVED_RESULT reply.
                                           progressDialog.dismiss();
                                           showPaymentCompleteDialog();
                                           FCSDeviceManager.getEmvSwipeReader().setEMVListener(null);
                                           FCSDeviceManager.stopEMVReader();
                                           EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(APPROVED_RESULT);
                                       }

                                       // Kitchen and bar tickets are printed for approved
                                       // transactions that are not tabs, after the completion
                                       // dialog is already shown.
                                       if (!brt.isTab())
                                           printKitchenAndBarReceipt(brt);


                                   } else if (TransactionManager.TransactionResponse.RESPONSE_TRANS_DECLINED.equals(response.transactionResponse)) {
                                       Log.i(TAG, "ONLINE DECLINED");
                                       // For every entry except a swipe, the reader is stopped and
                                       // sent a null online result before the dialog appears.
                                       if (type != Type.SWIPE) {
                                           FCSDeviceManager.stopEMVReader();
                                           EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(null);
                                       }
                                       progressDialog.dismiss();

                                       AlertDialog.Builder builder2 = new AlertDialog.Builder(EMVActivity.this);
                                       if (type == Type.DIP) {
                                           builder2.setTitle("TRANSACTION DECLINED - PLEASE REMOVE CARD");
                                       } else {
                                           builder2.setTitle("TRANSACTION DECLINED");
                                       }
                                       builder2.setCancelable(false);
                                       builder2.setMessage("Transaction has been declined. Please use another form of payment.");
                                       // OK clears processing through startReadersListener, so
                                       // another card can be presented in the current reader mode.
                                       builder2.setPositiveButton("OK", startReadersListener);
                                       builder2.show();
                                   } else if (TransactionManager.TransactionResponse.RESPONSE_NO_INTERNET.equals(response.transactionResponse)) {
                                       Log.i(TAG, "NO INTERNET");
                                       if (type != Type.SWIPE) {
                                           FCSDeviceManager.stopEMVReader();
                                           EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(null);
                                       }
                                       progressDialog.dismiss();

                                       AlertDialog.Builder builder2 = new AlertDialog.Builder(EMVActivity.this);
                                       if (type == Type.DIP) {
                                           builder2.setTitle("NO INTERNET CONNECTIVITY - PLEASE REMOVE CARD");
                                       } else {
                                           builder2.setTitle("NO INTERNET CONNECTIVITY");
                                       }
                                       builder2.setCancelable(false);
                                       builder2.setMessage("Internet connection is not available. EMV transactions cannot be processed. Please swipe the credit card instead.");
                                       // OK switches to swipe-only reading: internetAvailable is
                                       // forced to false, the offline text is shown, and
                                       // startWalker starts the swipe reader.
                                       builder2.setPositiveButton("OK", new OnClickListener() {
                                           public void onClick(DialogInterface dialog, int which) {
                                               dialog.dismiss();
                                               processing = false;
                                               internetAvailable = false;
                                               image.setVisibility(View.INVISIBLE);
                                               infoText.setVisibility(View.VISIBLE);
                                               startWalker();
                                           }
                                       });
                                       builder2.show();
                                   } else if (TransactionManager.TransactionResponse.RESPONSE_APP_SERVER_DOWN.equals(response.transactionResponse)) {
                                       Log.i(TAG, "SERVER DOWN");
                                       if (type != Type.SWIPE) {
                                           FCSDeviceManager.stopEMVReader();
                                           EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(null);
                                       }
                                       progressDialog.dismiss();

                                       AlertDialog.Builder builder2 = new AlertDialog.Builder(EMVActivity.this);
                                       builder2.setTitle("NO SERVER CONNECTION");
                                       builder2.setCancelable(false);
                                       builder2.setMessage("The connection to the server was lost. Please swipe the credit card instead.");
                                       // Same fallback to swipe-only reading as in the no-internet
                                       // case.
                                       builder2.setPositiveButton("OK", new OnClickListener() {
                                           public void onClick(DialogInterface dialog, int which) {
                                               dialog.dismiss();
                                               processing = false;
                                               internetAvailable = false;
                                               image.setVisibility(View.INVISIBLE);
                                               infoText.setVisibility(View.VISIBLE);
                                               startWalker();
                                           }
                                       });
                                       builder2.show();
                                   } else {
                                       // Any unrecognised reply is logged in full. After the
                                       // reader reply, transactionNotProcessed offers a retry by
                                       // swipe.
                                       Log.i(TAG, response.toString());
                                       if (type != Type.SWIPE) {
                                           FCSDeviceManager.stopEMVReader();
                                           EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(null);
                                       }
                                       progressDialog.dismiss();

                                       transactionNotProcessed();
                                   }
                               }
                           },
                        new Action1<Throwable>() {
                            // A thrown error takes the failure path: the reader gets a null
                            // result, a VOID copy of the transaction is sent with the stack trace,
                            // and the swipe retry dialog is shown.
                            public void call(Throwable t) {
                                Log.i(TAG, "ONLINE DECLINED");
                                onlineProcessing = false;
                                if (type != Type.SWIPE) {
                                    FCSDeviceManager.stopEMVReader();
                                    EmvSwipeReader.getEmvSwipeController().sendOnlineProcessResult(null);
                                }

                                Logger.error(t);
                                progressDialog.dismiss();
                                voidTransaction("EMV unexpected error, see stack trace for details", t);
                                transactionNotProcessed();
                            }
                        }
                );
    }

    /**
     * Shows a non-cancelable error whose title uses the current type. OK gives brt a new ID from
     * the client code, so the retry is not sent under the previous ID, and then restarts in
     * swipe-only mode.
     */
    public void transactionNotProcessed() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(EMVActivity.this);
        if (type == Type.DIP) {
            builder2.setTitle("TRANSACTION ERROR - PLEASE REMOVE CARD");
        } else {
            builder2.setTitle("TRANSACTION ERROR");
        }
        builder2.setCancelable(false);
        builder2.setMessage("Server could not process transaction. Please swipe the credit card instead.");
        builder2.setPositiveButton("OK", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                brt.resetId(LoginInfo.getClientCode(EMVActivity.this));
                processing = false;
                internetAvailable = false;
                image.setVisibility(View.INVISIBLE);
                infoText.setVisibility(View.VISIBLE);
                startWalker();
            }
        });
        builder2.show();
        // type is reset as soon as the dialog is shown, not when the user presses OK.
        type = Type.UNKNOWN;
    }

    /**
     * Unlike transactionNotProcessed, this leaves internetAvailable unchanged, so the reader
     * restarts in the mode the probe chose.
     */
    public void showCouldNotWriteToChipDialog() {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(EMVActivity.this);
        builder2.setTitle("TRANSACTION ERROR - PLEASE REMOVE CARD");
        builder2.setCancelable(false);
        builder2.setMessage("Chip reader error. Please insert card again.");
        builder2.setPositiveButton("OK", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                brt.resetId(LoginInfo.getClientCode(EMVActivity.this));
                processing = false;
                startWalker();
            }
        });
        builder2.show();
        type = Type.UNKNOWN;
    }

    private void voidTransaction(String reason, Throwable error) {
        // A copy of the transaction is rewritten as a VOID with real-time mode off, recording the
        // time, the reason and, when present, the stack trace. The server response is ignored.
        if (brt != null) {
            // The Gson round trip builds a separate object, so the VOID fields below do not change
            // this.brt, which the retry dialog still uses. From here the local brt hides the
            // field.
            BestRingTransaction brt = new Gson().fromJson(new Gson().toJson(this.brt), BestRingTransaction.class);
            brt.setTransactionType("VOID");
            brt.setTransactionResult("TO VOID");
            brt.setRealTimeMode(GeneralUtilities.RealTimeMode.OFF);
            brt.setVoidTimestamp(Calendar.getInstance().getTimeInMillis());
            brt.setVoidReason(reason);
            if (error != null) {
                Writer writer = new StringWriter();
                error.printStackTrace(new PrintWriter(writer));
                brt.setVoidExceptionStackTrace(writer.toString());
            }
            // The reply is received on the main thread but not examined.
            mTransactionManager.processTransaction(EMVActivity.this, brt, BatchedTransaction.Type.VOID)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Action1<TransactionManager.Response>() {
                                public void call(TransactionManager.Response response) {
                                }
                            }
                    );
        }
    }

    /**
     * Shows the completion dialog, whose dismissal finishes the activity through onDismiss.
     * Receipt printing or drawer opening starts alongside it, and their failures open separate
     * dialogs on top.
     */
    private void showPaymentCompleteDialog() {
        PaymentCompleteDialog trd = new PaymentCompleteDialog(this, brt);
        trd.setOnDismissListener(this);
        trd.show();

        if (printReceipt) {
            // Before printing, receipt copy counts and tax settings are copied from the client
            // settings into brt. Only exceptions thrown while starting the print are caught here.
            try {
                brt.setMerchantReceiptCopies(mClientProducts.getMerchantCopies());
                brt.setCustomerReceiptCopies(mClientProducts.getCustomerCopies());
                brt.setTaxInclusive(mClientProducts.isTaxPercentageEnabled());
                brt.setInclusiveTaxRate(mClientProducts.getTaxPercentage());

                GeneralUtilities.printReceipt(brt, this, this, mClientProducts);
            } catch (Exception e) {
                Log.e(TAG, "Unable to print receipt: " + e.toString());

                AlertDialog.Builder alertDialog;
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.title_printer_error_message);
                alertDialog.setMessage(R.string.error_unable_to_print);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("OK", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        } else if (mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.ALL)
                || mClientProducts.getOpenCashDrawer().equals(ClientProducts.CashDrawerOptions.CASH_CREDIT)) {
            try {
                GeneralUtilities.openCashDrawer(this, this, mClientProducts);
            } catch (Exception e) {
                Log.e(TAG, "Unable to open drawer: " + e.toString());

                AlertDialog.Builder alertDialog;
                alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.title_drawer_error);
                alertDialog.setMessage(R.string.error_unable_to_open_drawer);
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("OK", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        }
    }

    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        // The prompt follows the probe result: card wording when online and swipe wording when
        // offline.
        if (internetAvailable) {
            mDisplayText.setText(R.string.msg_emv_use_card);
        } else {
            mDisplayText.setText(R.string.msg_emv_swipe_card);
        }
    }

    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult,
                                        Hashtable<String, String> decodeData) {
        // An MSR result carries decoded swipe data and enters validation. A bad swipe stops the
        // reader and shows an error that restarts it on OK. Any other result calls startWalker
        // again at once.
        if (checkCardResult == BBDeviceController.CheckCardResult.MSR) {
            EmvSwipeData swipeData = new EmvSwipeData(decodeData);

            processCardRead(swipeData);

        } else if (checkCardResult == BBDeviceController.CheckCardResult.BAD_SWIPE) {
            FCSDeviceManager.stopEMVReader();
            GeneralUtilities.showOKAlert(this, "BAD SWIPE or BAD MAGNETIC STRIP", "CARD ERROR", startReadersListener);
        } else {
            startWalker();
        }
    }

    /**
     * Left empty. This screen takes the outcome from the server response handled in
     * processTransaction.
     */
    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {

    }

    @Override
    public void onRequestSetAmount() {
        // The total is formatted without a currency symbol and sent with a fixed currency code and
        // DOLLAR character. A refused amount is only logged, and nothing else reacts to it.
        String amount = DisplayPriceFormatter.formatNoCurrency(brt.getTotal());
        Log.d("@@@@@@@@@@@@@@", "Amount: " + amount);

        if (EmvSwipeReader.getEmvSwipeController().setAmount(amount, "", "840", BBDeviceController.TransactionType.GOODS, new BBDeviceController.CurrencyCharacter[]{BBDeviceController.CurrencyCharacter.DOLLAR})) {
            Log.i(TAG, "Set amount succeeded. Amount: " + amount);
        } else {
            Log.i(TAG, "Set amount failed. Amount: " + amount);
        }
    }

    /**
     * Entry point for chip and tap cards. The reader's TLV string becomes a map whose values are
     * written into the payment data object already held by brt, and the transaction is then sent.
     * The request is ignored while a transaction is being processed.
     */
    @Override
    public void onRequestOnlineProcess(String s) {
        if (!processing) {
            Hashtable<String, String> map = BBDeviceController.decodeTlv(s);
            mDisplayText.setText(R.string.dlg_msg_verify_transaction);

            for (String key : map.keySet()) {
                Log.i(TAG, "map key: " + key + " : " + map.get(key));
            }

            brt.getEpd().setEmvKsn(map.get("onlineMessageKsn"));

            // The encrypted message comes as hex text. It is turned into bytes and stored as
            // Base64; for example, hex "0102" becomes bytes 01 02 and then "AQI=".
            byte[] data = Base16.decode(map.get("encOnlineMessage"));
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            brt.getEpd().setEmvData(base64);


            String pan = map.get("maskedPAN");
            // A masked PAN is used only if it is longer than ten characters. Its last four
            // characters become the stored last four; for example, a PAN ending in 4321 stores
            // "4321".
            if (pan != null && pan.length() > 10) {
                brt.getEpd().setNumber(pan);
                brt.getEpd().setEncryptedLastFour(pan.substring(pan.length() - 4, pan.length()));
                brt.getEpd().validateCardType(pan);
            }

            // type is DIP only if the reader already asked for final confirmation; any other type
            // is labelled tap.
            if (this.type == Type.DIP) {
                brt.getEpd().setEmvType("insert");
            } else {
                brt.getEpd().setEmvType("tap");
            }

            // The expiration is looked up under the lowercase key, then the uppercase one. A
            // six-character value keeps its first four characters, so "123456" becomes "1234",
            // while other lengths and null are stored unchanged.
            String expiration = map.get("5f24");
            if (expiration == null) {
                expiration = map.get("5F24");
            }

            if (expiration != null && expiration.length() == 6) {
                expiration = expiration.substring(0, 4);
            }
            brt.getEpd().setEncryptedExpiration(expiration);
            Log.i(TAG, "BASE64: " + base64);

            String tag82String = map.get("82");
            // The capture method is set only for entries other than DIP whose value has at least
            // four characters. That guarantees the substring in isNfcEmv cannot go out of range.
            if (this.type != Type.DIP && tag82String != null && tag82String.length() >= 4) {
                if (isNfcEmv(tag82String)) {
                    brt.getEpd().setPanCaptureMethod("ContactlessChip");
                } else {
                    brt.getEpd().setPanCaptureMethod("ContactlessSwipe");
                }
            }
            // Real-time mode is forced ON for chip and tap entries, unlike the swipe path, which
            // uses the client setting.
            brt.setRealTimeMode(GeneralUtilities.RealTimeMode.ON);
            brt.setCash(false);
            processTransaction();
        }
    }

    /**
     * Compares the third and fourth characters. For example, "1980" gives "80" and returns true,
     * while "1900" gives "00" and returns false.
     */
    private boolean isNfcEmv(String tag82String) {
        return tag82String.substring(2, 4).equals("80");
    }

    /**
     * Maps each reader prompt to a string resource. INSERT_SWIPE_OR_TRY_ANOTHER_CARD and any
     * unlisted prompt leave msg empty, so the display text is cleared. TRANSACTION_TERMINATED also
     * opens a retry-or-cancel dialog.
     */
    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
        String msg = "";

        switch (displayText) {
            case APPROVED:
                msg = getString(R.string.approved);
                break;
            case CALL_YOUR_BANK:
                msg = getString(R.string.call_your_bank);
                break;
            case DECLINED:
                msg = getString(R.string.decline);
                break;
            case ENTER_AMOUNT:
                msg = getString(R.string.enter_amount);
                break;
            case ENTER_PIN:
                msg = getString(R.string.enter_pin);
                break;
            case INCORRECT_PIN:
                msg = getString(R.string.incorrect_pin);
                break;
            case INSERT_CARD:
                msg = getString(R.string.msg_emv_use_card);
                break;
            case NOT_ACCEPTED:
                msg = getString(R.string.not_accepted);
                break;
            case PIN_OK:
                msg = getString(R.string.pin_ok);
                break;
            case PLEASE_WAIT:
                msg = getString(R.string.wait);
                break;
            case REMOVE_CARD:
                msg = getString(R.string.remove_card);
                break;
            case USE_MAG_STRIPE:
                msg = getString(R.string.use_mag_stripe);
                break;
            case TRY_AGAIN:
                msg = getString(R.string.try_again);
                break;
            case REFER_TO_YOUR_PAYMENT_DEVICE:
                msg = getString(R.string.refer_payment_device);
                break;
            case TRANSACTION_TERMINATED:
                msg = getString(R.string.transaction_terminated);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please don't remove the card when processing the transaction.")
                        .setTitle("Transaction Terminated")
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                brt.resetId(LoginInfo.getClientCode(EMVActivity.this));
                                dialog.dismiss();
                                FCSDeviceManager.startEmvReader();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            // Cancel finishes the activity without the admin-code prompt that the
                            // cancel button requires.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                cleanActivity();
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;

            case PROCESSING:
                msg = getString(R.string.processing);
                break;
            case LAST_PIN_TRY:
                msg = getString(R.string.last_pin_try);
                break;
            case SELECT_ACCOUNT:
                msg = getString(R.string.select_account);
                break;
            case APPROVED_PLEASE_SIGN:
                msg = getString(R.string.approved_please_sign);
                break;
            case AUTHORISING:
                msg = getString(R.string.authorising);
                break;
            case INSERT_OR_SWIPE_CARD:
                msg = getString(R.string.insert_or_swipe_card);
                break;
            case MULTIPLE_CARDS_DETECTED:
                msg = getString(R.string.multiple_cards_detected);
                break;
            case TIMEOUT:
                msg = getString(R.string.emv_timeout);
                break;
            case APPLICATION_EXPIRED:
                msg = getString(R.string.application_expired);
                break;
            case FINAL_CONFIRM:
                msg = getString(R.string.final_confirm);
                break;
            case SHOW_THANK_YOU:
                msg = getString(R.string.show_thank_you);
                break;
            case PIN_TRY_LIMIT_EXCEEDED:
                msg = getString(R.string.pin_try_limit_exceeded);
                break;
            case PRESENT_CARD:
                msg = getString(R.string.insert_or_tap_card);
                break;
            case PRESENT_CARD_AGAIN:
                msg = getString(R.string.tap_card_again);
                break;
            case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
                // The error dialog's OK restarts the reader through startReadersListener. The
                // display text is cleared because msg stays empty.
                GeneralUtilities.showOKAlert(this, getString(R.string.insert_swipe_or_try_another_card), "CARD ERROR", startReadersListener);
                break;
            case CARD_INSERTED:
                msg = getString(R.string.card_inserted);
                break;
            case CARD_REMOVED:
                msg = getString(R.string.card_removed);
                break;
            case NOT_ICC_CARD:
                msg = getString(R.string.not_icc_card);
                break;
        }

        mDisplayText.setText(msg);
    }


    @Override
    public void onRequestClearDisplay() {
        mDisplayText.setText("");
    }

    /**
     * Marks the entry as DIP and asks for a signature whatever the signed-receipts setting is. The
     * signature callbacks then answer the reader's final confirmation.
     */
    @Override
    public void onRequestFinalConfirm() {
        type = Type.DIP;
        mDisplayText.setText("DO NOT REMOVE CARD");

        CaptureSignatureDialog cap = new CaptureSignatureDialog(EMVActivity.this, brt.getTransactionID(), mClientProducts);
        cap.setSignatureListener(EMVActivity.this);
        cap.show();
    }

    /**
     * Reader errors are shown only when no server call is outstanding; errors during one are
     * ignored. For DEVICE_BUSY, the pending amount and card checks are also cancelled.
     */
    @Override
    public void onError(BBDeviceController.Error error, String s) {
        if(!onlineProcessing) {
            FCSDeviceManager.stopEMVReader();

            if (error == BBDeviceController.Error.DEVICE_BUSY) {
                EmvSwipeReader.getEmvSwipeController().cancelSetAmount();
                EmvSwipeReader.getEmvSwipeController().cancelCheckCard();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("The following error has occurred: " + error)
                    .setTitle("Error")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            brt.resetId(LoginInfo.getClientCode(EMVActivity.this));
                            dialog.dismiss();
                            FCSDeviceManager.startEmvReader();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            cleanActivity();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Runs only when the kitchen or bar printer is enabled. The printing runs on the AsyncTask
     * thread pool, and the progress dialog is dismissed on the main thread after success or
     * failure.
     */
    private void printKitchenAndBarReceipt(BestRingTransaction brt) {
        if (CupsPrinterUtilities.isKitchenPrinterEnabled(this) || CupsPrinterUtilities.isBarPrinterEnabled(this)) {
            final android.app.ProgressDialog dialog = new ProgressDialog(this);
            dialog.show();
            CupsPrinterUtilities.printKitchenAndBarReceipts(this, brt)
                    .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            // close dialog.
                            dialog.dismiss();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // close dialog.
                            dialog.dismiss();
                        }
                    });
        }
    }
}
