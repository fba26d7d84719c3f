/*
 * Wraps a platform AlertDialog in single-choice mode. The constructor fixes the labels, the title
 * and the checked row, and show() builds a new dialog on each call. A tap on a row closes the
 * dialog and hands the label and its index to whatever listener is set at that moment.
 */
package com.dravivia.icam.sportdv.app.ExtendComponent.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.List;

/**
 * Single-choice picker over a list of labels (camera resolutions, intervals...).
 * The listener gets the list view, the chosen label (a String) and its position.
 */
public class OptionPickerDialog {

    public interface OnItemSelectedListener {
        void onItemSelected(View view, Object item, int position);
    }

    private final Context context;
    private final List<String> items;
    private final int titleRes;
    private final int selected;
    private OnItemSelectedListener listener;

    /**
     * @param selected the checked position, -1 for none
     */
    public OptionPickerDialog(Context context, List<String> items, int titleRes, int selected) {
        this.context = context;
        this.items = items;
        this.titleRes = titleRes;
        this.selected = selected;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A titleRes of 0 means no title is set.
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        builder.setSingleChoiceItems(items.toArray(new String[items.size()]), selected,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // There is no OK button, so the tap itself commits the choice. With no
                        // listener set, the tap only closes the dialog.
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onItemSelected(((AlertDialog) dialog).getListView(), items.get(which), which);
                        }
                    }
                });
        // Cancel passes a null listener, so it only dismisses and never calls onItemSelected.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }
}
