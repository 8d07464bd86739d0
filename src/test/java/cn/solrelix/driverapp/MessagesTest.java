/*
 * Checks the message list against the fake server's three messages and the detail screen it opens.
 * Opening an unread message and pressing ok marks it read on the server; the screen closes only
 * after the reply. An already read message closes at once. open() clicks a row's card and builds
 * ShowMessageActivity from the started intent.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.solrelix.driverapp.utils.GlobalSettings;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagesTest extends AppTestBase {

    @Test
    public void listOpensMessageWhichIsMarkedReadOnTheServer() {
        loggedIn();
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerview_order);
        // The list loads asynchronously; once rows are present, the empty view must be gone.
        waitFor("message list", () -> rows.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("服务规范提醒", "账单结算通知", "节假日安排"), rowTexts(rows, R.id.tv_title));
        assertEquals(View.GONE, list.findViewById(R.id.no_order).getVisibility());

        // Row 1 is message 2, unread on the server; clicking it also sets
        // GlobalSettings.mCurrentMessage.
        ShowMessageActivity unread = open(list, rows, 1);
        assertEquals("2", GlobalSettings.getInstance().mCurrentMessage.MessageID);
        assertEquals("标题：账单结算通知", text(unread, R.id.tv_title));
        assertEquals("来源：财务部", text(unread, R.id.tv_createuser));
        assertEquals("上周账单已结算，请在账单页面核对。", text(unread, R.id.msg));
        assertFalse(api.isMessageRead("2"));
        unread.findViewById(R.id.btn_ok).performClick();
        waitFor("read reply", unread::isFinishing);
        assertTrue(api.isMessageRead("2"));
        assertFalse(api.isMessageRead("3"));

        ShowMessageActivity read = open(list, rows, 0);
        read.findViewById(R.id.btn_ok).performClick();
        // No waitFor here: for a read message, ok finishes the screen right away.
        assertTrue(read.isFinishing());
    }

    /**
     * getChildAt counts laid-out child views, so position must be a row that is on screen.
     */
    private static ShowMessageActivity open(MessageListActivity list, RecyclerView rows, int position) {
        rows.getChildAt(position).findViewById(R.id.item_card).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(ShowMessageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ShowMessageActivity.class, intent).setup().get();
    }
}
