/*
 * Closes the open-source license dialog: a click logs a debug line and dismisses the Dialog given
 * at construction.
 */
package com.wellelix.android.athena.ui.about;

import android.app.Dialog;
import android.util.Log;
import android.view.View;

class DialogDismissListener implements View.OnClickListener{

    final AboutFragment fragment;
    final Dialog dialog;

    DialogDismissListener( AboutFragment f, Dialog d ){
        fragment = f;
        dialog = d;
    }

    @Override
    public void onClick( View v ){
        Log.d( "Opens Source Dialog", "mButtonOpenSources clicked" );
        dialog.dismiss();
    }
}
