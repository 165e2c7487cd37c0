package com.dordatia.operator.view;

import com.dordatia.operator.base.MvpView;
import com.dordatia.operator.db.dao.FirmwareInfo;

/**
 * A gateway firmware found for update.
 */
public interface NewConfigurationUpdateView extends MvpView {
    /** The firmware, its local file path and the upgrade mode (may be null). */
    void onCheckFirmwareInfo(FirmwareInfo bean, String path, String mode);
}
