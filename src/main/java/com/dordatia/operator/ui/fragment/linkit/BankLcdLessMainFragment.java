/*
 * Screen that asks for confirmation before dropping the link when the user presses back. The back
 * key is consumed and opens a LinkitDialog set as not cancelable. Only its OK action does
 * anything: it first removes all pending handler work, then asks the host Connecter to clear its
 * command queue, mark the disconnect as user-made and disconnect, in that order. The layout comes
 * from setLayoutId, and myInitView sets the toolbar's back text.
 */
package com.dordatia.operator.ui.fragment.linkit;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dordatia.operator.R;
import com.dordatia.operator.mvp.data.Connecter;
import com.dordatia.operator.ui.fragment.BaseSupportFragment;
import com.dordatia.operator.ui.widget.LinkitDialog;
import com.dordatia.operator.ui.widget.MyToolBar;

public class BankLcdLessMainFragment extends BaseSupportFragment {

    private MyToolBar toolbar;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    @Override
    public void myInitView() {
        toolbar = (MyToolBar) view.findViewById(com.zeninfor.operator.googleMapChint.R.id.toolbar);
        toolbar.setLeftText(onContext().getString(R.string.common_back));
        toolbar.getTvLeftIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public boolean onBackPressedSupport() {
        // Returning true stops the default back handling, so what happens next is decided by the
        // dialog.
        handleBack();
        return true;
    }
    private void handleBack() {
        LinkitDialog exitDialog = new LinkitDialog(_mActivity);
        exitDialog.setCancelAble(false);
        exitDialog.setContent(getString(R.string.connect_disconnect_wifidongle));
        exitDialog.setTitleIcon(getString(R.string.fa_dislink));
        exitDialog.setOnOkClickListener(new LinkitDialog.OkOnClickListener() {
            @Override
            public void onClick() {
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }

                // getMainActivity returns null when the host is not a Connecter, so this OK path
                // needs a Connecter host.
                getMainActivity().clearCommndQueue();
                getMainActivity().setDisconnectByUser(true);
                getMainActivity().disconnect();
            }

            @Override
            public void onCancel() {

            }
        });
        exitDialog.setOnCancelListener();
        exitDialog.showMyDialog();
    }

    private Connecter getMainActivity() {
        if (_mActivity instanceof Connecter)
            return ((Connecter) _mActivity);

        return null;
    }

    @Override
    public int setLayoutId() {
        return R.layout.fragment_bank_lcd_less_main;
    }
}
