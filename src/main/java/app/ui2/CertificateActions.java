/*
 * Runs one CertificateQrActivity step chosen by the action code, so one Runnable class serves
 * several buttons. Codes 1 and 3 start activities whose results return under request codes 81 (QR
 * scanner) and 82 (PDF picker). Code 2 asks for a link in a dialog whose confirm button goes to
 * DialogChoiceListener with code 2. Code 0 completes the flow, and unknown codes just close the
 * activity.
 */
package app.ui2;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import de.lanlerel.messen.CertificateQrActivity;
import de.lanlerel.messen.QrScannerActivity;

public final class CertificateActions implements Runnable {
	public final int action;
	public final CertificateQrActivity activity;
public CertificateActions(final CertificateQrActivity activity, final int action){this.action=action;this.activity=activity;}
		@Override public final void run() {
			switch (this.action) { case 0 : {
				// Clears the busy flag and deletes the pending file before returning deviceId as
				// an OK result, so the caller receives the assigned device.
				activity.busy=false;
				activity.deleteFile(activity.pendingFile);
				activity.pendingFile=null;
				activity.setResult(Activity.RESULT_OK,new Intent().putExtra("deviceId",activity.deviceId));
				activity.finish();
				break; }
			case 1 : {
				activity.startActivityForResult(new Intent(activity,QrScannerActivity.class),81);
				break; }
			case 2 : {
				final EditText input=new EditText(activity);
				input.setSingleLine();
				input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
				input.setHint("https://…");
				activity.dialogBuilder().setTitle(Strings.localize("Zeugnislink einfügen")).setView(input).setNegativeButton(Strings.localize("Abbrechen"),null).setPositiveButton(Strings.localize("Weiter"),new DialogChoiceListener(activity,input,2)).show();
				break; }
			case 3 : {
				activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"),82);
				break; }
			case 4 : {
				activity.openPreview();
				break; }
			case 5 : {
				activity.showAssignDialog();
				break; }
			default : {
				activity.finish();
				break; }} }
	}
