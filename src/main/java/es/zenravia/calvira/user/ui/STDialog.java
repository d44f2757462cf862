/*
 * Builds the app's modal dialogs on one full-height style. Each factory creates an STDialog, sets
 * a layout, fills its text views and wires click listeners; all return the dialog unshown except
 * openInfoDialog, which shows it itself. Info-style dialogs report their outcome through
 * returnCode, which their accept listener sets to BUTTON_OK just before dismiss, so a dismiss
 * listener can read getReturnCode. Confirmation and informative dialogs call back through
 * STDialogListener instead, and that listener may be null. The progress dialog starts its spinner
 * through LoadingIconUtil and can only be closed by code.
 */
package es.zenravia.calvira.user.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.utils.LoadingIconUtil;

public class STDialog extends Dialog {
	
	public static final int BUTTON_CANCEL = -1;
	public static final int BUTTON_OK = 0;

	private Button btnCancel;
	/**
	 * Only the Spanned info, features and taxi factories store the accept area here; the other
	 * factories leave it null.
	 */
	private LinearLayout btnOk;
	
	/**
	 * Stays BUTTON_CANCEL when a dialog is closed with back, and also in dialogs whose factories
	 * never set it, such as the confirmation, informative and progress dialogs.
	 */
	int returnCode = BUTTON_CANCEL;

	public STDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public int getReturnCode() {
		return returnCode;
	}
	
	/**
	 * Nothing is returned, so the caller cannot read this dialog's return code.
	 */
	public static void openInfoDialog(Context context, String title, int layout) {
		final STDialog dialog = new STDialog(context,R.style.FullHeightDialog);

		dialog.setContentView(R.layout.dialog_info);
		TextView txtTitle = (TextView) dialog.findViewById(R.id.txtInfoTitle);
		txtTitle.setText(title);
		
		LayoutInflater inflater = (LayoutInflater)context.
		      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate appends the layout to that container as its last child and
		// returns the container, not the inflated view.
		View content = inflater.inflate(layout,
		                               (ViewGroup)dialog.findViewById(R.id.lLayoutInfoDialog));
		content.invalidate();

		
		// The container that received the content is also the OK target, so a tap anywhere on it
		// records BUTTON_OK and dismisses.
		LinearLayout btnOk = (LinearLayout) dialog.findViewById(R.id.lLayoutInfoDialog);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.setReturnCode(BUTTON_OK);
				dialog.dismiss();
			}
		});
		dialog.show();
		
	}
	
	/**
	 * Destination must be non-null because its length is read; an empty destination leaves
	 * txtAddress2 with the layout's own text.
	 */
	public static STDialog createInfoDialog(Context context, String title, String address, String destination, String comments) {
		final STDialog dialog = new STDialog(context,R.style.FullHeightDialog);

		dialog.setContentView(R.layout.dialog_info);
		TextView txtTitle = (TextView) dialog.findViewById(R.id.txtInfoTitle);
		txtTitle.setText(title);
		
		TextView txtAddress = (TextView) dialog.findViewById(R.id.txtAddress);
		txtAddress.setText(address);
		
		TextView txtComments = (TextView) dialog.findViewById(R.id.txtComments);
		txtComments.setText(comments);
		
		if (destination.length() > 0) {
			TextView txtAddress2 = (TextView) dialog.findViewById(R.id.txtAddress2);
			txtAddress2.setText(destination);
		}
		
		LinearLayout btnOk = (LinearLayout) dialog.findViewById(R.id.lLayoutInfoDialog);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.setReturnCode(BUTTON_OK);
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	
	/**
	 * Takes a Spanned so span styling reaches txtMessage, and records the tap area as btnOk so
	 * callers can reach it after creation.
	 */
	public static STDialog createInfoDialog(Context context, String title, Spanned message) {
		final STDialog dialog = new STDialog(context,R.style.FullHeightDialog);

		dialog.setContentView(R.layout.dialog_info);
		TextView txtTitle = (TextView) dialog.findViewById(R.id.txtInfoTitle);
		txtTitle.setText(title);
		
		TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
		txtMessage.setText(message);
		
		dialog.setBtnOk((LinearLayout) dialog.findViewById(R.id.lLayoutInfoDialog));
		dialog.getBtnOk().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.setReturnCode(BUTTON_OK);
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	
	/**
	 * There is no text to fill, and only the accept area is wired.
	 */
	public static STDialog createFeaturesDialog(Context context) {
		final STDialog dialog = new STDialog(context,R.style.FullHeightDialog);

		dialog.setContentView(R.layout.dialog_features);
		
		LinearLayout btnOk = (LinearLayout) dialog.findViewById(R.id.lLayoutAccept);
		dialog.setBtnOk(btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.setReturnCode(BUTTON_OK);
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	
	/**
	 * Wired the same way as createFeaturesDialog, over the dialog_taxi layout.
	 */
	public static STDialog createAssignedTaxiDialog(Context context) {
		final STDialog dialog = new STDialog(context,R.style.FullHeightDialog);

		dialog.setContentView(R.layout.dialog_taxi);
		
		LinearLayout btnOk = (LinearLayout) dialog.findViewById(R.id.lLayoutAccept);
		dialog.setBtnOk(btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.setReturnCode(BUTTON_OK);
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	
	/**
	 * Defaults to a cancelable dialog, so the back key reports onCancel.
	 */
	public static STDialog createConfirmationDialog(Context context, String title, String message, final STDialogListener listener) {
		return createConfirmationDialog(context, title, message, listener, true);
	}
	
	/**
	 * A blank title hides the title view, so "  " trims to length 0 and collapses it. The accept
	 * and cancel areas call dismiss, which does not fire the cancel listener, so each close
	 * reaches the listener once.
	 */
	public static STDialog createConfirmationDialog(Context context, String title, String message, final STDialogListener listener, boolean isCancelable) {
		final STDialog dialog = new STDialog(context,R.style.FullHeightDialog);
		dialog.setCancelable(isCancelable);

		dialog.setContentView(R.layout.dialog_ok_cancel);
		TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
		if (title == null || title.trim().length() == 0) {
			txtTitle.setVisibility(View.GONE);
		} else {
			txtTitle.setText(title);
		}
		
		TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
		txtMessage.setText(message);
		
		LinearLayout lLayoutAccept = (LinearLayout) dialog.findViewById(R.id.lLayoutAccept);
		lLayoutAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener!= null) { //listener may be null
					listener.onAccept();
				}
				dialog.dismiss();
			}
		});
		
		LinearLayout lLayoutCancel = (LinearLayout) dialog.findViewById(R.id.lLayoutCancel);
		View.OnClickListener listenerCancel = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener!= null) { //listener may be null
					listener.onCancel();
				}
				dialog.dismiss();
			}
		};
		lLayoutCancel.setOnClickListener(listenerCancel);
		
		// Catches cancellation that bypasses the buttons, such as back on a cancelable dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(listener!= null) { //listener may be null
					listener.onCancel();
				}
			}
		});
		
		return dialog;
	}
	
	/**
	 * Non-cancelable and with no cancel path, so onCancel is never called. Both the accept area
	 * and the lLayoutInfoDialog area call onAccept, then dismiss.
	 */
	public static STDialog createInformativeDialog(Context context, String title, String message, final STDialogListener listener) {
		final STDialog dialog = new STDialog(context,R.style.FullHeightDialog);
		dialog.setCancelable(false);

		dialog.setContentView(R.layout.dialog_confirm);
		TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
		if (title == null || title.trim().length() == 0) {
			txtTitle.setVisibility(View.GONE);
		} else {
			txtTitle.setText(title);
		}
		
		TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
		txtMessage.setText(message);
		
		LinearLayout lLayoutAccept = (LinearLayout) dialog.findViewById(R.id.lLayoutAccept);
		lLayoutAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener!= null) { //listener may be null
					listener.onAccept();
				}
				dialog.dismiss();
			}
		});
		
		View lLayout = dialog.findViewById(R.id.lLayoutInfoDialog);
		View.OnClickListener listenerAccept = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(listener!= null) { //listener may be null
					listener.onAccept();
				}
				dialog.dismiss();
			}
		};
		lLayout.setOnClickListener(listenerAccept);
		
		return dialog;
	}
	
	/**
	 * Non-cancelable, so the caller must dismiss it when the work ends. setContentView runs first
	 * so that startLoading can find the progress view, which it animates only if present.
	 */
	public static STDialog createProgressDialog(Context context, String message){
		final STDialog dialog = new STDialog(context,R.style.FullHeightDialog);
		dialog.setCancelable(false);

		dialog.setContentView(R.layout.dialog_progress);
		TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
		txtMessage.setText(message);
		
		LoadingIconUtil.startLoading(dialog);
	
		return dialog;
	}
	
	/**
	 * onAccept comes from the accept areas; onCancel comes from the cancel area or a cancel of the
	 * dialog.
	 */
	public interface STDialogListener {
		public void onAccept();
		public void onCancel();
	}

	public void setBtnOk(LinearLayout btnOk) {
		this.btnOk = btnOk;
	}

	public LinearLayout getBtnOk() {
		return btnOk;
	}

	public void setBtnCancel(Button btnCancel) {
		this.btnCancel = btnCancel;
	}

	public Button getBtnCancel() {
		return btnCancel;
	}
}
