/*
 * Exercises the mention tab end to end against a test server that is started again before each
 * test. Data is set up with direct HTTP calls made under fresh users' tokens. The screen is then
 * opened by signing in and tapping the footer tab, and each assertion waits on list rows or on the
 * latest toast, because loading is asynchronous. Helpers send a message through the API, count
 * rows without the list's footer, and make the server unreachable for one scroll by swapping the
 * roadqu.server system property. Every test creates its own users, so no test depends on another's
 * posts or messages.
 */
package com.zenvarex.roadqu;

import static com.zenvarex.roadqu.TestSupport.post;
import static com.zenvarex.roadqu.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvarex.roadqu.core.HttpClient;
import com.zenvarex.roadqu.vo.BlogVO;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The mention tab: posts that mention me, the inbox and outbox, sending and deleting messages. */
@RunWith(RobolectricTestRunner.class)
public class MentionMessageTest {
    @Before
    public void setUp() {
        TestSupport.startServer();
        // The device is given fixed coordinates before any screen opens, so every test starts from
        // the same position.
        TestSupport.deviceAt(30.2741, 120.1551);
    }

    /** Signs in and opens the mention tab from the timeline's footer. */
    private static MentionBlogActivity openMentions(String email) throws Exception {
        TestSupport.signIn(email).findViewById(R.id.main_tab_mention).performClick();
        // The footer click starts the mention screen, and TestSupport.next hands back that started
        // activity already typed, so callers can look up its views straight away.
        return TestSupport.next(MentionBlogActivity.class);
    }

    /**
     * Sends as fromEmail and addresses the recipient by nickname, not by email; the response is
     * not checked, so a refused send only shows up later as a missing row.
     */
    private static void message(String fromEmail, String toNickname, String content) throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", TestSupport.login(fromEmail).getTokenKey());
        params.put("nickname", toNickname);
        params.put("content", content);
        HttpClient.httpRequest("https://www.travelhub.example/api/mobile/message/send", params);
    }

    private static int rows(ListView list) {
        // A missing adapter counts as zero, so a wait can poll before the first page arrives
        // without throwing. The footer is subtracted: ten posts plus one loading footer give
        // getCount() 11 and rows() 10.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Scrolls to the end while the server cannot be reached, and waits until the list listens to scrolls again. */
    private static void scrollToEndOffline(ListView list) throws Exception {
        // The old value is saved so that the finally block restores it even when the wait times
        // out, which keeps later requests pointed at the real test server.
        String server = System.getProperty("roadqu.server");
        // Nothing listens on port 1 of the loopback address, so the page request fails quickly
        // instead of hanging.
        System.setProperty("roadqu.server", "http://127.0.0.1:1");
        try {
            TestSupport.scrollToEnd(list);
            // The scroll listener being attached again is the sign that the failed load has
            // finished and the list accepts the next scroll.
            TestSupport.waitUntil(() -> shadowOf(list).getOnScrollListener() != null);
        } finally {
            System.setProperty("roadqu.server", server);
        }
    }

    private static void click(MentionBlogActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void aCommentOnMyPostShowsAndOpensTheDetailWithItsMentionType() throws Exception {
        String email = TestSupport.newUser("mm");
        String bid = post(TestSupport.login(email).getTokenKey(), "west lake walk");
        HashMap<String, String> comment = new HashMap<String, String>();
        // A second user comments on the post, and that comment is what puts a row in the author's
        // mention list.
        comment.put("token", TestSupport.login(TestSupport.newUser("fc")).getTokenKey());
        comment.put("id", bid);
        comment.put("content", "nice");
        HttpClient.httpRequest("https://www.tripnote.example/api/mobile/blog/comment", comment);

        MentionBlogActivity mention = openMentions(email);
        ListView list = (ListView) mention.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> rows(list) == 1);
        shadowOf(list).performItemClick(0);
        assertEquals(WeiboDetailListActivity.class.getName(),
                shadowOf(mention).getNextStartedActivity().getComponent().getClassName());
        // The tapped row is handed to the detail screen through BlogVO's static detail post; 2 is
        // the type that a comment carries.
        assertEquals(2, BlogVO.getDetailblog().getMention_type());
        assertEquals("nice", BlogVO.getDetailblog().getComment_content());
    }

    @Test
    public void aMessageToAUserFoundByNameReachesMyOutboxAndTheirInbox() throws Exception {
        String to = TestSupport.newUser("rcv");
        String toNickname = TestSupport.login(to).getNickname();
        MentionBlogActivity mention = openMentions(TestSupport.newUser("snd"));
        click(mention, R.id.tab_message);
        // The message tab must be selected first; the send button then opens the compose panel
        // with the recipient and content fields.
        click(mention, R.id.btn_sendMessage);
        EditText replyTo = (EditText) mention.findViewById(R.id.reply_to);
        replyTo.setText(toNickname);
        click(mention, R.id.btnSearch);
        ListView users = (ListView) mention.findViewById(R.id.userListView);
        TestSupport.waitUntil(() -> users.getVisibility() == View.VISIBLE && rows(users) == 1);
        // Clearing the field proves that the item click fills in the nickname, rather than the
        // searched text simply being left behind.
        replyTo.setText("");
        shadowOf(users).performItemClick(0);
        assertEquals(toNickname, replyTo.getText().toString());

        // With empty content the send is refused on the spot with a toast, so no wait is needed
        // before the assertion.
        click(mention, R.id.btnPostSend);
        assertEquals(mention.getString(R.string.mention_reply_content_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) mention.findViewById(R.id.reply_content)).setText("see you at the lake");
        click(mention, R.id.btnPostSend);
        // The send goes through the network, so the test waits for the success toast before
        // opening the outbox.
        TestSupport.waitUntil(() -> mention.getString(R.string.menuOperaSuc).equals(ShadowToast.getTextOfLatestToast()));

        click(mention, R.id.btn_outbox);
        ListView list = (ListView) mention.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> rows(list) == 1);
        // Building the row through the adapter reads its fields without needing the list laid out;
        // outbox rows show the recipient's nickname.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(toNickname, text(row, R.id.nickName));
        assertEquals("see you at the lake", text(row, R.id.content));

        // The recipient signs in on a new screen, where the message tab opens on the inbox by
        // default.
        MentionBlogActivity inbox = openMentions(to);
        click(inbox, R.id.tab_message);
        ListView received = (ListView) inbox.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> rows(received) == 1);
        assertEquals("see you at the lake", text(received.getAdapter().getView(0, null, received), R.id.content));
    }

    @Test
    public void messagesToMyselfOrOverTwoHundredCharactersAreRefused() throws Exception {
        String email = TestSupport.newUser("self");
        MentionBlogActivity mention = openMentions(email);
        click(mention, R.id.tab_message);
        click(mention, R.id.btn_sendMessage);
        ((EditText) mention.findViewById(R.id.reply_to)).setText(mention.getUserVO().getNickname());
        ((EditText) mention.findViewById(R.id.reply_content)).setText("hi");
        // A recipient equal to the signed-in user's own nickname is refused before the length
        // check is reached.
        click(mention, R.id.btnPostSend);
        assertEquals(mention.getString(R.string.mention_reply_no_yourself), ShadowToast.getTextOfLatestToast());

        ((EditText) mention.findViewById(R.id.reply_to)).setText(TestSupport.login(TestSupport.newUser("far")).getNickname());
        ((EditText) mention.findViewById(R.id.reply_content)).setText(new String(new char[201]).replace('\0', 'a'));
        click(mention, R.id.btnPostSend);
        assertEquals(mention.getString(R.string.mention_reply_too_long), ShadowToast.getTextOfLatestToast());
        // After the refusals the compose panel stays open, so the user can correct the message
        // without typing it again.
        assertEquals(View.VISIBLE, mention.findViewById(R.id.sendLayout).getVisibility());
    }

    @Test
    public void theMentionListPagesOnAfterAFailedOrEmptyNextPage() throws Exception {
        String email = TestSupport.newUser("pg");
        String nick = TestSupport.login(email).getNickname();
        String token = TestSupport.login(TestSupport.newUser("at")).getTokenKey();
        for (int i = 1; i <= 12; i++) {
            // Twelve posts mention the user, which with a ten-row page leaves two for the second
            // page.
            post(token, "@" + nick + " " + i);
        }
        MentionBlogActivity mention = openMentions(email);
        ListView list = (ListView) mention.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> rows(list) == 10);
        scrollToEndOffline(list);
        // The failed page shows the network-failure toast.
        assertEquals(mention.getString(R.string.menuNetFail), ShadowToast.getTextOfLatestToast());
        TestSupport.scrollToEnd(list);
        // The retry still brings posts 11 and 12, so the failed attempt did not move the page
        // position forward.
        TestSupport.waitUntil(() -> rows(list) == 12);
        TestSupport.scrollToEnd(list); // past the last page: nothing more comes, scrolling still works
        // Even when the last page comes back empty, the listener is attached again, so later
        // scrolls still trigger loads.
        TestSupport.waitUntil(() -> shadowOf(list).getOnScrollListener() != null);
    }

    @Test
    public void afterPickingAUserToWriteToTheInboxPagesOnWhereItWas() throws Exception {
        String email = TestSupport.newUser("ib");
        String from = TestSupport.newUser("ob");
        String fromNick = TestSupport.login(from).getNickname();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", TestSupport.login(from).getTokenKey());
        params.put("nickname", TestSupport.login(email).getNickname());
        // 31 messages fill three full pages of ten and one last row, and the same map is reused
        // with only the content changing.
        for (int i = 1; i <= 31; i++) {
            params.put("content", "m" + i);
            HttpClient.httpRequest("https://www.travelhub.example/api/mobile/message/send", params);
        }
        MentionBlogActivity mention = openMentions(email);
        click(mention, R.id.tab_message);
        ListView list = (ListView) mention.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> rows(list) == 10);
        scrollToEndOffline(list);
        TestSupport.scrollToEnd(list);
        // As in the mention list, a failed page followed by a retry yields exactly 20 rows.
        TestSupport.waitUntil(() -> rows(list) == 20);

        click(mention, R.id.btn_sendMessage);
        ((EditText) mention.findViewById(R.id.reply_to)).setText(fromNick);
        // The user search shows its own list inside the same screen while the inbox list keeps its
        // 20 rows.
        click(mention, R.id.btnSearch);
        ListView users = (ListView) mention.findViewById(R.id.userListView);
        TestSupport.waitUntil(() -> users.getVisibility() == View.VISIBLE && rows(users) == 1);
        shadowOf(users).performItemClick(0);
        for (int shown : new int[] {30, 31}) {
            TestSupport.scrollToEnd(list);
            // Waiting for at least the expected count and then asserting equality catches a page
            // loaded twice, such as 40 rows instead of 30 after a reset paging position.
            TestSupport.waitUntil(() -> rows(list) >= shown);
            assertEquals(shown, rows(list));
        }
        // Newest comes first, so the 31st row, at index 30, is the oldest message, m1.
        assertEquals("m1", text(list.getAdapter().getView(30, null, list), R.id.content));
    }

    @Test
    public void deletingAMessageRemovesItFromTheInbox() throws Exception {
        String to = TestSupport.newUser("del");
        message(TestSupport.newUser("from"), TestSupport.login(to).getNickname(), "bye");
        MentionBlogActivity mention = openMentions(to);
        click(mention, R.id.tab_message);
        ListView list = (ListView) mention.findViewById(R.id.weiboListView);
        TestSupport.waitUntil(() -> rows(list) == 1);
        ArrayList<View> delete = new ArrayList<View>();
        // The delete control is found by its visible text inside the first row, because it is part
        // of the row layout rather than a view the test can reach by id.
        list.getChildAt(0).findViewsWithText(delete, mention.getString(R.string.mention_delete), View.FIND_VIEWS_WITH_TEXT);
        delete.get(0).performClick();
        // The row goes only after the server confirms, so the test waits for the list to empty.
        TestSupport.waitUntil(() -> rows(list) == 0);
    }
}
