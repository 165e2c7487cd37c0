/*
 * Dialog OK handler that opens the current-alarm page on the given LcdLessMainFragment when OK is
 * tapped; cancelling does nothing.
 */
package com.dordatia.operator.ui.fragment.linkit;

import com.dordatia.operator.mvp.linkit.no_screen.current_alarm.NoScreenCurrentAlarmFragment;
import com.dordatia.operator.ui.widget.LinkitDialog;

class AlarmDialogOkListener implements LinkitDialog.OkOnClickListener {
    final LcdLessMainFragment fragment;

    AlarmDialogOkListener(LcdLessMainFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void onCancel() {
    }

    public void onClick() {
        fragment.start(NoScreenCurrentAlarmFragment.newInstance());
    }
}
