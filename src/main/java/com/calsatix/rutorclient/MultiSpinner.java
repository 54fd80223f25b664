/*
 * Keeps a list of names and a parallel array of ticks. setItems fills both from a ";"-joined
 * string and shows it. A tap opens a check-box dialog that edits the array in place. Any close of
 * the dialog, including the OK button, which cancels it, rebuilds the ";"-joined string, shows it
 * and reports it to the listener. setItems must run before the first tap.
 */
package com.calsatix.rutorclient;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.Arrays;
import java.util.List;

/**
 * A spinner that shows the ticked items; a tap opens all items with a check box each, and
 * closing the list hands the ticked names to the listener joined by ";".
 */
public class MultiSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {
    private List<String> items;
    private boolean[] selected;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Names are joined in list order, not tap order: items [A, B, C] with A and C ticked give
        // "A;C", shown as "A, C".
        String ticked = "";
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) ticked += (ticked.isEmpty() ? "" : ";") + items.get(i);
        }
        showText(ticked);
        listener.onItemsSelected(ticked);
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMultiChoiceItems(items.toArray(new CharSequence[0]), selected, this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling instead of dismissing sends OK through onCancel as well, so both ways
                // of closing report the choice.
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(this);
        builder.show();
        return true;
    }

    public void setItems(List<String> items, String selectedItems, MultiSpinnerListener listener) {
        this.items = items;
        this.listener = listener;
        // An empty string splits to [""], so no item is ticked unless one of the items is itself
        // empty.
        List<String> ticked = Arrays.asList(selectedItems.split(";"));
        selected = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            selected[i] = ticked.contains(items.get(i));
        }
        showText(selectedItems);
    }

    private void showText(String text) {
        // The adapter holds only the one summary string, so the closed spinner shows the ticked
        // names separated by ", ".
        setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_item, new String[]{text.replace(";", ", ")}));
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(String selected);
    }
}
