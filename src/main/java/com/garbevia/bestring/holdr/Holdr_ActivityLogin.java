/*
 * Holds typed references to the login screen's fourteen views, looked up by id once in the
 * constructor, and forwards clicks on four of them to one Listener. The constructor attaches an
 * anonymous handler to each clickable view, and each handler reads the shared listener field at
 * click time, so setListener may be called any time after construction. If one of the four
 * clickable ids is absent, findViewById returns null and the constructor throws a
 * NullPointerException; any other absent id just leaves its field null.
 */
package com.garbevia.bestring.holdr;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbevia.bestring.R;

import me.tatarka.holdr.Holdr;

public class Holdr_ActivityLogin extends Holdr {

    /**
     * Layout resource id whose views this holder expects to find under the root view.
     */
    public static final int LAYOUT = R.layout.activity_login;

    /**
     * Interface definition of all user interaction callbacks.
     */
    public interface Listener {
        void onBtnUpdateAPKClick(Button v);

        /**
         * The sync control is a FrameLayout, not a Button, so the callback passes it typed as
         * FrameLayout.
         */
        void onSyncButtonClick(FrameLayout v);

        void onLoginButtonClick(Button v);

        void onBtnCancelSyncClick(Button v);
    }

    /**
     * One listener shared by all four handlers; replacing it redirects every later click, and null
     * turns clicks off.
     */
    private Listener _holdrListener;

    /**
     * Set the listener for interaction events. An object of this type is required in order to receive
     * interaction callbacks from the view.
     *
     * @param listener The listener.
     */
    public void setListener(Listener listener) {
        _holdrListener = listener;
    }

    public Button btnUpdateAPK;

    public GridLayout activityGridLayout;

    public ImageView imageView1;

    public EditText loginClientCode;

    public FrameLayout syncButton;

    public TextView syncLabel;

    public ProgressBar syncProgress;

    public EditText loginClerkID;

    public Button loginButton;

    public TextView titleTextView;

    public TextView lastSyncTextView;

    public TextView swiperCfgTextView;

    public Button btnCancelSync;

    public TextView batchedTextView;

    /**
     * Takes the root view and casts each lookup to the field's declared widget type, so an id
     * bound to a different widget type throws ClassCastException here.
     */
    public Holdr_ActivityLogin(View view) {
        super(view);
        btnUpdateAPK = (Button) view.findViewById(R.id.btnUpdateAPK);
        activityGridLayout = (GridLayout) view.findViewById(R.id.activityGridLayout);
        imageView1 = (ImageView) view.findViewById(R.id.imageView1);
        loginClientCode = (EditText) view.findViewById(R.id.loginClientCode);
        syncButton = (FrameLayout) view.findViewById(R.id.syncButton);
        syncLabel = (TextView) view.findViewById(R.id.sync_label);
        syncProgress = (ProgressBar) view.findViewById(R.id.sync_progress);
        loginClerkID = (EditText) view.findViewById(R.id.loginClerkID);
        loginButton = (Button) view.findViewById(R.id.loginButton);
        titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        lastSyncTextView = (TextView) view.findViewById(R.id.lastSyncTextView);
        swiperCfgTextView = (TextView) view.findViewById(R.id.swiperCfgTextView);
        btnCancelSync = (Button) view.findViewById(R.id.btn_cancel_sync);
        batchedTextView = (TextView) view.findViewById(R.id.batchedTextView);
        // Each handler closes over this holder and passes the typed field, not the plain View it
        // receives.
        btnUpdateAPK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Drops clicks that arrive before setListener is called or after it is given null.
                if (_holdrListener != null) {
                    _holdrListener.onBtnUpdateAPKClick(btnUpdateAPK);
                }
            }
        });
        syncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_holdrListener != null) {
                    _holdrListener.onSyncButtonClick(syncButton);
                }
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_holdrListener != null) {
                    _holdrListener.onLoginButtonClick(loginButton);
                }
            }
        });
        btnCancelSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (_holdrListener != null) {
                    _holdrListener.onBtnCancelSyncClick(btnCancelSync);
                }
            }
        });
    }
}
