package com.torvovik.totk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.function.Consumer;

/** A text dialog over the game; the game waits for its one answer. */
final class TextEntry {
  private TextEntry() {
  }

  /**
   * May be called from any thread. Calls done exactly once on the main thread: with the text on
   * OK, or with null on cancel, Back, or when the activity is finishing.
   */
  static void show(Activity activity, String title, String value, TextRules rules,
      boolean reusableName, Consumer<String> done) {
    activity.runOnUiThread(() -> {
      if (activity.isFinishing() || activity.isDestroyed()) {
        done.accept(null);
        return;
      }
      var field = new EditText(activity);
      field.setSingleLine(true);
      field.setText(value == null ? "" : value);
      field.setSelection(field.length());
      // Typing that would pass the byte limit is refused; set after the given value, so an
      // over-long one still shows, with OK disabled.
      field.setFilters(new InputFilter[] {(source, start, end, dest, dstart, dend) ->
          TextRules.bytes(new StringBuilder(dest).replace(dstart, dend,
              source.subSequence(start, end).toString())) > rules.maximumBytes ? "" : null});
      String[] answer = {null};
      var dialog = new AlertDialog.Builder(activity)
          .setTitle(title)
          .setView(field)
          .setPositiveButton(android.R.string.ok,
              (unused, which) -> answer[0] = field.getText().toString())
          .setNegativeButton(android.R.string.cancel, null)
          // Every way out ends here, once.
          .setOnDismissListener(unused -> done.accept(answer[0]))
          .create();
      dialog.show();
      var ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
      ok.setEnabled(rules.accepts(field.getText()));
      field.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
          ok.setEnabled(rules.accepts(text));
        }
      });
    });
  }
}
