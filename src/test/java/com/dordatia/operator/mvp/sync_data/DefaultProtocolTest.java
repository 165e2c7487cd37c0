/*
 * Starts the cloud and stops it at once, so the app is online but gets no answer, and asserts that
 * no protocol data is stored yet. It then launches the app and follows its screens for up to 3000
 * ms. It expects the no-internet screen, with the protocol for model 19043360 read from the
 * bundled archive.
 */
package com.dordatia.operator.mvp.sync_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import com.dordatia.ProgramStart;
import com.dordatia.operator.mvp.data.repository.local_repository.ProtocolRepository;
import com.dordatia.operator.ui.activity.NoInternetActivity;
import com.dordatia.stubs.cloud.CloudServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A first start that cannot reach the cloud stores the protocol of the bundled p.zip. */
@RunWith(RobolectricTestRunner.class)
public class DefaultProtocolTest {

    @Test
    public void firstStartWithoutTheCloudStoresTheBundledProtocol() throws Exception {
        CloudServer cloud = ProgramStart.startCloud();
        cloud.stop();   // a network, but no cloud behind it
        ProgramStart.online(true);
        assertFalse(ProtocolRepository.INSTANCE.haveProtocolData());
        Activity shown = ProgramStart.follow(ProgramStart.launch(), 3000);
        assertEquals(NoInternetActivity.class, shown.getClass());
        // The template name at list index 1, template 0 is what the bundled archive holds for that
        // model.
        assertEquals("Power limit", ProtocolRepository.INSTANCE.takeProtocolContent("19043360").getList().get(1).getTemplateList().get(0).getName());
    }
}
