package com.rensavio.Utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.rensavio.R;

/**
 *
 * @description Static methods for showing customized dialogs.
 *
 */
public class DialogTools {

    /**
     * Customize the dialogs title to the application needs
     * @param c the context of where the dialog is in
     * @param title the title of the dialog
     * @return A title view customized to the application needs
     */
    private static View getView(Context c, String title){
        // Builds the custom title view; every dialog in this class gets its title through this
        // method.
        TextView myMsg = new TextView(c);
        // The title is placed inside HTML markup, so any tags or entities in it are parsed rather
        // than shown as written. The font span colors the text itself and takes precedence over
        // the view's text color.
        myMsg.setText(Html.fromHtml("<font color='#FF3434'>" + title + "</font>"));
        myMsg.setPadding(40, 30, 20, 30);
        myMsg.setTextSize(20);
        myMsg.setTextColor(ContextCompat.getColor(c, R.color.colorRed));
        // This is applied last, so any text size or color the style defines replaces the values
        // set just above.
        myMsg.setTextAppearance(c, R.style.TextAppearance_Poppins_Light);
        return myMsg;
    }

    /**
     * Shows a customized error dialog.
     * @param parent the parent of the dialog
     * @param message the error message
     * @param cancelable if the dialog should be cancelable
     */
    public static void showError(AppCompatActivity parent, String message, boolean cancelable){
        // Every dialog here uses one theme and the same steps: create, attach the lifecycle
        // observer, then show.
        AlertDialog err = new AlertDialog.Builder(parent, R.style.VPNApplicationProgressDialog)
                .setCancelable(cancelable)
                .setCustomTitle(getView(parent, "Error"))
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .create();
        // The observer is attached before the dialog is shown, so a dialog that is visible when
        // the activity is destroyed gets dismissed.
        setLifecycleObserver(err, parent);
        // Showing a dialog for an activity that is finishing can fail because its window is being
        // removed, so the dialog is not shown in that case.
        if(!parent.isFinishing()) {
            err.show();
        }
    }

    /**
     * Shows a customized message dialog.
     * @param parent the parent of the dialog
     * @param message the message
     * @param title the title of the dialog
     * @param yesMsg the title of the positive answer
     * @param yesMethod the function to happen when a positive action is taken
     * @param cancelable if the dialog should be cancelable
     */
    public static void showMessage(AppCompatActivity parent, String message, String title,
                                   String yesMsg, DialogInterface.OnClickListener yesMethod,
                                   boolean cancelable){
        // A null yesMethod still gives a button that closes the dialog, because AlertDialog
        // buttons dismiss the dialog after their listener runs.
        AlertDialog dialog = new AlertDialog
                .Builder(parent, R.style.VPNApplicationProgressDialog)
                .setCancelable(cancelable)
                .setCustomTitle(getView(parent, title))
                .setMessage(message)
                .setPositiveButton(yesMsg, yesMethod)
                .create();
        setLifecycleObserver(dialog, parent);
        if(!parent.isFinishing()){
            dialog.show();
        }
    }

    /**
     * Shows a customized error dialog with two options.
     * @param parent the parent of the dialog
     * @param message the error message
     * @param yesMsg the title of the positive answer
     * @param yesMethod the function to happen when a positive action is taken
     * @param noMsg the title of the negative answer
     * @param noMethod the function to happen when a negative action is taken
     * @param cancelable if the dialog should be cancelable
     */
    public static void showError(AppCompatActivity parent, String message,
                                 String yesMsg, DialogInterface.OnClickListener yesMethod,
                                 String noMsg, DialogInterface.OnClickListener noMethod,
                                 boolean cancelable){
        // The negative button also closes the dialog after noMethod returns.
        AlertDialog err = new AlertDialog
                .Builder(parent, R.style.VPNApplicationProgressDialog)
                .setCancelable(cancelable)
                .setCustomTitle(getView(parent, "Error"))
                .setMessage(message)
                .setPositiveButton(yesMsg, yesMethod)
                .setNegativeButton(noMsg, noMethod)
                .create();
        setLifecycleObserver(err, parent);
        if(!parent.isFinishing()){
            err.show();
        }
    }

    /**
     * Shows a customized error dialog, does something on positive answer
     * @param parent the parent of the dialog
     * @param message the error message
     * @param yesMsg the title of the positive answer
     * @param yesMethod the function to happen when a positive action is taken
     * @param cancelable if the dialog should be cancelable
     */
    public static void showError(AppCompatActivity parent, String message,
                                 String yesMsg, DialogInterface.OnClickListener yesMethod,
                                 boolean cancelable){
        AlertDialog err = new AlertDialog
                .Builder(parent, R.style.VPNApplicationProgressDialog)
                .setCancelable(cancelable)
                .setCustomTitle(getView(parent, "Error"))
                .setMessage(message)
                .setPositiveButton(yesMsg, yesMethod)
                .create();
        setLifecycleObserver(err, parent);
        if(!parent.isFinishing()){
            err.show();
        }
    }

    /**
     * Shows a customized dialog.
     * @param parent the parent of the dialog
     * @param message the message
     * @param title the title of the dialog
     * @param yesMsg the title of the positive answer
     * @param yesMethod the function to happen when a positive action is taken
     * @param noMsg the title of the negative answer
     * @param noMethod the function to happen when a negative action is taken
     * @param cancelable if the dialog should be cancelable
     */
    public static void showMessage(AppCompatActivity parent, String message, String title,
                                   String yesMsg, DialogInterface.OnClickListener yesMethod,
                                   String noMsg, DialogInterface.OnClickListener noMethod,
                                   boolean cancelable){
        AlertDialog dialog = new AlertDialog
                .Builder(parent, R.style.VPNApplicationProgressDialog)
                .setCancelable(cancelable)
                .setCustomTitle(getView(parent, title))
                .setMessage(message)
                .setPositiveButton(yesMsg, yesMethod)
                .setNegativeButton(noMsg, noMethod)
                .create();
        setLifecycleObserver(dialog, parent);
        if(!parent.isFinishing()){
            dialog.show();
        }
    }

    /**
     * Set Lifecycle observer in order to recognize if the parent has been destroyed
     * @param dialog The dialog
     * @param lifecycleOwner The parent
     */
    private static void setLifecycleObserver(Dialog dialog, LifecycleOwner lifecycleOwner) {
        // Only ON_DESTROY is handled, and a dialog that is already closed is not dismissed a
        // second time.
        GenericLifecycleObserver observer = (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && dialog.isShowing()) {
                dialog.dismiss();
            }
        };
        // The observer holds the dialog and stays registered with the activity's lifecycle until
        // the dialog closes.
        lifecycleOwner.getLifecycle().addObserver(observer);
        // This must remain the dialog's only dismiss listener, because setting another one
        // replaces it and the observer is then never removed. A dismiss triggered by ON_DESTROY
        // also runs it.
        dialog.setOnDismissListener(d -> lifecycleOwner.getLifecycle().removeObserver(observer));
    }
}
