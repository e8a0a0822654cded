package com.garbevia.bestring.userinterface;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.interfaces.SignatureListener;
import com.garbevia.bestring.utilities.BrandingImagesUtils;

/**
 * A pad the customer signs with a finger. OK is enabled once something is drawn and hands the
 * signature to the listener as a black on white bitmap the size of the pad; Cancel reports that
 * no signature was given. Back is ignored, so one of the two always reaches the listener.
 */
public class CaptureSignatureDialog extends Dialog implements View.OnClickListener {

	private SignatureListener listener;
	private SignaturePad pad;
	private Button okButton;

	public CaptureSignatureDialog(Context context, String transactionID, ClientProducts clientProducts) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_capture_signature);
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		((TextView) findViewById(R.id.signatureTitle)).setText(context.getString(R.string.dlg_msg_sign_transaction, transactionID));

		// The event's banner, as on the tip dialog.
		int bannerImg = BrandingImagesUtils.getBannerImage(clientProducts.getEventName());
		if (bannerImg > 0) {
			ImageView banner = (ImageView) findViewById(R.id.signatureBanner);
			banner.setVisibility(View.VISIBLE);
			banner.setImageResource(bannerImg);
		}

		pad = new SignaturePad(context);
		((FrameLayout) findViewById(R.id.signaturePad)).addView(pad, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		okButton = (Button) findViewById(R.id.signatureOKButton);
		okButton.setOnClickListener(this);
		findViewById(R.id.signatureCancelButton).setOnClickListener(this);
		findViewById(R.id.signatureClearButton).setOnClickListener(this);
	}

	public void setSignatureListener(SignatureListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.signatureClearButton) {
			pad.clear();
			okButton.setEnabled(false);
		} else if (id == R.id.signatureOKButton) {
			Bitmap signature = pad.getBitmap();
			dismiss();
			listener.signatureCaptureComplete(signature);
		} else if (id == R.id.signatureCancelButton) {
			dismiss();
			listener.signatureCaptureCancelled();
		}
	}

	/**
	 * Draws the finger's strokes and renders them on white for printing.
	 */
	private class SignaturePad extends View {

		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		SignaturePad(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5f);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					path.moveTo(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					path.lineTo(event.getX(), event.getY());
					okButton.setEnabled(true);
					break;
				default:
					return false;
			}
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		void clear() {
			path.reset();
			invalidate();
		}

		Bitmap getBitmap() {
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Printers read transparent pixels as black, so the background is painted white.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return bitmap;
		}
	}
}
