/*
 * Shows a lock as a checkbox row with closed and open padlock icons, where tapping the row or the
 * box opens a four-digit code dialog. Each digit button fills the next empty masked field and
 * appends to code. When the fourth field fills, a background task asks the server to check the
 * code and, if it is right, sends the lock write command. PrepareDialog must run before any tap,
 * because the click listeners use dialog and ets. Server reads update the checkbox on the UI
 * thread.
 */
package com.melvirex.webdatadomo.Variables.Serveur;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvirex.webdatadomo.R;
import com.melvirex.webdatadomo.Variables.Automates.ComponentBase_Checkbox;

import java.util.ArrayList;
import java.util.List;

public class Verrouillage extends ComponentBase_Checkbox {

	private Context context;
	private Dialog dialog;
	/**
	 * Digits typed so far, at most four since there are four fields; it is reset to empty after a
	 * wrong code or on dismiss.
	 */
	private String code = "";
	/**
	 * Filled by PrepareDialog in the order et1 to et4, so index 3 is the last field, the one that
	 * starts verification.
	 */
	private List<EditText> ets = new ArrayList<EditText>();
	private List<Button> bts = new ArrayList<Button>();

	public Verrouillage(Activity c, String nom, String voie, String verrouillage, String deverouillage) {
		super(c, nom, voie, "", "", R.drawable.verrou_ferme, R.drawable.verrou_ouvert);

		// Click
		layout_parent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.show();
			}
		});
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click toggles the box by itself, so this undoes the toggle; the shown state
				// then changes only through ApplyServerReadValue.
				cb.setChecked(!cb.isChecked());
				dialog.show();
			}
		});
	}

	private View.OnClickListener bt_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the first empty field takes the digit, and the break stops after one field per
			// press. For example, with "1" and "2" already entered, pressing 7 fills the third
			// field and code becomes "127".
			for (final EditText et : ets) {
				if (et.getText().length() == 0) {
					et.setText(((Button) v).getText().toString());
					code += et.getText().toString();
					// Compared by identity with the fourth field, so the server is only called
					// once all four digits are in.
					if (et == ets.get(3)) {
						new AsyncTask<Void, Void, Boolean>() {
							Boolean error = false;

							@Override
							protected Boolean doInBackground(Void... params) {
								Boolean code_bon = false;
								try {
									code_bon = app.getServeur().SendLockPasswordVerification(getName(), code);
									if (code_bon) {
										app.getServeur().SendWriteLockCommand(getName());
									}
								} catch (SecurityException e) {
									// A SecurityException, from the server or its link, is reported
									// as a problem rather than a wrong code, also when the lock
									// command failed after a right code; any other exception leaves
									// code_bon false and shows "Code faux".
									error = true;
									code_bon = false;
								} catch (Exception e) {
								}
								return code_bon;
							}

							@Override
							protected void onPostExecute(Boolean result) {
								if (!result) {
									if (!error)
										Toast.makeText(context, "Code faux", Toast.LENGTH_SHORT).show();
									else
										Toast.makeText(context, "Problème", Toast.LENGTH_SHORT).show();
									// A failed attempt clears every field and the code, so the
									// user starts over from the first field.
									for (EditText et : ets)
										et.getText().clear();
									code = "";
								} else
									dialog.dismiss();
							}
						}.execute();
					}
					break;
				}
			}
		}
	};

	public void PrepareDialog(Context context) {
		this.context = context;
		dialog = new Dialog(context);
		dialog.setTitle("Saisir Code");
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.round_border_dialog);
		dialog.setContentView(R.layout.verrouillage);

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				// Updating pauses while the dialog is open and restarts in onDismiss, also after a
				// right code, since onPostExecute dismisses the dialog.
				app.StopUpdating();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				// Dismissing by an outside touch also discards a partial code.
				for (EditText et : ets)
					et.getText().clear();
				code = "";
				app.StartUpdating();
			}
		});

		// LinearLayout - EditText
		LinearLayout lay_et = (LinearLayout) dialog.findViewById(R.id.lay_et);
		((LinearLayout.LayoutParams) lay_et.getLayoutParams()).setMargins(0, 30, 0, 30);
		ets.add((EditText) dialog.findViewById(R.id.et1));
		ets.add((EditText) dialog.findViewById(R.id.et2));
		ets.add((EditText) dialog.findViewById(R.id.et3));
		ets.add((EditText) dialog.findViewById(R.id.et4));
		// Each field is a square 15% of the screen width, with 2.5% margins on each side. On a
		// 1080 px screen that gives 162 px fields with 27 px margins, 80% of the width for all
		// four.
		LinearLayout.LayoutParams et_params = new LinearLayout.LayoutParams((int) (app.screen_width() * 0.15), (int) (app.screen_width() * 0.15));
		et_params.setMargins((int) (app.screen_width() * 0.025), 0, (int) (app.screen_width() * 0.025), 0);
		for (EditText et : ets) {
			et.setTransformationMethod(PasswordTransformationMethod.getInstance());
			et.setLayoutParams(et_params);
		}

		bts.add((Button) dialog.findViewById(R.id.bt0));
		bts.add((Button) dialog.findViewById(R.id.bt1));
		bts.add((Button) dialog.findViewById(R.id.bt2));
		bts.add((Button) dialog.findViewById(R.id.bt3));
		bts.add((Button) dialog.findViewById(R.id.bt4));
		bts.add((Button) dialog.findViewById(R.id.bt5));
		bts.add((Button) dialog.findViewById(R.id.bt6));
		bts.add((Button) dialog.findViewById(R.id.bt7));
		bts.add((Button) dialog.findViewById(R.id.bt8));
		bts.add((Button) dialog.findViewById(R.id.bt9));
		// Buttons are squares 14% of the screen width, so 151 px on a 1080 px screen.
		LinearLayout.LayoutParams bt_params = new LinearLayout.LayoutParams((int) (app.screen_width() * 0.14), (int) (app.screen_width() * 0.14));
		for (Button bt : bts) {
			// All ten buttons share one listener, which reads the digit from the button's text.
			bt.setOnClickListener(bt_click);
			bt.setLayoutParams(bt_params);
		}
	}

	public void ApplyServerReadValue(final boolean value) {
		try {
			// The checkbox is set on the UI thread, and any exception raised while posting is
			// ignored.
			c.runOnUiThread(new Runnable() {
				public void run() {
					cb.setChecked(value);
				}
			});
		} catch (Exception e) {

		}
	}
}
