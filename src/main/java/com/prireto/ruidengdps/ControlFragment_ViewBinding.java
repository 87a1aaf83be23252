/*
 * Binds ControlFragment's views for ButterKnife. The constructor finds each of the four views by
 * id and assigns it to the fragment's package-private fields, which is why those fields are not
 * private. unbind sets them all to null and drops the fragment reference, so a second call returns
 * at once.
 */
package com.prireto.ruidengdps;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ControlFragment_ViewBinding implements Unbinder {
  private ControlFragment target;

  public ControlFragment_ViewBinding(ControlFragment target, View source) {
    this.target = target;

    target.autoCompleteTextView = Utils.findRequiredViewAsType(source, R.id.teacher, "field 'autoCompleteTextView'", AutoCompleteTextView.class);
    target.stepList = Utils.findRequiredViewAsType(source, R.id.stepList, "field 'stepList'", ListView.class);
    target.addButton = Utils.findRequiredViewAsType(source, R.id.add, "field 'addButton'", Button.class);
    target.textViewCommandInfo = Utils.findRequiredViewAsType(source, R.id.textViewCommandInfo, "field 'textViewCommandInfo'", TextView.class);
  }

  @Override
  public void unbind() {
    if (target == null) {
      return;
    }
    target.autoCompleteTextView = null;
    target.stepList = null;
    target.addButton = null;
    target.textViewCommandInfo = null;
    target = null;
  }
}
