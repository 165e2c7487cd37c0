package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import java.util.ArrayList;

/**
 * Gateway HTTP(S) push server settings.
 */
public interface MySiteSettingDetailHttpsView extends MvpView {
    void onShowSelectTime(ArrayList<String> list);
}
