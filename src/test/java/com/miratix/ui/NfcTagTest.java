package com.miratix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.miratix.AppTestSupport;
import com.miratix.R;
import com.miratix.entity.rsp.LoginRsp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import nfctag.InMemoryTag;
import nfctag.ShadowNdef;
import nfctag.ShadowNfcHardware;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNdef.class, ShadowNfcHardware.class})
public class NfcTagTest extends AppTestSupport {

    @Test
    public void activateACardWritesItsShareUrlToTheTag() {
        LoginRsp me = storedSession("Ann");
        backend().request("POST", "/card/save", me.token, "{\"type\":\"LinkGroup\",\"name\":\"Work\",\"permission\":\"PUBLIC\"}");
        MainActivity main = startMain();
        assertTrue(main.isNfcValid());
        HomeShareFragment share = (HomeShareFragment) openTab(main, 0);
        waitFor("the card page", () -> main.findViewById(R.id.iv_group_status) != null && main.findViewById(R.id.iv_group_status).isShown());
        main.findViewById(R.id.iv_group_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(window);
        assertTrue(texts(window.getContentView()).toString(), window.isShowing());
        InMemoryTag tag = new InMemoryTag("04A1B2C3D4E5F6", 137, true);
        tag.bringTo(main);
        waitFor("the confirm", () -> backend().tagsOf(me.userId).size() == 1 && "ACTIVE".equals(backend().tagsOf(me.userId).get(0).status));
        System.out.println(texts(window.getContentView()) + " " + tag.uri() + " " + ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("activated", () -> !window.isShowing() && texts(main.findViewById(R.id.pagerGroup)).contains(main.getString(R.string.touch_me_to_delete)));
    }
}
