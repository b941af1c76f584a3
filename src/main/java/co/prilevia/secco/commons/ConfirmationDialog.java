/*
 * Builds and immediately shows an alert whose title and buttons come from resource ids and whose
 * message is a plain string, then reports the user's choice to an optional listener. Confirm
 * passes back the callbackCode given to the constructor, so one listener can tell several dialogs
 * apart; cancel carries no code.
 */
package co.prilevia.secco.commons;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class ConfirmationDialog {
    public ConfirmationDialog(final Context context, final ConfirmationDialogInterface confirmationDialogInterface,
                              final int title, final String message, final int positiveButton, final int negativeButton, final int callbackCode) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The listener may be null, in which case the buttons only dismiss the dialog.
                if (confirmationDialogInterface != null) {
                    confirmationDialogInterface.onConfirmDialogConfirm(callbackCode);
                }
            }
        });
        // Passing -1 as negativeButton leaves out the cancel button, giving a single-button
        // dialog.
        if (negativeButton != -1) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (confirmationDialogInterface != null) {
                        confirmationDialogInterface.onConfirmDialogCancel();
                    }
                }
            });
        }
        // Shown from the constructor, so creating the object is enough and no reference needs to
        // be kept.
        builder.create().show();
    }

    public interface ConfirmationDialogInterface {
        void onConfirmDialogConfirm(int callbackCode);
        void onConfirmDialogCancel();
    }
}
