/*
 * Shows a translucent two-button dialog on the fragment's UI thread. Both buttons just close it,
 * and no input is read.
 */
package de.galtevel.neckarquelle.ui.kiosk;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import de.galtevel.neckarquelle.R;

class PinDialog {

    static boolean setPin(final KioskFragment kioskFragment) {

        // Posting to the UI thread lets callers on any thread use this. true is returned at once,
        // before the dialog is even shown.
        kioskFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(kioskFragment.getActivity());

                // The window's own background is reused at alpha 200 of 255 and set back on the
                // window.
                Drawable translucentBackground = dialog.getWindow().getDecorView().getBackground();
                translucentBackground.setAlpha(200);
                dialog.getWindow().setBackgroundDrawable(translucentBackground);

                dialog.setTitle("Print2Pad");
                dialog.setContentView(R.layout.pin_dialog);

                Button loginBtn = (Button) dialog.findViewById(R.id.btnDialogLogin);
                Button cancelBtn = (Button) dialog.findViewById(R.id.btnDialogAbbrechen);

                loginBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Login and cancel behave the same way: each dismisses and then cancels
                        // the dialog.
                        dialog.dismiss();
                        dialog.cancel();
                    }
                });

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        dialog.cancel();
                    }
                });

                Drawable buttonBackground = loginBtn.getBackground();
                // Both buttons get their background at alpha 100 of 255.
                buttonBackground.setAlpha(100);
                loginBtn.setBackgroundDrawable(buttonBackground);

                buttonBackground = cancelBtn.getBackground();
                buttonBackground.setAlpha(100);
                cancelBtn.setBackgroundDrawable(buttonBackground);

                dialog.show();
            }
        });
        return true;
    }
}
